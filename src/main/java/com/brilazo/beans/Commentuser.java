/*
 * Fetches one page of a note's comments and turns each JSON item into a read-only Commentuser for
 * the comment list. GetLastBean is the only code that fills the fields. It makes the request,
 * walks the "data" array in order and fills defaults where the nested user or client object is
 * missing. Every parsed field comes from optString or a literal, so a parsed item never has null
 * strings.
 */
package com.brilazo.beans;

import com.brilazo.collection.HttpUtil;
import com.brilazo.collection.Image;
import com.brilazo.mobi.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态评论: one comment of a note as ConmentAdapter shows it, read from the comment/get reply
 * {"count":..,"data":[{comment_id,user_id,addtime,comment_text,user:{..}|[],client:{text}|null}]}.
 */
public class Commentuser {
	/**
	 * Taken from the comment item itself, not from the nested user object, so it is filled even
	 * when "user" is missing.
	 */
	private String userID;
	private String userName;
	private String sex;
	private String userPic;
	private String text;
	private String time;
	private boolean clientis;
	private String from;

	/**
	 * 评论人的用户id
	 */
	public String getUserID() {
		return userID;
	}
	/**
	 * 评论人名称，没有用户时为"默认名称"
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * 评论人的性别id，"1"为男，没有用户时为""
	 */
	public String getSex() {
		return sex;
	}
	/**
	 * 评论人头像地址
	 */
	public String getUserPic() {
		return userPic;
	}
	/**
	 * 评论内容
	 */
	public String getText() {
		return text;
	}
	/**
	 * 评论时间（秒）
	 */
	public String getTime() {
		return time;
	}
	/**
	 * true when the comment carries no client, i.e. it was written on the web site.
	 */
	public boolean isClientis() {
		return clientis;
	}
	/**
	 * 客户端名称
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * Fetches the comment list at url and parses it. Never null: a failed request or an
	 * unreadable reply gives the comments read so far, possibly none. The list may be changed by
	 * the caller.
	 */
	public static List<Commentuser> GetLastBean(String url) {
		List<Commentuser> list = new ArrayList<Commentuser>();
		// Any exception lands in the catch below and gives the list built so far. This covers the
		// request, a reply that is not a JSON object, and an item that is not an object.
		try {
			String jsonstring = HttpUtil.requestByGet(url, null, 0);
			JSONObject data = new JSONObject(jsonstring);
			// A missing or non-array "data" returns the empty list. "count" is never read.
			JSONArray array = data.optJSONArray("data");
			if (array == null) {
				return list;
			}
			// One Image helper serves every item and turns each avatar_id into a picture address.
			Image image = new Image(AppContext.myApplication);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Commentuser commentuser = new Commentuser();
				commentuser.userID = item.optString("user_id");
				commentuser.text = item.optString("comment_text");
				commentuser.time = item.optString("addtime");
				// optJSONObject gives null both when "user" is absent and when it is the empty
				// array [] the reply may carry, so both cases take the default name.
				JSONObject user = item.optJSONObject("user");
				if (user == null) {
					commentuser.userName = "默认名称";
					commentuser.sex = "";
					commentuser.userPic = "";
				} else {
					commentuser.userName = user.optString("user_name");
					commentuser.sex = user.optString("user_sex_id");
					commentuser.userPic = image.getRightImage(user.optString("avatar_id"), "c65x65");
				}
				JSONObject client = item.optJSONObject("client");
				// Same rule for "client": an absent client, a null client or a non-object client
				// all mark the comment as having no client.
				if (client == null) {
					commentuser.clientis = true;
					commentuser.from = "";
				} else {
					commentuser.clientis = false;
					commentuser.from = client.optString("text");
				}
				// Items are appended as they are parsed, so a bad item stops the loop but keeps
				// the comments before it.
				list.add(commentuser);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
