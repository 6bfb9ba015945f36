// Stand-in for the WeChat SDK's WXTextObject: a plain text message's content.
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
