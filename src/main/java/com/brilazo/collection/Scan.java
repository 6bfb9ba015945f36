/*
 * Sends sign-in requests through BaseAPI.getJSONMap, with results going to the Handler given at
 * construction. postScan and confirm post to sign/scan and sign/confirm, while getHistory uses GET
 * on sign/busy; arguments are put in the map as given.
 */
package com.brilazo.collection;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class Scan {

	private BaseAPI baseAPI = null;
	private Handler handler = null;
	
	public Scan(Context context,Handler handler){
		baseAPI = new BaseAPI(context);
		this.handler = handler;
	}

	public void postScan(String code,boolean isProgressShow){
		Map<String,String> postdata = new HashMap<String, String>();
		postdata.put("code", code);
		baseAPI.getJSONMap("sign/scan", postdata, "post",handler,isProgressShow);
	}
	
	public void confirm(String sign_busy_id,String client_id,boolean isProgressShow){
		Map<String,String> postdata = new HashMap<String, String>();
		postdata.put("sign_busy_id", sign_busy_id);
		postdata.put("client_id", client_id);
		baseAPI.getJSONMap("sign/confirm", postdata, "post",handler,isProgressShow);
	}
	
	public void getHistory(String user_id,boolean isProgressShow){
		Map<String,String> postdata = new HashMap<String, String>();
		postdata.put("user_id", user_id);
		baseAPI.getJSONMap("sign/busy", postdata, "get",handler,isProgressShow);
	}
}
