/*
 * Wraps the user endpoints. Each method builds a fresh field map, drops null arguments and passes
 * the endpoint path, HTTP method ("get" or "post"), handler and dialog flag to BaseAPI.getJSONMap.
 * Nothing is returned: replies reach the handler given at construction, so every call made through
 * one User reports to the same handler.
 */
package com.brilazo.collection;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the user endpoints (profile, cover, fans, follows). Every call goes through BaseAPI and
 * reports to the handler passed to the constructor. Null arguments are left out of the request.
 */
public class User {
	/**
	 * Created once per User from the constructor's context and reused for every call.
	 */
	private BaseAPI baseAPI = null;
	private Handler handler = null;

	public User(Context context, Handler dialog_handler) {
		baseAPI = new BaseAPI(context);
		handler = dialog_handler;
	}

	/*
	 * 获取用户信息
	 * 
	 * user_id 用户ID, unused 调用方均传 null, 不发送, dialog_show是否需要显示进度条
	 */
	public void getUserInfo(String user_id, String unused,
			boolean dialog_show) {
		// A new map per call, so one request never carries fields left over from another.
		Map<String, String> values = new HashMap<String, String>();
		putIfNotNull(values, "user_id", user_id);
		baseAPI.getJSONMap("user/get", values, "get", handler, dialog_show);
	}

	/*
	 * 修改用户资料
	 * 
	 * page_title 一句话, user_sign 个性签名, avatar_id 头像图片ID, province_id 省份ID, city_id 城市ID
	 */
	public void changeUserInfo(String page_title, String user_sign,
			String avatar_id, String province_id, String city_id,
			boolean dialog_show) {
		Map<String, String> values = new HashMap<String, String>();
		// Passing null leaves a field out of the request entirely, while "" is sent as an empty
		// value.
		putIfNotNull(values, "page_title", page_title);
		putIfNotNull(values, "user_sign", user_sign);
		putIfNotNull(values, "avatar_id", avatar_id);
		putIfNotNull(values, "province_id", province_id);
		putIfNotNull(values, "city_id", city_id);
		// No user_id is sent here, unlike changeCover.
		baseAPI.getJSONMap("my/edit", values, "post", handler, dialog_show);
	}

	/*
	 * 更换封面
	 * 
	 * user_id 用户ID, cover 封面文件名 如 "1.png"
	 */
	public void changeCover(String user_id, String cover, boolean dialog_show) {
		Map<String, String> values = new HashMap<String, String>();
		// Goes out by post with both fields, each dropped when null.
		putIfNotNull(values, "user_id", user_id);
		putIfNotNull(values, "cover", cover);
		baseAPI.getJSONMap("user/change_cover", values, "post", handler,
				dialog_show);
	}

	/*
	 * 获取粉丝列表
	 * 
	 * user_id 用户ID, prev_id 最后一条的user_fans_id, 可为null, cols 条数, 可为null
	 */
	public void getUserFans(String user_id, String prev_id, String cols,
			boolean dialog_show) {
		Map<String, String> values = new HashMap<String, String>();
		putIfNotNull(values, "user_id", user_id);
		// Leave prev_id null for the first page; a null cols sends no page size at all.
		putIfNotNull(values, "prev_id", prev_id);
		putIfNotNull(values, "cols", cols);
		baseAPI.getJSONMap("user/get_fans", values, "get", handler,
				dialog_show);
	}

	/*
	 * 获取关注列表
	 * 
	 * user_id 用户ID, prev_id 最后一条的user_fans_id, 可为null, cols 条数, 可为null
	 */
	public void getUserFollow(String user_id, String prev_id, String cols,
			boolean dialog_show) {
		// Same fields and paging rules as getUserFans; only the endpoint differs.
		Map<String, String> values = new HashMap<String, String>();
		putIfNotNull(values, "user_id", user_id);
		putIfNotNull(values, "prev_id", prev_id);
		putIfNotNull(values, "cols", cols);
		baseAPI.getJSONMap("user/get_follows", values, "get", handler,
				dialog_show);
	}

	/*
	 * 关注用户
	 */
	public void follow(String user_id, boolean dialog_show) {
		Map<String, String> values = new HashMap<String, String>();
		// follow and cancelFollow send user_id alone by post; a null id sends an empty request.
		putIfNotNull(values, "user_id", user_id);
		baseAPI.getJSONMap("user/follow", values, "post", handler, dialog_show);
	}

	/*
	 * 取消关注
	 */
	public void cancelFollow(String user_id, boolean dialog_show) {
		Map<String, String> values = new HashMap<String, String>();
		putIfNotNull(values, "user_id", user_id);
		baseAPI.getJSONMap("user/un_follow", values, "post", handler,
				dialog_show);
	}

	/**
	 * Keeps a null argument from becoming a null map value handed to BaseAPI.
	 */
	private static void putIfNotNull(Map<String, String> values, String key,
			String value) {
		if (value != null) {
			values.put(key, value);
		}
	}
}
