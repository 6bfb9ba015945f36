/*
 * On every broadcast it receives, it asks the shared ApplicationData instance to recompute its
 * network type and ignores the intent's contents.
 */
package com.brilazo.mobi.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilazo.Information.ApplicationData;

public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ApplicationData.userApplicationDataInstance.resetNetworkType();
	}

}
