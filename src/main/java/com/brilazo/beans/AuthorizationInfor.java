/*
 * Turns the open/get_token reply into an AuthorizationInfor holding the token, the platform user
 * id and the lifetime, or null when no usable token is present.
 */
package com.brilazo.beans;

import com.brilazo.Information.DataInterface;
import com.brilazo.JsonUtil.JSONParseUtil;
import com.brilazo.collection.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器保存的微博授权信息, the reply of open/get_token:
 * {"open_token":..,"open_user_id":..,"open_expires_in":..}.
 */
public class AuthorizationInfor {
	public String token;
	public String userId;
	/**
	 * 有效期（秒）
	 */
	public long expiresIn;

	/**
	 * Returns null when the reply is empty, not a JSON object, or holds no token (e.g. an error
	 * reply, or no token saved for that platform).
	 */
	public static AuthorizationInfor parseJsonDataToAuthorizationInforBean(String jsonData) {
		if (StringUtils.isEmpty(jsonData)) {
			return null;
		}
		JSONParseUtil jsonParseUtil = null;
		try {
			jsonParseUtil = new JSONParseUtil(new JSONObject(jsonData));
		} catch (JSONException e) {
			return null;
		}
		String token = jsonParseUtil.getString(DataInterface.FIELD_PLATFORM_TOKEN);
		if (StringUtils.isEmpty(token)) {
			return null;
		}
		AuthorizationInfor authorizationInfor = new AuthorizationInfor();
		authorizationInfor.token = token;
		// userId is taken as given; only the token is required to produce a bean.
		authorizationInfor.userId = jsonParseUtil.getString(DataInterface.FIELD_PLATFORM_USER_ID);
		// expiresIn is parsed from its string form by StringUtils.toLong, with 0 passed as the
		// default.
		authorizationInfor.expiresIn = StringUtils.toLong(
				jsonParseUtil.getString(DataInterface.FIELD_PLATFORM_EXPIRES_IN), 0);
		return authorizationInfor;
	}
}
