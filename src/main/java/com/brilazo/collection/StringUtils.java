/*
 * Stateless static helpers that never throw on bad numeric input and fall back to a caller-chosen
 * default instead. They also format millisecond times and pull the last path segment out of a URL
 * in two steps, interception_last then reverse.
 */
package com.brilazo.collection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text helpers: emptiness, lenient number and flag parsing, time text and URL file names.
 */
public class StringUtils {

	/**
	 * null 或 "" 时返回 true
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 转为int, 不能转换时返回 def
	 */
	public static int toInt(String str, int def) {
		try {
			// Trimming makes " 12 " give 12. null (through the NullPointerException), "12.5" and
			// values outside int range all give def.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * 转为long, 不能转换时返回 def
	 */
	public static long toLong(String str, long def) {
		try {
			// Same rules as toInt, over the long range.
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * 服务器的标志 "1"/"true" 为 true, "0"/"false" 为 false, 其他返回 def
	 */
	public static boolean toBool(String str, boolean def) {
		if (str == null) {
			return def;
		}
		// Trimmed, and case-insensitive only for the words: " TRUE " gives true, while "2" or
		// "yes" give def.
		str = str.trim();
		if (str.equals("1") || str.equalsIgnoreCase("true")) {
			return true;
		}
		if (str.equals("0") || str.equalsIgnoreCase("false")) {
			return false;
		}
		return def;
	}

	/**
	 * 转为float, 四舍五入保留 scale 位小数; 不能转换时返回 0
	 */
	public static float toFloat(String str, int scale) {
		try {
			// BigDecimal parses the text exactly before rounding, so "2.675" with scale 2 gives
			// 2.68, then floatValue approximates it. Unlike toInt, a failure gives 0 and not a
			// caller default.
			return new BigDecimal(str.trim()).setScale(scale,
					RoundingMode.HALF_UP).floatValue();
		} catch (Exception e) {
			return 0f;
		}
	}

	/**
	 * 毫秒时间转为 "yyyy-MM-dd HH:mm"
	 */
	public static String getFormatTimeFromSystem(long millis) {
		// A fresh formatter per call is used because SimpleDateFormat is not thread-safe; the
		// result is in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return sdf.format(new Date(millis));
	}

	/**
	 * 字符串倒序
	 */
	public static String reverse(String str) {
		return new StringBuilder(str).reverse().toString();
	}

	/**
	 * 从末尾截取到最后一个 "/" 为止, 所得字符为倒序; 与 reverse 合用得到地址的文件名
	 */
	public static String interception_last(String str) {
		StringBuilder sb = new StringBuilder();
		// For example, "img/2/pic.jpg" gives "gpj.cip". Text with no "/" comes back fully
		// reversed, and a trailing "/" gives "".
		for (int i = str.length() - 1; i >= 0 && str.charAt(i) != '/'; i--) {
			sb.append(str.charAt(i));
		}
		return sb.toString();
	}
}
