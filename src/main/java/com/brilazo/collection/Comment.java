/*
 * Builds parameter maps for fetching and posting comments and hands them to BaseAPI, whose reply
 * reaches the given handler as a Message.
 */
package com.brilazo.collection;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

public class Comment {
	private BaseAPI baseAPI = null;
	private Handler handler = null;

	public Comment(Context context, Handler handler) {
		this.baseAPI = new BaseAPI(context);
		this.handler = handler;
	}

	/**
	 * 获取评论
	 * 
	 * @param comment_model_id
	 * @param item_id
	 * @param prev_id
	 * @param cols
	 * @param second
	 * @param dialogShow
	 */
	public void getComment(String comment_model_id, String item_id,
			String prev_id, String cols, String second, boolean dialogShow) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("comment_model_id", comment_model_id);
		hashMap.put("item_id", item_id);
		if (prev_id != null)
			hashMap.put("prev_id", prev_id);
		// A missing cols defaults to 100 and a missing second to 0, so the GET query always
		// carries both; prev_id is sent only when given.
		if (cols == null)
			hashMap.put("cols", "100");
		else
			hashMap.put("cols", cols);
		if (second == null)
			hashMap.put("second", "0");
		else
			hashMap.put("second", second);
		// As a GET, every entry is URL-encoded and appended to the query string.
		this.baseAPI.getJSONMap("comment/get", hashMap, "get",
				this.handler, dialogShow);
	}

	/**
	 * 发送评论
	 * 
	 * @param comment_model_id
	 * @param item_id
	 * @param comment_text
	 * @param dialogShow
	 */
	public void sendComment(String comment_model_id, String item_id,
			String comment_text, boolean dialogShow) {

		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("comment_model_id", comment_model_id);
		hashMap.put("item_id", item_id);

		hashMap.put("client_id", "2");
		hashMap.put("comment_text", comment_text);

		// As a POST, the map becomes a UTF-8 form body; client_id is fixed to 2 here.
		this.baseAPI.getJSONMap("comment/create", hashMap,"post",
				this.handler, dialogShow);

	}

}
