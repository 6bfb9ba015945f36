/*
 * Performs the login request and turns its reply into the app's session state. The form is posted
 * UTF-8 encoded. On HTTP 200 the name=value part of every Set-Cookie header is joined into one
 * cookie string and the body is read; any exception or other status leaves the reply null. The
 * parsed reply then decides the outcome: no map, or a map with an error key, leaves the user
 * logged out, and otherwise the cookie and user fields are stored before islogin is set.
 */
package com.brilazo.mobi.activity;

import android.content.SharedPreferences;

import com.brilazo.Information.Infor;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Posts the login form and keeps the session: on success the cookie from Set-Cookie, the user id
 * and the user name go to Infor and to the given preferences ("SetCookie"), and islogin becomes
 * true; on an error reply islogin becomes false and error_text is kept for the screen.
 */
public class GetResponse {

	/**
	 * 提交登录表单, 保存cookie与用户信息, 返回服务器的内容(连接失败时为null)
	 */
	public static String getResponseAndCookie(String url,
			List<NameValuePair> params, SharedPreferences preferences) {
		String strResult = null;
		String cookie = "";
		HttpPost httpPost = new HttpPost(url);
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 只取 "name=value", 去掉 Path 等属性
				for (Header header : httpResponse.getHeaders("Set-Cookie")) {
					String value = header.getValue();
					int end = value.indexOf(';');
					// Example: the headers "a=1; Path=/" and "b=2" give "a=1; b=2". With no
					// Set-Cookie header the cookie stays empty, and an empty string is still
					// stored on success.
					cookie += (cookie.length() > 0 ? "; " : "")
							+ (end == -1 ? value : value.substring(0, end)).trim();
				}
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					strResult = EntityUtils.toString(entity, "UTF-8");
				}
			}
		} catch (Exception e) {
			strResult = null;
		}

		Map<String, Object> jsonMap = JSONParser.JSONStringParser(strResult);
		if (jsonMap == null) {
			Infor.setIslogin(false);
			Infor.setError_text("连接错误");
		} else if (jsonMap.containsKey("error")) {
			Infor.setIslogin(false);
			Infor.setError_text((String) jsonMap.get("error_text"));
		} else {
			String userId = (String) jsonMap.get("user_id");
			String userName = (String) jsonMap.get("user_name");
			Infor.setCookie(cookie);
			Infor.setUser_id(userId);
			Infor.setUserName(userName);
			// commit writes the preferences synchronously, so they already hold the session when
			// islogin turns true.
			preferences.edit().putString("cookie", cookie)
					.putString("userId", userId).putString("userName", userName)
					.commit();
			Infor.setIslogin(true);
		}
		return strResult;
	}
}
