/*
 * Login screen that validates the name and password fields, then signs in on an AsyncTask by
 * passing the name, an MD5 hex digest of the password and the SetCookie preferences to Login. The
 * outcome is read from Infor's static login flag and error text rather than from the task's
 * result, so it depends on Login.login having updated them. On success the screen either just
 * closes or opens the main screen with system messages parsed from the returned JSON.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.collection.Login;
import com.brilazo.collection.Util;
import com.brilazo.mobi.R;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class login extends BaseActivity {
	public static final String ACTION_EXIT_APP_WHEN_FINISH = "finish_with_exit";
	public static final String ACTION_LOGIN_RESULT_TO_MAIN_ACTIVITY =  "toMainActivity";
	public SharedPreferences preferences;
	private EditText userName;
	private EditText passWord;
	private Button loginButton;
	private TextView register;
	private MyOnClickListener listener;
	/**
	 * Password length, updated by the watcher after each change; it stays 0 until the first edit.
	 */
	int num;
	File file;
	Login loginHelper;
	
	@Override

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_login_in);
		init();
	}

	private void init() {
		preferences = getSharedPreferences("SetCookie", MODE_PRIVATE);
		userName = (EditText) findViewById(R.id.user_name);
		passWord = (EditText) findViewById(R.id.pass_word);
		loginButton = (Button) findViewById(R.id.login_button);
		register = (TextView) findViewById(R.id.register);
		listener = new MyOnClickListener();
		loginButton.setOnClickListener(listener);
		register.setOnClickListener(listener);
		passWord.addTextChangedListener(new TextWatcher() {
			CharSequence temp;

			// Relies on onTextChanged having run earlier in the same edit to set temp.
			public void afterTextChanged(Editable arg0) {
				num = temp.length();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

		});
		

		findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		loginHelper = new Login(this);
	}

	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == loginButton)

			{
				if (userName.getText().toString().trim().equals("")) {
					Dialog.createNewDialog(login.this, "用户名不能为空！");
				} else if (passWord.getText().toString().trim().equals("")) {
					Dialog.createNewDialog(login.this, "密码不能为空！");
				} else if (num < 6) {
					Dialog.createNewDialog(login.this, "密码至少是6位！");
				} else {
				if(Util.checkNetWork(login.this) ){
					new loginTask().execute();
				}else{
					Internet.ToastInternet(login.this);
				}
				}
			
			}

			else {

				// register is the only other view using this listener.
				Intent intent = new Intent(login.this, CheckcodeActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	private class loginTask extends AsyncTask {
		ProgressDialog pDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(login.this);
			pDialog.setTitle("登录中");
			pDialog.setMessage("正在登录，请稍候");
			pDialog.show();

		}

		@Override
		protected Object doInBackground(Object... params) {

			// Reads both fields from the worker thread. The returned object's toString is parsed
			// as JSON in onPostExecute.
			return loginHelper.login(userName.getText().toString(),
					MD5(passWord.getText().toString()), preferences);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.pDialog.dismiss();
			if (!Infor.isIslogin()) {
				
				Dialog.createNewDialog(login.this, Infor.getError_text());
			}else{
				
				// When the caller set toMainActivity, this screen just closes and returns to it;
				// otherwise the password is cleared and the next screen opens.
				if(getIntent().getBooleanExtra(ACTION_LOGIN_RESULT_TO_MAIN_ACTIVITY, false)){
					finish();
				}else{
				
				passWord.setText("");
					try {
						JSONObject json = new JSONObject(result.toString());
						MainLogin.startMainActivity(login.this, json.getString("sys_messages"));
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					    Intent intent = new Intent();
					    intent.setClass(login.this, MainActivity.class);
					    startActivity(intent);
					    finish();
					}
				}
			}
		}

	}
	/*
	 * 该段程序是将一串字符转换成MD5工具
	 */

	public static String MD5(String s) {
		// Narrows each char to its low 8 bits before hashing and returns an empty string if MD5 is
		// unavailable. Each digest byte becomes two lowercase hex digits, padded with a leading 0
		// below 16, so 0x0a gives "0a" and the result is always 32 characters long.
		String str = "";
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			return str;
		}
		char[] chars = s.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++)
			bytes[i] = (byte) chars[i];
		byte[] md5Bytes = md5.digest(bytes);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		str = hexValue.toString();
		return str;

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// By default, back ends the app by starting MainActivity with exit=true. With
		// finish_with_exit=false the screen only closes, and the event still goes on to the
		// default handling.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			if(getIntent().getBooleanExtra(ACTION_EXIT_APP_WHEN_FINISH, true)){
				Intent intent = new Intent(this,MainActivity.class);
				intent.putExtra("exit", true);
				startActivity(intent);
				finish();
				return true ;
			}else {
				finish();
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
