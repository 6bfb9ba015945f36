// Stand-in for the Baidu mobile statistics SDK (mobstat): it would count screen visits; the
// stand-in sends nothing, so both calls do nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
