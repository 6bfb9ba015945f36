/*
 * Shows an update prompt built from the JSON in the "updateContent" extra. setUpdateInformation
 * must run first, because it sets errorText, newVersion and isForce. isForce decides whether
 * onCreate shows the mandatory dialog, which has only a confirm button, or the optional one, which
 * offers confirm or ignore. Confirming hands a browser intent to MainActivity and finishes.
 * Ignoring reports newVersion on a worker thread, and its completion message makes handler finish
 * the activity.
 */
package com.brilazo.mobi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.brilazo.Information.DataInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDialogActivity extends BaseActivity {

	public static final String ACTION_UPDATE_CONTENT = "updateContent";
	private int errorCode;
	private String errorText;
	private String newVersion;
	private String result;
	public boolean isForce = false;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		result = getIntent().getStringExtra(ACTION_UPDATE_CONTENT);
		setUpdateInformation(result);
		
		if(isForce)
		{
			forceUpdate();
		}else{
		chooseUpdate();
		}
		handler = new Handler(){
			public void handleMessage(Message msg) {
				finish();
			};
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes only the optional prompt. During a forced update the key is still consumed
		// (flag stays true), so nothing happens.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!isForce){
				finish();
			}

		}else flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	private void forceUpdate() {
		
		
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("必须升级").setMessage(errorText)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						closeAppAndDownload();
					}
				}).setCancelable(false).show();
		// The dialog is not cancelable, so only its button dismisses it, and every dismissal
		// finishes the activity.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}

	private void chooseUpdate() {
		
		AlertDialog alertDialog =new AlertDialog.Builder(this).setTitle("可选升级")
				.setMessage(errorText).setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								closeAppAndDownload();
							}
						}).setNegativeButton("忽略",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Shows a wait dialog, then reports the ignored version through
								// cancelUpdate.
								getProgressDialog("请稍候" ,
										"请稍候。。。", true,null);
								cancelUpdate();
							}
						}).setCancelable(false).show();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}

	private Intent getDownload() {
		Uri uri = Uri.parse("https://app-download.example/app/android");
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setData(uri);
		intent.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		// Without the stock browser, any browser opens the page.
		if (getPackageManager().resolveActivity(intent, 0) == null)
			intent.setComponent(null);
		return intent;
	}

	private void closeAppAndDownload() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("openOtherApp", true);
		intent.putExtra("otherAppIntent", getDownload());
		startActivity(intent);
		finish();
	}

	private void cancelUpdate() {
		new Thread() {
			public void run() {
				DataInterface.requestToCancelUpdate(newVersion);
				// Sent only after the request returns; handler answers any message by finishing.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	public void setUpdateInformation(String result2) {
		try {

			JSONObject obj = new JSONObject(result2);
			errorCode = obj.getInt("error_code");
			errorText = obj.getString("error_text");
			obj = obj.getJSONObject("content");
			newVersion = obj.getString("version");
			Log.i("devlog", "new"+newVersion);
			// An error_code of 401 gives the optional prompt, and any other code forces the
			// update. If parsing throws, for example because "content" is missing, isForce keeps
			// its default false.
			if (errorCode == 401) {
				isForce = false;
			} else
				isForce = true;
		} catch (JSONException e) {
		}
	}
}
