/*
 * Collects a username, a password entered twice and a sex, checks the username with the server
 * when its field loses focus, and registers once the local checks pass. Register reports back
 * through one handler, with code 1 for success and 2 for a taken name. The is flag decides how
 * those codes are read: false while only checking, true after registUser. The result of the check
 * is kept as text in str, which the Verify button compares against the taken-name message before
 * sending. On successful registration the trimmed username and password go on to
 * RegistersucceedActivity for the first login.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.Information.Infor;
import com.brilazo.collection.Register;
import com.brilazo.mobi.R;

public class RegisterActivity extends BaseActivity
		{
			private EditText usernameEditText, passwordEditText,
					passwordagainEditText;
			TextView tv_name, tv_password, tv_apassword, tv_sex;
			Handler handler;
			Register register;
			RadioGroup radioGroup;
			RadioButton radioButton1, radioButton2;
			/**
			 * "1" follows the male radio button and "2" the female one; "1" is the default until
			 * the group reports a change.
			 */
			String sex = "1";
			ProgressDialog pDialog;
			/**
			 * Mode switch read by the handler: false means codes come from checkUser, true means
			 * they come from registUser.
			 */
			boolean is = false;
			/**
			 * Holds the last username status text; the Verify button relies on it matching,
			 * exactly, the taken-name string written in case 2.
			 */
			String str;
			/**
			 * Lengths kept by the TextWatchers below, counted on the untrimmed text.
			 */
			int user_num;
			int password_num;
			protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
			
				requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				setContentView(R.layout.layout_register);
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
				Button leftButton = (Button) findViewById(R.id.left_button);
				Button rightButton = (Button) findViewById(R.id.right_button);
				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				titleTextView.setText("用户注册");
				// Hidden, so its listener back to login is never reached by a tap.
				leftButton.setVisibility(View.INVISIBLE);
				rightButton.setText("验证");
				leftButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						Intent i = new Intent(RegisterActivity.this, login.class);
						startActivity(i);
						finish();
					}
				});
				rightButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{                       
						// Checks run in this order: username length 4 to 12, then the server's
						// taken-name verdict, then a password of at least 6 characters, then the
						// trimmed passwords matching. A username "abc" has user_num 3 and stops at
						// the first check.
						if(user_num>=4&&user_num<=12){
							if(str.equals("用户名已存在，请输入其他的用户名"))
							{
								Dialog.createNewDialog(RegisterActivity.this,"请输入其他的用户名");
							}
							else if(password_num<6){
								Dialog.createNewDialog(RegisterActivity.this,"密码至少是六位");
							}
							else if (!passwordEditText.getText().toString().trim()
									.equals(passwordagainEditText.getText().toString()
											.trim()))
							{
								Dialog.createNewDialog(RegisterActivity.this, "两次输入的密码不同");
							}
							else
							{
								registUser();  
							}
						}
						else{
							Dialog.createNewDialog(RegisterActivity.this,"用户名在4到12位之间");
						}
					}
				});
				
				init();

			
			}
			
			private void init()
			{
				tv_name = (TextView) findViewById(R.id.tv_name);
				tv_password = (TextView) findViewById(R.id.tv_password);
				tv_apassword = (TextView) findViewById(R.id.tv_apassword);
	           tv_sex=(TextView)findViewById(R.id.tv_sex);
				tv_name.setText("用  户  名");
				tv_password.setText("密        码");
				tv_apassword.setText("重复密码");
				tv_sex.setText("性        别");
				usernameEditText = (EditText) findViewById(R.id.register_username);
				passwordEditText = (EditText) findViewById(R.id.register_password);
				passwordagainEditText = (EditText) findViewById(R.id.register_passwordagain);
				radioGroup = (RadioGroup) findViewById(R.id.radio_group);
				radioButton1 = (RadioButton) findViewById(R.id.radio_male);
				radioButton2 = (RadioButton) findViewById(R.id.radio_female);
				pDialog = new ProgressDialog(this);
				pDialog.setTitle("发送中");
				pDialog.setMessage("正在发送，请稍候");
				handler = new Handler()
					{
						@Override
						public void handleMessage(android.os.Message msg)
						{
							switch (msg.what)
							{
							case 1:
								// With is false, code 1 only marks the name as available; with is
								// true it means registration succeeded.
								if (!is)
								{
									str="用户名可用";
									Toast.makeText(RegisterActivity.this,str,Toast.LENGTH_SHORT).show();
								}
								else
								{
									Intent i = new Intent(RegisterActivity.this,
											RegistersucceedActivity.class);
									i.putExtra("user", usernameEditText.getText()
											.toString().trim());
									i.putExtra("password", passwordEditText
											.getText().toString().trim());
									startActivity(i);
									finish();
								}
								break;
							case 2:
								// A taken name is recorded only while checking; during
								// registration code 2 changes nothing and shows nothing.
								if (!is)
									str = "用户名已存在，请输入其他的用户名";
								break;
							default:
								break;
							}
						}
					};
				register = new Register(this, handler);
				usernameEditText.setOnFocusChangeListener(new OnFocusChangeListener()
					{

						@Override
						public void onFocusChange(View v, boolean hasFocus)
						{
							// Gaining focus overwrites str with a prompt, so a name found taken
							// earlier no longer blocks Verify until the field loses focus and the
							// name is checked again.
							if (hasFocus)
							{
								str="请输入要注册的用户名";
								Toast.makeText(RegisterActivity.this, str, Toast.LENGTH_SHORT).show();
							}
							else
							{
								// An empty name is not sent to the server; a dialog asks for one
								// instead.
								if (usernameEditText.getText().toString().equals(""))
								{
									Dialog.createNewDialog(RegisterActivity.this, "请输入要注册的用户名");
									usernameEditText.setFocusableInTouchMode(true);
								}
								else
								{
									checkUser();
								}
							}
						}
					});
				usernameEditText.addTextChangedListener(new TextWatcher() {
					CharSequence temp = null;
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count)
					{
						  // onTextChanged runs before afterTextChanged, so temp holds the new text
						  // when its length is read.
						  temp = s;
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after)
					{
						
					}
					
					@Override
					public void afterTextChanged(Editable s)
					{
						 user_num = temp.length();
					}
				});
				passwordEditText.addTextChangedListener(new TextWatcher() {
					CharSequence temp = null;
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count)
					{
						  temp = s;
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after)
					{
						
					}
					
					@Override
					public void afterTextChanged(Editable s)
					{
						  password_num=temp.length();
					}
				});
				radioGroup
						.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
							{
								public void onCheckedChanged(RadioGroup group,
										int checkedId)
								{
									// Compares against the buttons' ids, so any other id leaves
									// sex unchanged.
									if (checkedId == radioButton1.getId())
									{
										sex = "1";
									}
									else if (checkedId == radioButton2.getId())
									{
										sex = "2";
									}

								}
							});
			}
			public void checkUser()
			{
				is = false;
				// Sends the raw username; the verdict arrives later as code 1 or 2.
				register.checkUser(usernameEditText.getText().toString(), false);
			}
			public void registUser()
			{
				is = true;
				// The password is trimmed and hashed with login.MD5 before sending, together with
				// the phone number from Infor and the sex code.
				register.regist(usernameEditText.getText().toString(),
						Infor.getTel_num(), login.MD5(passwordEditText.getText()
								.toString().trim()), sex, true);
			}
		}
