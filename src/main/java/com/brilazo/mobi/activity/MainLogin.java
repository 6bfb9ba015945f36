/*
 * Acts as the startup screen. It loads the saved cookie into Infor, then on each resume checks for
 * an SD card and a network connection before asking Login.checkLogin to verify the session. The
 * handler given to checkLogin chooses what comes next. Codes 0 and 1 carry a map whose
 * sys_messages JSON supplies unread counts for MainActivity. Code 2 carries a string, and a
 * not-logged-in reply clears the cookie before MainActivity opens without counts.
 */
package com.brilazo.mobi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;

import com.brilazo.Information.Infor;
import com.brilazo.collection.Login;
import com.brilazo.collection.Util;
import com.brilazo.mobi.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:开机登录
 */ 
public class MainLogin extends BaseActivity {
	AlphaAnimation animation;
	Handler handler;
	Login login;

	public HashMap<String, String> map = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		// Loads the saved cookie, or an empty string if none exists, before any login check runs.
		Infor.setCookie(getSharedPreferences("SetCookie",Context.MODE_PRIVATE).getString("cookie", ""));
		handler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Codes 0 and 1 do the same thing: read sys_messages from the map and open
					// MainActivity with its counts.
					startMainActivity(MainLogin.this, ((Map) msg.obj).get("sys_messages").toString());
					finish();
					break;
				case 1:
					startMainActivity(MainLogin.this, ((Map) msg.obj).get("sys_messages").toString());
					finish();
					break;
				case 2:
					// Only this exact reply clears the stored cookie; any other string opens
					// MainActivity with the cookie kept.
					if (((String) msg.obj).equals("未登录")) {
						Infor.removeCookie();
						Infor.setCookie("");
					}
					startActivity(new Intent(MainLogin.this, MainActivity.class));
					finish();
					break;
				}
			}
		};
		login = new Login(this);
	}

	public static void startMainActivity(Context context, String count) {
		// Counts keep the values read before a JSON error. For example, if "notice" is missing,
		// comment is read while notice and message stay 0.
		int commentCount = 0, systemCount = 0, messageCount = 0;
		try {
			JSONObject json_count = new JSONObject(count);
			commentCount = json_count.getInt("comment");
			systemCount = json_count.getInt("notice");
			messageCount = json_count.getInt("message");
		} catch (JSONException e) {
		}
		
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		// Always opens tab 0; the three counts decide whether MainActivity shows the message tab's
		// dot.
		mainActivityIntent.putExtra("activity_selected_id", 0);
		mainActivityIntent.putExtra("comment_count", commentCount);
		mainActivityIntent.putExtra("message_count", messageCount);
		mainActivityIntent.putExtra("notic_count", systemCount);
		context.startActivity(mainActivityIntent);
	}
	public void showSetNetWorkDialog(){
		new AlertDialog.Builder(this).setTitle("提示").setMessage("请设置网络").setPositiveButton("设置", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				dialog.dismiss();
			}
		}).setNegativeButton("退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).show();
	}
	
	public void showNoSDCardDialog(){
		new AlertDialog.Builder(this).setTitle("提示").setMessage("未检测到内存卡，程序即将退出").setNeutralButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				finish();
			}
		}).setCancelable(false).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The SD card check comes before the network check, and the login request is sent only
		// when both pass.
		if (Util.isSDCardExist()) {
			if (Util.checkNetWork(this)) {
				login.checkLogin(handler, false);
			} else {
				showSetNetWorkDialog();
			}
		}else{
			showNoSDCardDialog();
		}
	}




	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and then kills the process.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			exitActivity();
		}

		return super.onKeyDown(keyCode, event);
	}

	public void exitActivity() {
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			finish();
		}
	}

}
