/*
 * Turns a decimal string of Unix seconds into MM/dd HH:mm text; both methods behave the same.
 */
package com.brilazo.collection;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String getStrTime(String cc_time) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		// Non-numeric input throws NumberFormatException.
		long lcc_time = Long.valueOf(cc_time);
		// Multiplied by 1000 because Date expects milliseconds.
		return sdf.format(new Date(lcc_time * 1000L));
	}

	public static String getTravelStrTime(String cc_time) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		long lcc_time = Long.valueOf(cc_time);
		return sdf.format(new Date(lcc_time * 1000L));
	}

}
