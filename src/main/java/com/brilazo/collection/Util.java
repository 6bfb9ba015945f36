/*
 * Small static checks to run before network, storage or list work. The network check delegates to
 * NetUtil, the card check reads the external storage state, and the list check covers both null
 * and empty.
 */
package com.brilazo.collection;

import android.content.Context;
import android.os.Environment;

import java.util.List;

/**
 * Device checks (network, SD card) and a list check.
 */
public class Util {

	/**
	 * 是否有可用网络
	 */
	public static boolean checkNetWork(Context context) {
		return NetUtil.isNetworkConnected(context);
	}

	/**
	 * SD卡是否存在
	 */
	public static boolean isSDCardExist() {
		// Only MEDIA_MOUNTED counts, so read-only media gives false. Putting the constant first
		// makes a null state give false rather than throw.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 列表不为null且不为空
	 */
	public static boolean isListValid(List<?> list) {
		return list != null && !list.isEmpty();
	}
}
