/*
 * Sends form requests to the server with Apache Commons HttpClient 3 and returns the response body
 * as a string. requestByPost and requestByGet both add the same client and version fields to the
 * caller's parameters. Each try builds a fresh client with getHttpClient and a request with
 * getHttpGet or getHttpPost. An I/O failure counts as one try and waits one second before the
 * next, until a body arrives or the count reaches retryTime. needUpdate checks every body and
 * turns an upgrade reply into a null result after showing the update dialog.
 */
package com.brilazo.collection;

import android.util.Log;

import com.brilazo.Information.Infor;
import com.brilazo.mobi.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	private static final String TAG = "chendi_request_url";

	/**
	 * Milliseconds, as HttpClient expects, so connecting may take up to 20 seconds; TIMEOUT_SOCKET
	 * bounds each wait for data the same way.
	 */
	private static final int TIMEOUT_CONNECTION = 20000;

	private static final int TIMEOUT_SOCKET = 20000;

	public static final String UTF_8 = "UTF-8";

	/**
	 * POST方法, 请求失败时间隔1秒重试
	 *
	 *
	 * @param url
	 *            要请求的地址
	 * @param key_value
	 *            可为null, 参数键值对
	 * @param fileNameKeyAndPath
	 *            可为null， 上传的文件对应的键及文件
	 * @param retryTime
	 *            最多请求的次数
	 * @return 服务器返回的内容, 失败或需要升级时为null
	 */
	public static String requestByPost(String url,
			Map<String, Object> key_value,
			Map<String, File> fileNameKeyAndPath, int retryTime) {
		String response = null;
		int length = 0;
		// When the caller passes a map, the three fields below are put into that map itself, so it
		// still holds them after the call.
		if (key_value == null) {
			key_value = new HashMap<String, Object>();
		}
			key_value.put("_client_id", "2");
			key_value.put("_version", Infor.version);
			key_value.put("client_id", "2");
		length = key_value == null ? 0 : key_value.size();
		length += (fileNameKeyAndPath == null ? 0 : fileNameKeyAndPath.size());
		int index = 0;
		// Sized after the fields are added. Two other caller entries plus one file give 2 + 3 + 1
		// = 6 parts, with the string parts filled first and the files after them.
		Part[] parts = new Part[length];
		if (key_value != null) {
			for (String key : key_value.keySet()) {
				// String.valueOf turns a null value into the text "null", which is then sent as
				// is.
				parts[index++] = new StringPart(key, String.valueOf(key_value
						.get(key)), UTF_8);
			}
		}

		if (fileNameKeyAndPath != null) {
			for (String key : fileNameKeyAndPath.keySet()) {
				try {
					parts[index++] = new FilePart(key,
							fileNameKeyAndPath.get(key));
				} catch (FileNotFoundException e) {
					// A missing file ends the call with null before any request is sent.
					return null;
				}
			}
		}
		PostMethod httpost = null;
		int time = 0;
		// With retryTime 3 and a failing server, tries one and two are each followed by a
		// one-second sleep and try three by none, then the method returns null. A retryTime of 0
		// or 1 still makes exactly one try.
		while (true) {
			boolean retry = false;
			try {
				HttpClient httpClient = getHttpClient();
				httpost = getHttpPost(url, "", "");

				// The entity is rebuilt on each try because the PostMethod is new each time; the
				// same Part array is reused.
				MultipartRequestEntity multipartRequestEntity = new MultipartRequestEntity(
						parts, httpost.getParams());
				httpost.setRequestEntity(multipartRequestEntity);
				httpClient.executeMethod(httpost);
				response = httpost.getResponseBodyAsString();
				Log.i(LogInfo.HTTP_TAG, response);
				// An upgrade reply is not retried; the loop ends with a null result.
				if (needUpdate(response)) {
					response = null;
					break;
				}
				break;
			} catch (HttpException e) {
				retry = true;
			} catch (IOException e) {
				retry = true;
			} finally {
				if (retry) {
					time++;
					if (time < retryTime) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				}
				// Runs after every try, including the break paths, so each connection is released
				// before the next try or the return.
				httpost.releaseConnection();
			}

			if (time >= retryTime)
				return null;
		}
		return response;
	}

	/**
	 * GET方法, 请求失败时间隔1秒重试
	 *
	 * @param url
	 *            要请求的地址
	 * @param key_value
	 *            如果没有可传null, 参数键值对
	 * @param retryTime
	 *            最多请求的次数
	 * @return 服务器返回的内容, 失败或需要升级时为null
	 */
	public static String requestByGet(String url, Map<String, Object> key_value,
			int retryTime) {
		String response = null;
		GetMethod method = null;

		if (key_value == null) {
			key_value = new HashMap<String, Object>();
		}
			key_value.put("_client_id", "2");
			key_value.put("_version", Infor.version);
			key_value.put("client_id", "2");
			// For GET every parameter, the added ones included, goes into the query string, with
			// order and encoding as in putKeyValueInUrl.
			url = putKeyValueInUrl(url, key_value);

		int time = 0;

		while (true) {
			boolean retry = false;
			try {
				HttpClient httpClient = getHttpClient();
				method = getHttpGet(url, "", "");
				httpClient.executeMethod(method);
				response = method.getResponseBodyAsString();
				// Unlike the POST path, the body is logged only when it is not an upgrade reply.
				if (needUpdate(response)) {
					response = null;
					break;
				}
				Log.i(LogInfo.HTTP_TAG, response);
				break;
			} catch (HttpException e) {
				retry = true;
				e.printStackTrace();
			} catch (IOException e) {
				retry = true;
				e.printStackTrace();
			} finally {
				if (retry) {
					time++;
					if (time < retryTime) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				}
				method.releaseConnection();
			}

			if (time >= retryTime)
				return null;
		}
		return response;
	}

	/**
	 * A new client is built for every try, with UTF-8 content and the timeouts above. The retry
	 * handler adds the library's own retries beneath the one-second loop in the request methods.
	 */
	public static HttpClient getHttpClient() {
		HttpClient httpclient = new HttpClient();

		httpclient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		httpclient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		httpclient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(TIMEOUT_CONNECTION);
		httpclient.getHttpConnectionManager().getParams()
				.setSoTimeout(TIMEOUT_SOCKET);
		httpclient.getParams().setContentCharset(UTF_8);
		return httpclient;
	}

	public static GetMethod getHttpGet(String url, String cookie,
			String userAgent) {
		GetMethod httpget = new GetMethod(url);
		httpget.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpget.setRequestHeader("Host", "http://api-server.example/api2");
		httpget.setRequestHeader("Connection", "Keep-Alive");
		// Read from Infor for every request, so a cookie stored there later is sent from then on;
		// both request methods are called with an empty User-Agent.
		httpget.setRequestHeader("Cookie", Infor.getCookie());
		httpget.setRequestHeader("User-Agent", userAgent);
		return httpget;
	}

	/**
	 * Same timeout and headers as getHttpGet; requestByPost sets the multipart body afterwards.
	 */
	private static PostMethod getHttpPost(String url, String cookie,
			String userAgent) {
		PostMethod httppost = new PostMethod(url);
		httppost.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httppost.setRequestHeader("Host", "http://api-server.example/api2");
		httppost.setRequestHeader("Connection", "Keep-Alive");
		httppost.setRequestHeader("Cookie", Infor.getCookie());
		httppost.setRequestHeader("User-Agent", userAgent);
		return httppost;
	}

	/**
	 * 在url中放置name , value对, 若遇到url中已有?的， 则不添加"?"， 直接在后面加&name=value形式.
	 *
	 * @param url
	 *            地址
	 * @param key_value
	 *            参数中的键值对
	 * @return 拼接后的地址
	 */
	public static String putKeyValueInUrl(String url,
			Map<String, Object> key_value) {
		StringBuilder sb = new StringBuilder(url);
		if (sb.indexOf("?") < 0) {
			sb.append('?');
		}
		// Parameters follow HashMap order, not insertion order. For example, "a/b" with {x=1}
		// becomes "a/b?&x=1" and then "a/b?x=1". "a?y=2" with the same map becomes "a?y=2&x=1".
		// Values are URL-encoded, so "a b&c" arrives as given.
		for (String key : key_value.keySet()) {
			sb.append('&');
			try {
				sb.append(key).append('=')
						.append(URLEncoder.encode(String.valueOf(key_value.get(key)), UTF_8));
			} catch (UnsupportedEncodingException e) {
			}
		}

		return sb.toString().replace("?&", "?");
	}

	/**
	 * Only bodies shorter than 300 characters that contain the upgrade word are parsed. A body
	 * that is not JSON, or has no integer error_code, falls into the catch and counts as no
	 * upgrade. Codes 401 and 402 show the update dialog with the raw body and make the request
	 * methods return null.
	 */
	private static boolean needUpdate(String response) {
		if (response.length() < 300 && response.contains("升级")) {
			try {
				JSONObject obj = new JSONObject(response);
				int code = obj.getInt("error_code");
				if (code == 401 || code == 402) {
					AppContext.myApplication.showUpdateDialog(response);
					return true;
				}
			} catch (JSONException e) {
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private static void isLogout(String response) {
		if (response.length() < 300 && response.contains("error_code")) {
			try {
				JSONObject obj = new JSONObject(response);
				int code = obj.getInt("error_code");
				if (code == 201) {
					Infor.setCookie("");
				}
			} catch (JSONException e) {
			}
		}
	}
}
