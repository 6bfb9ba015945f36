/*
 * Shows the error text passed in the "error" extra under a custom title bar. The back button and
 * back key close it and reopen CaptureActivity, and the history button opens ScanHistoryActivity
 * and finishes this screen.
 */
package com.brilazo.mobi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brilazo.Zxing.Demo.CaptureActivity;
import com.brilazo.mobi.R;

public class ScanFalseActivity extends BaseActivity{
	TextView scanerrorText;
	String errorString;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		errorString=intent.getStringExtra("error");
		// The custom title feature must be requested before setContentView and filled in after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_punch_fail);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Button left_Button=(Button)findViewById(R.id.left_button);
		TextView title_Text=(TextView) findViewById(R.id.title_text);
		Button right_Button=(Button)findViewById(R.id.right_button);
		right_Button.setText("历史");
		left_Button.setText("返回");
		title_Text.setText("打卡失败");
		scanerrorText=(TextView)findViewById(R.id.scanerrorText);
		scanerrorText.setText(errorString);
		left_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				intent.setClass(ScanFalseActivity.this, CaptureActivity.class);
				startActivity(intent);
			}
		});
		right_Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes after starting the history screen, so going back from history does not
				// return here.
				Intent i = new Intent();
				i.setClass(ScanFalseActivity.this, ScanHistoryActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes and reopens CaptureActivity. The key event still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Intent intent = new Intent();
			intent.setClass(ScanFalseActivity.this, CaptureActivity.class);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
}
