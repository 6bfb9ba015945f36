/*
 * Shows one notice from MessageActivity2.list, chosen by the "position" extra (default 0), and
 * lets the user answer it. The entry's "who" map gives the sender's name, avatar and user_sex_id,
 * "which" gives the event title, and "addtime" gives the time. Its "button" map links each button
 * label to a request URL. A button press records its choice in agree and runs SystemMessageTask,
 * which GETs that URL, parses the JSON reply into the shared jsonMap field and reports the outcome
 * with a toast or an update dialog.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.Information.DateFormat;
import com.brilazo.Information.Infor;
import com.brilazo.collection.BaseAPI;
import com.brilazo.collection.Image;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SystemMsgContent extends BaseActivity {
	Map<String, Object> jsonMap;
	BaseAPI baseAPI;
	Button button_1, button_2;
	int position;
	Map<String, Object> map;
	ImageView imageView;
	Image image;
	TextView userTextView;
	String urlString;
	SpannableStringBuilder name;
	TextView time;
	TextView travel;
	TextView yourEvent;
	List<String> buttonList = new ArrayList<String>();
	SpannableStringBuilder sb;
	boolean agree = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getIntent().getIntExtra("position", 0);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.systemcontent1);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);

		title_Text.setText("通知详情");
		// Both title buttons are hidden, so this screen has no title-bar navigation.
		left_Button.setVisibility(View.GONE);
		right_Button.setVisibility(View.GONE);

		left_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Any failure here leaves buttonList empty. button_1 takes the first key in keySet
		// iteration order and button_2 the second; a button without a key is hidden.
		try {
			map = (Map<String, Object>) MessageActivity2.list.get(position)
					.get("button");
			Set<String> set = map.keySet();
			for (Iterator<String> it = set.iterator(); it.hasNext();) {
				buttonList.add(it.next());
			}
		} catch (Exception ex) {

		}

		jsonMap = new HashMap<String, Object>();
		imageView = (ImageView) findViewById(R.id.systemPic);
		userTextView = (TextView) findViewById(R.id.systemUserTextView);
		time = (TextView) findViewById(R.id.systemTime);
		travel = (TextView) findViewById(R.id.systemTravle);
		yourEvent = (TextView) findViewById(R.id.systemYourEvent);
		button_1 = (Button) findViewById(R.id.button_1);
		button_2 = (Button) findViewById(R.id.button_2);

		if (buttonList.size() > 0) {
			button_1.setText(buttonList.get(0));
		} else {
			button_1.setVisibility(View.GONE);
		}
		if (buttonList.size() > 1) {
			button_2.setText(buttonList.get(1));
		} else {
			button_2.setVisibility(View.GONE);
		}

		baseAPI = new BaseAPI(this);

		image = new Image(this);
		// user_sex_id is stored in a static field of AsyncImageLoader before the avatar load
		// starts. Concatenating with "" turns a missing value into "null".
		AsyncImageLoader.user_sex_id = ((Map<String, Object>) MessageActivity2.list
				.get(position).get("who")).get("user_sex_id")
				+ "";
		new CallbackImpl(imageView, false);
		// The avatar URL is Infor.PIC_URL followed by the sender's avatar_s, and female_50 is
		// shown as the default image.
		AppContext.mImageWorker.defaultImage(R.drawable.female_50).loadImage(
				Infor.PIC_URL
						+ ((Map<String, Object>) MessageActivity2.list.get(position)
								.get("who")).get("avatar_s"), imageView,
				ImageView.ScaleType.FIT_XY);
		// A notice_model_id of "1" shows the sign-up text with approve-or-ignore, and any other
		// value shows the invitation text with join-or-ignore. The "notice_model_id" key must be
		// present for this equals call to work.
		if (MessageActivity2.list.get(position).get("notice_model_id").equals("1")) {
			sb = Infor.getUserTextView("报名参加您发起的活动", "《"
					+ ((Map<String, Object>) MessageActivity2.list.get(position)
							.get("which")).get("title") + "》");
			yourEvent.setText("您可以批准或忽略");
		} else {
			sb = Infor.getUserTextView(" 邀请您参加活动", "《"
					+ ((Map<String, Object>) MessageActivity2.list.get(position)
							.get("which")).get("title") + "》");
			yourEvent.setText("您可以加入或忽略");
		}
		name = Infor.getUserTextView(((Map<String, Object>) MessageActivity2.list
				.get(position).get("who")).get("user_name") + "", null, null);
		userTextView.setText(name);
		// addtime is turned into a String before DateFormat.getStrTime formats it.
		time.setText(DateFormat.getStrTime(MessageActivity2.list.get(position)
				.get("addtime")
				+ ""));
		travel.setText(sb);

		button_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// agree chooses the map entry the task uses: true takes the URL under button_1's
				// label, and false takes the URL under button_2's label.
				agree = true;
				new SystemMessageTask().execute();
			}
		});
		button_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				agree = false;
				new SystemMessageTask().execute();
			}
		});
	}

	/**
	 * The background step returns one of four fixed strings, and onPostExecute branches on that
	 * string. The raw response stays in the result field for the update dialog.
	 */
	public class SystemMessageTask extends AsyncTask {
		ProgressDialog pDialog = null;
		String urlString = "";
		String result = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(SystemMsgContent.this);
			pDialog.setTitle("加载中");
			pDialog.setMessage("正在加载，请稍候");
			pDialog.show();
			// Because the dialog can't be cancelled, it stays up until onPostExecute dismisses it.
			pDialog.setCancelable(false);
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			if (agree) {
				// urlString here is the task's own field, which hides the activity's field of the
				// same name.
				urlString = (String) map.get(buttonList.get(0));
			} else {
				urlString = (String) map.get(buttonList.get(1));
			}
			result = baseAPI.HTTPGet(urlString);
			jsonMap = JSONParser.JSONStringParser(result);

			// The order of checks matters. A null parse result counts as a connection failure, and
			// a reply that holds both "content" and "error" is reported as needUpdate.
			if (jsonMap == null) {
				return "internet error";
			} else if (jsonMap.containsKey("content")) {
				return "needUpdate";
			} else if (jsonMap.containsKey("error"))
				return "error";
			else
				return "success";
		}

		@Override
		protected void onPostExecute(Object result) {
			pDialog.dismiss();
			if (result.equals("internet error")) {
				Toast.makeText(SystemMsgContent.this, "连接错误", Toast.LENGTH_SHORT)
						.show();
			} else if (result.equals("needUpdate")) {
				// this.result is the raw response string, not the outcome string passed into this
				// method.
				AppContext.myApplication.showUpdateDialog(this.result);
			} else if (result.equals("error")) {
				// error_text is read from jsonMap, which doInBackground set before it returned.
				Toast.makeText(SystemMsgContent.this,
						(String) jsonMap.get("error_text"), Toast.LENGTH_SHORT)
						.show();
			} else if (result.equals("success")) {
				Toast.makeText(SystemMsgContent.this, "操作成功", Toast.LENGTH_SHORT)
						.show();
			}

		}

	}

}
