/*
 * Shows a confirmation screen with the current device time after a successful punch, then sends
 * the user onward. The title bar's left button and the hardware back key both finish this screen,
 * start MainActivity and click MainActivity's static leftButton. The right button opens
 * ScanHistoryActivity and finishes this screen.
 */
package com.brilazo.mobi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brilazo.mobi.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScanSuccessActivity extends BaseActivity {

	TextView scansuccessTime;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView and its layout set afterwards,
		// so the title buttons looked up below exist only after these three calls.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_punch_success);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		scansuccessTime = (TextView) findViewById(R.id.scansucesstime);

		Date date = new Date();
		// Two spaces separate the date and the time, and the time is formatted in the device's
		// default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
		scansuccessTime.setText(dateFormat.format(date));

		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		right_Button.setText("历史");
		left_Button.setText("返回");
		title_Text.setText("打卡成功");
		left_Button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScanSuccessActivity.this.finish();
				startActivity(new Intent(ScanSuccessActivity.this,
						MainActivity.class));
				MainActivity.leftButton.performClick();
			}
		});
		right_Button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(ScanSuccessActivity.this, ScanHistoryActivity.class);
				startActivity(i);
				ScanSuccessActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			startActivity(new Intent(ScanSuccessActivity.this,
					MainActivity.class));
			MainActivity.leftButton.performClick();
		}
		// After the back-key branch, the event still reaches the superclass handler.
		return super.onKeyDown(keyCode, event);
	}

}
