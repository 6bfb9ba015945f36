/*
 * Wraps the two login calls to the server. login sends the user name, password, push device id,
 * client id and version to the session endpoint through GetResponse. It passes the caller's
 * preferences along and returns the reply unchanged. checkLogin asks BaseAPI for the login-check
 * endpoint and lets BaseAPI report to the given handler.
 */
package com.brilazo.collection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.brilazo.Information.Infor;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.activity.GetResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Login {

	private BaseAPI baseAPI = null;
	private Context mContext = null;

	public Login(Context context) {
		baseAPI = new BaseAPI(context);
	}

	/**
	 * 登陆
	 * 
	 * @return 服务器返回的内容
	 */
	public String login(String user_name, String password, SharedPreferences editor) {
		String url = new StringBuilder().append(Infor.URL).append("login/create_session").toString();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("user_name", user_name));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		// The device token is the JPush UDID taken from the application object, not from the
		// Context given to the constructor.
		nameValuePairs.add(new BasicNameValuePair("device_token", JPushInterface.getUdid(AppContext.myApplication)));
		nameValuePairs.add(new BasicNameValuePair("_client_id", "2"));
		nameValuePairs.add(new BasicNameValuePair("_version", Infor.version));

		return GetResponse.getResponseAndCookie(url, nameValuePairs, editor);
	}

	/*
	 * 登陆状态检测
	 */
	public void checkLogin(Handler handler, boolean dialog_show) {
		baseAPI.getJSONMap("login/check_login", null, "get", handler,
				dialog_show);
	}
}
