/*
 * Sends the app's HTTP requests and turns each JSON reply into a Message for a caller's Handler.
 * getJSONMap stores the request in fields, builds the URL (a query string for GET, a form list
 * otherwise) and starts a BaseAPITask. The task copies those fields, may show a progress dialog,
 * calls HTTPGet or HTTPPost off the main thread, parses the body with JSONParser and classifies
 * it. onPostExecute then shows a toast or an update dialog and sends what codes 0 to 4. The dialog
 * helpers open the app page or post an ignore request back through getJSONMap.
 */
package com.brilazo.collection;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.brilazo.Information.Infor;
import com.brilazo.beans.TravelContent;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.activity.JSONParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class BaseAPI {

	private Context mContext;
	private Handler handler;
	/**
	 * Form pairs for the latest non-GET request; cleared and refilled on each such call, and
	 * copied by the task when it is created.
	 */
	private List<NameValuePair> params;
	/**
	 * The value "get" selects HTTPGet; any other value posts a form.
	 */
	private String type;
	private boolean dialogShow;
	/**
	 * Full address of the latest request; it always carries the client id and version query
	 * parameters.
	 */
	private String urlString;

	public BaseAPI(Context mContext) {
		this.params = new ArrayList<NameValuePair>();
		this.mContext = mContext;
	}

	/**
	 * 根据请求类型组装地址和参数，并在后台执行请求
	 * 
	 * @param api
	 * @param hashMap
	 * @param type
	 * @param handler
	 * @param dialogShow
	 */
	public void getJSONMap(String api,
			Map<String, String> hashMap, String type, Handler handler,
			boolean dialogShow) {
		// These fields hold the request only until the task below copies them, so they must be set
		// before the task is created.
		this.type = type;
		this.handler = handler;
		this.dialogShow = dialogShow;
		try {
			// For POST the map goes into the form body and the URL carries only client id and
			// version; a non-GET call needs a non-null map.
			if (!type.equals("get")) {
				this.params.clear();
				for (Map.Entry<String, String> entry : hashMap.entrySet()) {
					this.params.add(new BasicNameValuePair(entry.getKey(),
							entry.getValue()));
				}
				urlString = Infor.URL + api + "?_client_id="
						+ Infor.client_id + "&_version=" + Infor.version;

			} else if (hashMap != null) {
				// Each key and value is UTF-8 URL-encoded and prefixed with &, e.g. {item_id: "5"}
				// appends &item_id=5 after the version parameter.
				StringBuffer sb = new StringBuffer();
				for (Map.Entry<String, String> entry : hashMap.entrySet()) {
					sb.append("&"
							+ URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")
							+ "="
							+ URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				}

				urlString = Infor.URL + api + "?_client_id="
						+ Infor.client_id + "&_version=" + Infor.version
						+ sb.toString();
			} else {
				urlString = Infor.URL + api + "?_client_id="
						+ Infor.client_id + "&_version=" + Infor.version;
			}
			// Runs asynchronously: getJSONMap returns at once and the outcome arrives only through
			// the handler.
			new BaseAPITask().execute();

		} catch (Exception e) {
		}
	}

	private class BaseAPITask extends AsyncTask {

		// The request this task was made for: a later call on the same BaseAPI changes the fields above.
		private final String type = BaseAPI.this.type, urlString = BaseAPI.this.urlString;
		private final List<NameValuePair> form = new ArrayList<NameValuePair>(BaseAPI.this.params);
		private final Handler handler = BaseAPI.this.handler;
		private final boolean dialogShow = BaseAPI.this.dialogShow;
		ProgressDialog pDialog = null;
		String result = null;
		/**
		 * Parsed reply, set in doInBackground and read in onPostExecute.
		 */
		private Map<String, Object> jsonMap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialogShow) {
				pDialog = new ProgressDialog(mContext);
				pDialog.setTitle("加载中");
				pDialog.setMessage("正在加载，请稍候");
				pDialog.show();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Runs off the main thread, so the blocking network calls belong here.
			if (type.equals("get")) {
				result = HTTPGet(urlString);
			} else {
				result = HTTPPost(urlString, form);
			}
			jsonMap = JSONParser.JSONStringParser(result);
			// Keys are checked in order, content before error before success, e.g. a reply with
			// both content and error becomes needUpdate; a null parse result becomes internet
			// error.
			return jsonMap != null ? (jsonMap.containsKey("content") ? "needUpdate"
					: (jsonMap.containsKey("error") ? "error"
							: jsonMap.containsKey("success") ? "success" : "ok"))
					: "internet error";
		}

		@Override
		protected void onPostExecute(Object result) {
			// Handler what codes: 0 plain reply and 1 success, both with the parsed map as obj; 2
			// error with error_text as obj; 3 connection failure; 4 update needed.
			if (result.equals("internet error")) {
				Toast.makeText(mContext, "连接错误", Toast.LENGTH_SHORT).show();
				if (handler != null)
					handler.sendEmptyMessage(3);

			} else if (result.equals("needUpdate")) {

				if (jsonMap.get("error").equals("可选升级")) {
					AppContext.myApplication.showUpdateDialog(this.result);
				} else {
					AppContext.myApplication.showUpdateDialog(this.result);
				}
				if (handler != null)
					handler.sendEmptyMessage(4);

			} else if (result.equals("error")) {
				Toast.makeText(mContext, (String) jsonMap.get("error_text"),
						Toast.LENGTH_SHORT).show();

				Message msg = new Message();
				msg.obj = jsonMap.get("error_text");
				msg.what = 2;
				if (handler != null)
					handler.sendMessage(msg);
			} else if (result.equals("success")) {

				// A non-empty text field replaces the default success toast.
				if (jsonMap.get("text") != null
						&& !jsonMap.get("text").toString().equals(""))
					Toast.makeText(mContext, (String) jsonMap.get("text"),
							Toast.LENGTH_SHORT).show();
				else {

					Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
				}
				Message msg = new Message();
				msg.obj = jsonMap;
				msg.what = 1;
				// With no handler the dialog is dismissed here and the final dismiss step below is
				// skipped.
				if (handler == null) {
					pDialog.dismiss();
					return;
				}

				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.obj = jsonMap;
				msg.what = 0;
				if (handler != null)
					handler.sendMessage(msg);
			}
			// pDialog exists only when dialogShow was set, so this check has to come before
			// isShowing.
			if (dialogShow) {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}

		}

	}

	/**
	 * Blocking GET with the stored cookie and a 60-second connect timeout; returns the UTF-8 body
	 * on 200, null for another status or no entity, and an empty string if the request throws.
	 */
	public String HTTPGet(String url) {
		String strResult = null;
		HttpGet httpRequest = new HttpGet(url);
		httpRequest.setHeader("Cookie", Infor.getCookie());
		DefaultHttpClient defaultClient = new DefaultHttpClient();
		HttpParams httpParams = new BasicHttpParams();// 超时设置
		HttpConnectionParams.setConnectionTimeout(httpParams, 60000);// 连接超时

		try {
			defaultClient.setParams(httpParams);
			HttpResponse httpResponse = defaultClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					strResult = EntityUtils.toString(entity, "UTF-8");
				}
			}
		} catch (Exception e) {
			strResult = "";
		}
		return strResult;
	}

	/**
	 * Same contract as HTTPGet, but sends params as a UTF-8 form body and sets no timeout.
	 */
	public String HTTPPost(String url, List<NameValuePair> params) {
		String strResult = null;
		HttpPost httpPost = new HttpPost(url);
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		httpPost.setHeader("Cookie", Infor.getCookie());
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					strResult = EntityUtils.toString(entity, "UTF-8");
				}
			}
		} catch (Exception e) {
			strResult = "";
		}
		return strResult;
	}

	/**
	 * Optional-update prompt: title from error, message from error_text; confirm opens the app
	 * page in a browser, ignore posts the offered version with no handler.
	 */
	public void chooseDialog(final Map<String, Object> jsonMap) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle((String) jsonMap.get("error"));

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Uri uri = Uri.parse("https://travel-app.example/app/android");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(it);
			}

		});
		builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("client_id", "2");
				// content must be a map; string concatenation turns a missing version into the
				// text "null".
				hashMap.put("version", ((Map) jsonMap.get("content")).get("version")
						+ "");
				// Reuses this BaseAPI and overwrites its stored request fields; a task already
				// running is unaffected because it copied them.
				getJSONMap("client/version_ignore", hashMap,
						"post", null,true);
			}
		});
		builder.setMessage((String) jsonMap.get("error_text"));
		builder.show();
	}

	/**
	 * Forced-update prompt with a single button that opens the app page and no ignore choice.
	 */
	public void forceDialog(final Map<String, Object> jsonMap) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle((String) jsonMap.get("error"));

		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Uri uri = Uri.parse("https://travel-app.example/app/android");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(it);
			}

		});

		builder.setMessage((String) jsonMap.get("error_text"));
		builder.show();
	}

	/**
	 * Same prompts as the map-based overloads, reading the texts and version from a TravelContent.
	 */
	public void chooseDialog(final TravelContent jsonMap) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(jsonMap.getErrorstring());

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Uri uri = Uri.parse("https://travel-app.example/app/android");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(it);
			}

		});
		builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("client_id", "2");
				hashMap.put("version", jsonMap.getVersion());
				getJSONMap("client/version_ignore", hashMap,
						"post", null,true);
			}
		});
		builder.setMessage(jsonMap.getError_text());
		builder.show();
	}

	public void forceDialog(final TravelContent jsonMap) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(jsonMap.getErrorstring());

		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Uri uri = Uri.parse("https://travel-app.example/app/android");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(it);
			}

		});

		builder.setMessage(jsonMap.getError_text());
		builder.show();
	}
}
