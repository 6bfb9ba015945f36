/*
 * Turns server timestamps, given as decimal strings of seconds since the epoch, into short "MM/dd
 * HH:mm" text in the device's default time zone. Both methods perform exactly the same conversion.
 */
package com.brilazo.Information;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormat {


	/**
	 * 格式化时间
	 * @param cc_time
	 * @return
	 */
	public static String getStrTime(String cc_time) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		// Long.valueOf throws NumberFormatException on null or non-numeric text. The result is
		// then scaled by 1000 into milliseconds, so "60" means one minute past the epoch.
		long lcc_time = Long.valueOf(cc_time);
		return sdf.format(new Date(lcc_time*1000));
	}
	/**
	 * 旅行租用 格式化时间
	 * @param cc_time
	 * @return
	 */
	public static String getTravelStrTime(String cc_time) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
		long lcc_time = Long.valueOf(cc_time);
		return sdf.format(new Date(lcc_time*1000));
	}

}
