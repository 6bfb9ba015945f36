/*
 * Sends requests to the server's note endpoints. Each method fills a parameter map and passes it,
 * with a path and "get" or "post", to BaseAPI.getJSONMap together with the Handler given at
 * construction, so results arrive through that handler and not as return values. Listing calls
 * page with prev_id and a page size, which defaults to "10" and is named "cols" in most calls and
 * "limit" in getFavNote. isProgressShow is passed through unchanged.
 */
package com.brilazo.collection;

import android.content.Context;
import android.os.Handler;

import com.brilazo.Information.Infor;

import java.util.HashMap;
import java.util.Map;

public class Note {
	private BaseAPI baseAPI = null;
	private Handler handler = null;
	
	public Note(Context context,Handler handler){
		baseAPI = new BaseAPI(context);
		this.handler = handler;
	}
	
	public void getRelativeNote(String prev_id,String cols,String user_id,boolean isProgressShow){
		Map<String, String> postdata = new HashMap<String, String>();
		// A null cols becomes "10", and a null prev_id or user_id is left out of the request
		// entirely.
		if(cols!=null)
			postdata.put("cols", cols);
		else
			postdata.put("cols", "10");
		if(prev_id!=null)
			postdata.put("prev_id", prev_id);
		if(user_id!=null)
			postdata.put("user_id", user_id);
		
		baseAPI.getJSONMap("note/get_relation", postdata, "get",handler,isProgressShow);
	}
	
	public void getAllNote(String prev_id,String cols,boolean isProgressShow){
		Map<String, String> postdata = new HashMap<String, String>();
		if(cols!=null)
			postdata.put("cols", cols);
		else
			postdata.put("cols", "10");
		if(prev_id!=null)
			postdata.put("prev_id", prev_id);
		
		baseAPI.getJSONMap("note/get_all", postdata, "get",handler,isProgressShow);
	}
	
	public void getSingleNote(String note_id,boolean isProgressShow){
		Map<String, String> postdata = new HashMap<String, String>();
		// A null note_id is left out, but the request is still sent.
		if(note_id !=null)
			postdata.put("note_id", note_id);
		baseAPI.getJSONMap("note/get", postdata, "get",handler,isProgressShow);
	}
	
	public void getOwnNote(String prev_id,String cols,boolean isProgressShow){
		Map<String, String> postdata = new HashMap<String, String>();
		if(cols!=null)
			postdata.put("cols", cols);
		else
			postdata.put("cols", "10");
		if(prev_id!=null)
			postdata.put("prev_id", prev_id);
		
		baseAPI.getJSONMap("note/get_own", postdata, "get",handler,isProgressShow);
	}
	
	/**
	 * 根据用户获取笔记
	 * */
	public void getOtherNote(String user_id,String prev_id,String cols,boolean isProgressShow){
		Map<String, String> postdata = new HashMap<String, String>();
		if(cols!=null)
			postdata.put("cols", cols);
		else
			postdata.put("cols", "10");
		if(prev_id!=null)
			postdata.put("prev_id", prev_id);
		if(user_id!=null)
			postdata.put("user_id", user_id);
		baseAPI.getJSONMap("note/get_by_user", postdata, "get",handler,isProgressShow);
	}
	
	/**
	 * 发布笔记
	 * 包括笔记类型，笔记文字内容，笔记视频音频图片id等，是否同步到微博，发布者，用户登录的客户端信息，选择的经纬度
	 * */
	public void sendNote(String note_model_id,String item_id,String note_operation_id,
			String note_text,String note_otherlink,
			String baidu_point,String note_image_id,String note_voice_id,boolean isProgressShow){
		Map<String,String> postdata = new HashMap<String, String>();
		postdata.put("note_model_id", note_model_id);
		postdata.put("note_operation_id", note_operation_id);
		// client_id is fixed at "2" here, and client_version comes from Infor.version.
		postdata.put("client_id", "2");
		postdata.put("client_version",Infor.version);
		// Empty strings are treated like null for item_id and the attachment ids, but note_text is
		// skipped only when null.
		if(item_id != null && !item_id.equals(""))
			postdata.put("item_id", item_id);
		if(note_text != null)
			postdata.put("note_text", note_text);
		// Only one attachment is sent: the first non-empty one in the order otherlink,
		// baidu_point, image, voice. Given both an image id and a voice id, only note_image_id
		// goes out.
		if(note_otherlink != null && !note_otherlink.equals(""))
			postdata.put("note_otherlink", note_otherlink);
		else if(baidu_point != null && !baidu_point.equals(""))
			postdata.put("baidu_point", baidu_point);
		else if(note_image_id != null && !note_image_id.equals(""))
			postdata.put("note_image_id", note_image_id);
		else if(note_voice_id != null && !note_voice_id.equals(""))
			postdata.put("note_voice_id", note_voice_id);
		baseAPI.getJSONMap("note/create", postdata, "post",handler,isProgressShow);
	}
	
	/**
	 * 获取喜欢笔记
	 * */
	public void getFavNote(String prev_id,String limit,boolean isProgressShow){
		// This endpoint takes "limit" instead of "cols", with the same default of "10".
		Map<String, String> postData = new HashMap<String, String>();
		if (limit != null) {
			postData.put("limit", limit);
		} else {
			postData.put("limit", "10");
		}
		if(prev_id != null){
			postData.put("prev_id", prev_id);
		}
		baseAPI.getJSONMap("note/favs", postData, "get", handler, isProgressShow);
	}

}
