// Stand-in for the WeChat SDK's WXMediaMessage: a message with a title, a description, a
// thumbnail and its content (a text or a web page).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	/** The content of a message: WXTextObject or WXWebpageObject. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
