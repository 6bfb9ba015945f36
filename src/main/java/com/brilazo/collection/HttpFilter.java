/*
 * Parses a response as JSON and reads error_code as an int defaulting to 0; whatever the code, and
 * even when parsing throws, intercept returns SUCCESS.
 */
package com.brilazo.collection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpFilter {

	public static final int SUCCESS = 0;
	public static final int HAVE_UPDATE = 1;
	public static final int HAVE_TO_UPDATE = 2;
	public static final int IS_LOGOUT = 3;

	public static HttpFilter.ResultCode intercept(String responseString) {

		try {
			JSONObject jsonObject = new JSONObject(responseString);
			// 响应码
			int responseCode = StringUtils.toInt(
					jsonObject.getString("error_code"), 0);
			switch (responseCode) {
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpFilter.ResultCode.SUCCESS;

	}

	public enum ResultCode {

		/**
		 * Each constant keeps its int in nativeInt; these differ from the int constants above,
		 * e.g. IS_LOGOUT is 201 here but 3 there.
		 */
		HAVE_UPDATE(1), HAVE_TO_UPDATE(2), IS_LOGOUT(201), SUCCESS(-1);

		final int nativeInt;

		private ResultCode(int value) {
			nativeInt = value;
		}

	}

}
