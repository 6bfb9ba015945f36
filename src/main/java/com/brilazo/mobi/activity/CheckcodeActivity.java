/*
 * Phone check screen for registration: the send button asks Register to send a code to the entered
 * number, and the check button asks it to verify the entered code. Register replies through
 * MyCodeHandler. The is flag records which request went last, so a reply with what 1 either
 * prompts the user to type the code or, after a check, opens RegisterActivity, stores the number
 * in Infor and closes this screen. The back button returns to the login screen.
 */
package com.brilazo.mobi.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.collection.Register;
import com.brilazo.mobi.R;

/**
 * 用于验证手机验证码
 *
 */
public class CheckcodeActivity extends BaseActivity implements View.OnClickListener{

	String tag;
	private EditText phonenumEditText; 
	private EditText codeEditText;
	private Button sendcodeBtn;
	private Button checkcodeBtn;
	Register register;
	MyCodeHandler handler;
	ProgressDialog pDialog;
	/**
	 * False after a send request and true after a check request; the handler reads it to decide
	 * what a reply with what 1 means.
	 */
	boolean is = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//界面标题改为注册
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		setContentView(R.layout.layout_mobile_register);		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Button leftButton = (Button) findViewById(R.id.left_button);
		Button rightButton = (Button) findViewById(R.id.right_button);
		TextView titleText= (TextView) findViewById(R.id.title_text);
		leftButton.setText("返回");
		rightButton.setText("验证");
		// Hidden, so checking the code goes only through checkcodeBtn in the layout.
		rightButton.setVisibility(View.INVISIBLE);
		titleText.setText("手机注册");
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CheckcodeActivity.this, login.class);
				startActivity(i);
				CheckcodeActivity.this.finish();
				CheckcodeActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
			}
		});
		init();
	}
	
	/**
	 * 初始化页面
	 */
	private void init(){
		phonenumEditText = (EditText)findViewById(R.id.register_phonenumEditText);
		codeEditText = (EditText)findViewById(R.id.register_codeEditText);
		sendcodeBtn = (Button)findViewById(R.id.register_sendcodeBtn);
		checkcodeBtn = (Button)findViewById(R.id.btn_check);
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("发送中");
		pDialog.setMessage("正在发送，请稍候");
		sendcodeBtn.setOnClickListener(this);
		checkcodeBtn.setOnClickListener(this);
		handler = new MyCodeHandler();
		// Register gets the handler so it can reply through MyCodeHandler, whose messages run on
		// the main thread where it was created in onCreate.
		register = new Register(this, handler);
	}
	
	/**
	 * 响应方法
	 */
	@Override
	public void onClick(View v) {
		if(v == sendcodeBtn) {
			// The number is trimmed only for this empty check; getCheckCode sends the untrimmed
			// text.
			if(phonenumEditText.getText().toString().trim().equals("")) {
				Dialog.createNewDialog(this, "请输入手机号码");
			} else {
				getCheckCode();
			}
		} else {
			// Any click that is not on sendcodeBtn lands here, and checkcodeBtn is the only other
			// view given this listener. The code is not trimmed, so a field of spaces counts as
			// input.
			if(codeEditText.getText().toString().equals(""))
				Dialog.createNewDialog(this, "请输入验证码");
			else
				sendCheckCode();
		}
	}
	
	/**
	 * 获取注册验证码的方法
	 */
	public void getCheckCode(){
		is = false;
		register.sendCode(phonenumEditText.getText().toString(), true);
		tag = "one";
	}

	/**
	 * 验证验证码
	 */
	public void sendCheckCode(){
		is = true;
		register.checkCode(phonenumEditText.getText().toString(), codeEditText.getText().toString(), true);
		tag = "two";
	}

	/**
	 * 接收message
	 *
	 */
	@SuppressLint("HandlerLeak") 
	class MyCodeHandler extends Handler {
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what) {
			// Only what 1 is acted on; any other value is ignored.
			case 1:
				if(!is){
					Dialog.createNewDialog(CheckcodeActivity.this, "请在下面输入验证码");
				}else{
					Intent i = new Intent(CheckcodeActivity.this, RegisterActivity.class);
					startActivity(i);
					// startActivity only queues the launch, so the trimmed number is stored before
					// RegisterActivity is created.
					Infor.setTel_num(phonenumEditText.getText().toString().trim());
					CheckcodeActivity.this.finish();
				}
				break;
				default:
					break;
			}
		}
	}
}
