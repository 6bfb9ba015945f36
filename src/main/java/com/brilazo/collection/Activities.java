/*
 * Wraps a BaseAPI so callers can ask for the participants list with a plain GET; the reply reaches
 * the given handler later as a Message.
 */
package com.brilazo.collection;

import android.content.Context;
import android.os.Handler;

public class Activities {
	private BaseAPI baseAPI = null;
	private Handler handler = null;

	public Activities(Context context, Handler handler) {
		this.baseAPI = new BaseAPI(context);
		this.handler = handler;
	}

	/**
	 * 获取所有活动
	 * 
	 * @param dialogShow
	 */
	public void getAllActivity(boolean dialogShow) {
		this.baseAPI.getJSONMap("travel/participants", null, "get",
				this.handler, dialogShow);
	}

}
