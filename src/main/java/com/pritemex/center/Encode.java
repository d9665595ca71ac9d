package com.pritemex.center;

import java.io.UnsupportedEncodingException;

/**
 * Number and hex conversions used for the device commands.
 */
public class Encode {

	/** The number in the text, or 0 for empty or bad text. */
	public static int StrToInt(String sValue) {
		try {
			return Integer.parseInt(sValue.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The number in the text, or 0 for empty or bad text. */
	public static float StrToFloat(String sValue) {
		try {
			return Float.parseFloat(sValue.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** At least two uppercase hex digits: 65 gives "41", 5 gives "05". */
	public static String IntToHex(int iValue) {
		String s = Integer.toHexString(iValue).toUpperCase();
		return s.length() < 2 ? "0" + s : s;
	}

	/** The text's GB2312 bytes, two uppercase hex digits a byte. */
	public static String StringToHex(String sValue) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (byte b : sValue.getBytes("GB2312")) {
			sb.append(IntToHex(b & 0xFF));
		}
		return sb.toString();
	}
}
