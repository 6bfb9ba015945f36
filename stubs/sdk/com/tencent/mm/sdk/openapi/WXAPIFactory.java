// Stand-in for the WeChat SDK's WXAPIFactory: creates an IWXAPI that, in place of handing a
// request to the WeChat app, keeps it in the public list sentRequests (oldest first), where tests
// read it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {
	public static final List<SendMessageToWX.Req> sentRequests = Collections
			.synchronizedList(new ArrayList<SendMessageToWX.Req>());

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String registeredAppId) {
				return true;
			}

			// Accepts any request; the WeChat SDK checks each and may return false.
			public boolean sendReq(SendMessageToWX.Req req) {
				sentRequests.add(req);
				return true;
			}
		};
	}
}
