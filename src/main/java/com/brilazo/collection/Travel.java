/*
 * Requests travel reviews in two styles. getTravelChapter and downLoadTravel build a full URL and
 * fetch it synchronously through baseAPI.HTTPGet, returning the body, or an empty string when
 * HTTPGet throws. getTravelList and getFavTravel go through getJSONMap and deliver results to the
 * Handler given at construction.
 */
package com.brilazo.collection;

import android.content.Context;
import android.os.Handler;

import com.brilazo.Information.Infor;

import java.util.HashMap;
import java.util.Map;

public class Travel {
	private BaseAPI baseAPI = null;
	private Handler handler = null;
	public Travel(Context context, Handler handler){
		baseAPI = new BaseAPI(context);
		this.handler = handler;
	}
	
	/**
	 * 得到游记章节
	 * */
	public String getTravelChapter(Map<String, String> params){
		StringBuffer str = new StringBuffer();
		// Each entry is appended as "&key=value" in the map's iteration order, without encoding,
		// after the fixed client id and version.
		for (Map.Entry<String, String> entry : params.entrySet()) { 
			str.append("&" +  entry.getKey() + "=" + entry.getValue()); 
		} 
		String url = Infor.URL + "review/get" + "?_client_id=" + Infor.client_id + "&_version=" + Infor.version  + str.toString();
		String message = "";
		// Any exception is swallowed, so an empty string means either a failed request or an empty
		// body.
		try {
			message = baseAPI.HTTPGet(url);
		} catch (Exception e) {
		}
		return message;
	}
	
	/**
	 * 得到游记列表
	 * */
	public void getTravelList(String user_id, String limit, String prev_id,String type,boolean isProgressShow){
		Map<String, String> postData = new HashMap<String, String>();
		if (user_id != null) {
			postData.put("user_id", user_id);
		}
		// A null limit becomes "10" and a null type becomes "0", while a null user_id or prev_id
		// is left out.
		if (limit == null) {
			postData.put("limit", "10");
		} else {
			postData.put("limit", limit);
		}
		if (prev_id != null) {
			postData.put("prev_id", prev_id);
		}
		if (type == null) {
			postData.put("type", "0");
		} else {
			postData.put("type", type);
		}
		baseAPI.getJSONMap("review/review_list", postData, "get",handler,isProgressShow);
	}

	/**
	 * 下载游记
	 * */
	public String downLoadTravel(String review_id){
		// review_id is concatenated directly, so null produces the text "null" in the query.
		String url = Infor.URL + "review/review_down" + "?_client_id=" + Infor.client_id + "&_version=" + Infor.version  + "&review_id=" + review_id;
		String message = "";
		try {
			message = baseAPI.HTTPGet(url);
		} catch (Exception e) {
		}
		return message;
	}
	
	/**
	 * 获取喜欢游记
	 * */
	public void getFavTravel(String prev_id,String limit,boolean isProgressShow){
		Map<String, String> postData = new HashMap<String, String>();
		if (limit != null) {
			postData.put("limit", limit);
		} else {
			postData.put("limit", "10");
		}
		if(prev_id != null){
			postData.put("prev_id", prev_id);
		}
		baseAPI.getJSONMap("review/favs", postData, "get", handler, isProgressShow);
	}
}
