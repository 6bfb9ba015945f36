/*
 * Posts favourite requests for a note or a review through BaseAPI; each sends a one-entry form and
 * the reply goes to the handler as a Message.
 */
package com.brilazo.collection;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

public class Fav {

	private BaseAPI baseAPI = null;
	private Handler handler = null;

	public Fav(Context context, Handler handler) {
		this.baseAPI = new BaseAPI(context);
		this.handler = handler;
	}

	/**
	 * 抢宝贝收藏
	 * 
	 * @param note_id
	 * @param dialogShow
	 */
	public void favNote(String note_id, boolean dialogShow) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("note_id", note_id);
		// Sent as POST, so the id travels in the form body rather than in the URL.
		this.baseAPI.getJSONMap("fav/note", hashMap,"post", this.handler,
				dialogShow);
	}

	/**
	 * 游记收藏
	 * 
	 * @param review_id
	 * @param dialogShow
	 */
	public void favTravel(String review_id, boolean dialogShow) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("review_id", review_id);
		this.baseAPI.getJSONMap("fav/review", hashMap,"post",
				this.handler, dialogShow);
	}

}
