package com.pritemex.center;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.pritemex.data.Ant_SystemCenter;
import com.pritemex.data.Util;

import java.util.Locale;

/**
 * System settings shared by the screens: language, API level and the server call values.
 */
public class SysConfig {

	public static int StrToInt(String sValue) {
		return Encode.StrToInt(sValue);
	}

	public static int GetApiVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Applies the stored "lang" setting ("en", "zh_CN" ...) to the activity's resources. Call it
	 * before setContentView. An empty setting leaves the system language.
	 */
	public static void ChangLanguage(Activity activity, String sLang) {
		if (sLang == null || sLang.equals("")) {
			return;
		}
		String[] slLang = sLang.split("_");
		Locale locale = slLang.length > 1 ? new Locale(slLang[0], slLang[1]) : new Locale(slLang[0]);
		Resources resources = activity.getResources();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	public static String getRandomNumber() {
		return Util.getRandomNumber();
	}

	public static String getModel() {
		return Util.getModel();
	}

	public static String getMD5token(String appid, String os, String sn) {
		return Util.getMD5token(appid, os, sn);
	}

	public static String getVersionName(Context context) {
		return Util.getVersionName(context);
	}

	public static void SetToken(String sToken) {
		Ant_SystemCenter.SetToken(sToken);
	}

	public static String Get_Token() {
		return Ant_SystemCenter.Get_Token();
	}
}
