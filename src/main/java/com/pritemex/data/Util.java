package com.pritemex.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Random;

/**
 * Device and network facts, and the values that the server calls carry.
 */
public class Util {

	/** Whether a network is connected. */
	public static boolean checkNetWorkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** A fresh random numeric string, the token request's sn. */
	public static String getRandomNumber() {
		return String.valueOf(100000 + new Random().nextInt(900000));
	}

	/** The device model, sent as appid. */
	public static String getModel() {
		return Build.MODEL;
	}

	/** Lowercase hex MD5 of appid+os+sn: the crc that the server checks. */
	public static String getMD5token(String appid, String os, String sn) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest((appid + os + sn).getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** The device's serial identifier. */
	@SuppressWarnings("deprecation")
	public static String GetSN(Context context) {
		return Build.SERIAL;
	}

	/** The first non-loopback IPv4 address, "" when there is none. */
	public static String GetIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
}
