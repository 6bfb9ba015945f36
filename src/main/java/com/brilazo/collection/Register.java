/*
 * Posts account-registration requests to the join/ endpoints through BaseAPI.getJSONMap, with
 * results delivered to the Handler given at construction. Unlike the note calls, there are no
 * defaults: each argument goes into the map as given, null included.
 */
package com.brilazo.collection;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class Register {

	private BaseAPI baseAPI = null;
	private Handler handler = null;
	
	public Register(Context context,Handler handler){
		baseAPI = new BaseAPI(context);
		this.handler = handler;
	}

	public void checkUser(String user_name,boolean isProgressShow){
		Map<String,String> postdata = new HashMap<String, String>();
		postdata.put("user_name", user_name);
		baseAPI.getJSONMap("join/check_user", postdata, "post",handler,isProgressShow);
	}
	
	public void checkCode(String tel,String code,boolean isProgressShow){
		Map<String,String> postdata = new HashMap<String, String>();
		postdata.put("tel", tel);
		postdata.put("code", code);
		baseAPI.getJSONMap("join/check_code", postdata, "post",handler,isProgressShow);
	}
	
	public void sendCode(String tel,boolean isProgressShow){
		Map<String,String> postdata = new HashMap<String, String>();
		postdata.put("tel", tel);
		baseAPI.getJSONMap("join/send_code", postdata, "post",handler,isProgressShow);
	}
	
	/**
	 * The password is put in the POST map as passed in; any hashing is left to the caller or to
	 * BaseAPI.
	 */
	public void regist(String user_name, String tel, String password,
			String sex, boolean isProgressShow) {
		Map<String,String> postdata = new HashMap<String, String>();
		postdata.put("user_name", user_name);
		postdata.put("tel", tel);
		postdata.put("password", password);
		postdata.put("sex", sex);
		baseAPI.getJSONMap("join/regist", postdata, "post",handler,isProgressShow);
	}

}
