// Stand-in for the WeChat SDK's IWXAPI: the app's handle on WeChat. The stand-in's
// (WXAPIFactory.createWXAPI) keeps every request in WXAPIFactory.sentRequests.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
