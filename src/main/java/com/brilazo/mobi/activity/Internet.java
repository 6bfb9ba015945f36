/*
 * Shows a short toast asking the user to check the network connection.
 */
package com.brilazo.mobi.activity;

import android.content.Context;
import android.widget.Toast;

public class Internet {
	public static void ToastInternet(Context context){
		Toast.makeText(context, "请检测网络是否连接正常", Toast.LENGTH_SHORT).show();
	}
}
