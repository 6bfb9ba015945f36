/*
 * Shows a discount offer read from the JSON in the "success" extra and lets the user confirm it
 * with a sliding button. onCreate parses the extra, fills the texts and builds a Scan helper
 * around a handler. A completed slide in onTouchEvent calls scan.confirm. The handler opens
 * ScanSuccessActivity on message 1, or ScanFalseActivity with the error text on message 2, and
 * finishes this screen either way. The back button and the back key both leave for
 * CaptureActivity.
 */
package com.brilazo.mobi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.Zxing.Demo.CaptureActivity;
import com.brilazo.collection.Scan;
import com.brilazo.mobi.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanConfirmActivity extends BaseActivity {
	TextView scanTextView0, scanTextView1, scanTextView2, scanTime;
	String busyString, sign_busy_id, remarks, successString, discount_text;
	JSONObject object;
	StringBuffer sb = null;
	SlidingButton mSlidingButton;
	Scan scan;
	Handler handler;
	/**
	 * Starts false and becomes true after the login screen has been opened once from onResume.
	 */
	private boolean isFirst;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		successString = intent.getStringExtra("success");
		// Keys are read in order. A JSONException at any step leaves that field and every later
		// one null.
		try {
			object = new JSONObject(successString);
			busyString = object.getString("busy_user_name");
			sign_busy_id = object.getString("sign_busy_id");
			discount_text = object.getString("discount_text");
			sb = Infor.getRegularInfo(discount_text);
			remarks = object.getString("remarks");
		} catch (JSONException e) {
		}
		// The custom title feature must be requested before setContentView and filled in after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.scanconfirm);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Button left_Button=(Button)findViewById(R.id.left_button);
		TextView title_Text=(TextView) findViewById(R.id.title_text);
		Button right_Button=(Button)findViewById(R.id.right_button);
		right_Button.setText("历史");
		left_Button.setText("返回");
		title_Text.setText("优惠信息");
		scanTextView0 = (TextView) findViewById(R.id.scanconfirmtext0);
		scanTextView1 = (TextView) findViewById(R.id.scanconfirmtext1);
		scanTextView2 = (TextView) findViewById(R.id.scanconfirmtext2);
		scanTime = (TextView) findViewById(R.id.scanconfirmtext3);
		Date date = new Date();
		// Shows the device's current time when the screen is created, as year/month/day followed
		// by hours and minutes.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
		scanTime.setText(format.format(date));
		mSlidingButton = (SlidingButton) findViewById(R.id.slidingbutton);
		scanTextView0.setText(busyString);
		scanTextView1.setText(sb);
		// Remarks are shown only when present and not the literal text "null".
		if (remarks != null && !remarks.equals("null")) {
			scanTextView2.setVisibility(View.VISIBLE);
			scanTextView2.setText("备注:" + remarks);
		} else {
			scanTextView2.setVisibility(View.GONE);			
		}
		left_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				intent.setClass(ScanConfirmActivity.this, CaptureActivity.class);
				startActivity(intent);
			}
		});
		right_Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ScanConfirmActivity.this,
						ScanHistoryActivity.class);
				startActivity(intent);
			}
		});
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					Intent i = new Intent();
					i.setClass(ScanConfirmActivity.this,
							ScanSuccessActivity.class);
					startActivity(i);
					finish();
					break;
				case 2:
					Intent intent = new Intent();
					intent.setClass(ScanConfirmActivity.this,
							ScanFalseActivity.class);
					intent.putExtra("error", (String) msg.obj);
					startActivity(intent);
					finish();
					break;
				default:

					break;
				}
			}

		};
		// Scan is given the handler above, whose cases 1 and 2 move on to the success or failure
		// screen.
		scan = new Scan(ScanConfirmActivity.this, handler);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Confirms with sign_busy_id, "2" and true whenever mSlidingButton.handleActivityEvent
		// returns true for this touch. The event is still passed to super.
		if (mSlidingButton.handleActivityEvent(event)) {
			scan.confirm(sign_busy_id, "2", true);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes this screen and reopens CaptureActivity. The key event still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Intent intent = new Intent();
			intent.setClass(ScanConfirmActivity.this, CaptureActivity.class);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onResume() {
		super.onResume();
		// With an empty cookie the slider is disabled. The first resume opens the login screen. If
		// the cookie is still empty on a later resume, the screen closes and returns to
		// CaptureActivity.
		if (Infor.getCookie().equals("")) {
			mSlidingButton.setEnabled(false);
			if(isFirst){
				finish();
				startActivity(new Intent(ScanConfirmActivity.this,CaptureActivity.class));
			}else{
				showLoginActivity();
				isFirst=true;
			}
		}else{
			mSlidingButton.setEnabled(true);
		}
	}
}
