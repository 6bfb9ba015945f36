/*
 * Shows the registration-success screen and, when its button is tapped, logs the new account in
 * with the username and password passed from RegisterActivity. The login runs in an AsyncTask
 * whose background step calls Login with the MD5 of the password, the same hash used at
 * registration, and the outcome is read afterwards from Infor's login state. On success the
 * username is saved in the SetCookie preferences and MainActivity replaces this screen; on failure
 * Infor's error text is shown.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.brilazo.Information.Infor;
import com.brilazo.collection.Login;
import com.brilazo.collection.Util;
import com.brilazo.mobi.R;

public class RegistersucceedActivity extends BaseActivity
		{
			private Button registersucceedBtn;
			Login l;
			String user;
			String password;
			SharedPreferences preferences;
			protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				user = getIntent().getStringExtra("user");
				password = getIntent().getStringExtra("password");
				setContentView(R.layout.layout_success_register);
				l = new Login(this);
				registersucceedBtn = (Button) this
						.findViewById(R.id.register_succeedBtn);
				preferences = getSharedPreferences("SetCookie", Context.MODE_PRIVATE);
				registersucceedBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						// Without a network only a notice is shown and no task starts.
						if(Util.checkNetWork(RegistersucceedActivity.this))
							{
							new registerLoginTask().execute();//提交数据到服务器端
							}
						else
						{
							Internet.ToastInternet(RegistersucceedActivity.this);
						}
						
					}
				});
			}
			private class registerLoginTask extends AsyncTask
				{
					ProgressDialog pDialog;

					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
						pDialog = new ProgressDialog(RegistersucceedActivity.this);
						pDialog.setTitle("登录中");
						pDialog.setMessage("正在登录，请稍候");
						pDialog.show();
					}

					@Override
					protected Object doInBackground(Object... params)
					{
						// The result comes back through Infor rather than the return value, and
						// onPostExecute reads it after this step finishes.
						l.login(user, login.MD5(password), preferences);
						return null;
					}

					@Override
					protected void onPostExecute(Object result)
					{
						pDialog.dismiss();
						if (!Infor.isIslogin())
						{
							Dialog.createNewDialog(RegistersucceedActivity.this,
									Infor.getError_text());
						}
						else
						{
							Editor editor = preferences.edit();
							editor.putString("userName", user);
							// commit writes synchronously, so the username is stored before
							// MainActivity starts.
							editor.commit();
							Intent intent = new Intent();
							intent.setClass(RegistersucceedActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
					}

				}


		}
