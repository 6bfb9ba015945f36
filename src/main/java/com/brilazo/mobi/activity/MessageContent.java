/*
 * Shows one conversation thread with a pull-to-refresh list and a 140-character input box, for the
 * conversation picked by the "position" extra in MessageActivity2.list. Requests go out through a
 * Message helper, which answers on the handler built in onCreate. In that handler, what 0 fills
 * the list and what 1 clears the input after a send and reloads. The clear flag is set by
 * getMsgDialog (true) or getMoreMessage (false) before each request, and it decides whether the
 * handler replaces or appends rows. The handler must exist before the helper is built, and the
 * helper before the first getMsgDialog call.
 */
package com.brilazo.mobi.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.Information.MsgContentAdapter;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.View.PullToRefreshView.OnFooterRefreshListener;
import com.brilazo.View.PullToRefreshView.OnHeaderRefreshListener;
import com.brilazo.collection.Message;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageContent extends BaseActivity implements
		OnHeaderRefreshListener, OnFooterRefreshListener {
	ListView listView;
	MsgContentAdapter adapter;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	Map<String, Object> jsonMap;
	Map<String, Object> jsonMap1;

	PullToRefreshView mPullToRefreshView;

	EditText editText;
	Button sendButton;
	TextView msgEditSize;

	Message message;
	Handler handler;
	int position;
	InputMethodManager mInputMethodManager;
	InputMethodManager inputmethodmanager;
	private boolean clear = true;
	String dialog_user;
	String tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adjust-resize shrinks the list area when the keyboard opens, so the input row stays
		// visible.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Falls back to index 0 when the extra is absent.
		position = getIntent().getIntExtra("position", 0);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.messagecontent2);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		Button leftButton = (Button) findViewById(R.id.left_button);
		TextView textView = (TextView) findViewById(R.id.title_text);
		Button rightButton = (Button) findViewById(R.id.right_button);

		leftButton.setText("返回");
		// String concatenation turns a missing user_name into the text "null" rather than
		// throwing.
		dialog_user = "" + ((Map) MessageActivity2.list.get(position).get("dialog_user"))
				.get("user_name");
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		textView.setText(dialog_user);
		rightButton.setVisibility(View.GONE);

		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.firstrefreshview);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		listView = (ListView) findViewById(R.id.messagecontentlist);

		// The adapter is only attached to the list in handler case 0, once non-empty data arrives.
		adapter = new MsgContentAdapter(this, list);

		editText = (EditText) findViewById(R.id.msgEditText);
		sendButton = (Button) findViewById(R.id.msgButton);
		msgEditSize = (TextView) findViewById(R.id.msgEditSize);

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Raw length drives the counter; the trimmed length at the next step detects
				// whitespace-only input.
				int textlengths = editText.getText().toString().length();
				int textlengthss = editText.getText().toString().trim()
						.length();
				int maxlengths = 140;
				// Multi-line text shows a counter, e.g. 150 characters gives "150/140" in red with
				// send greyed out and unclickable.
				if (editText.getLineCount() > 1) {
					msgEditSize.setVisibility(View.VISIBLE);
					msgEditSize.setText(new StringBuilder(String
							.valueOf(textlengths)).append("/140").toString());
					if (textlengths > maxlengths) {
						sendButton
								.setBackgroundResource(R.drawable.notclickablea);
						sendButton.setClickable(false);
						sendButton.setTextColor(Color.GRAY);
						msgEditSize.setTextColor(Color.RED);
					} else {
						msgEditSize.setTextColor(Color.WHITE);
						sendButton.setTextColor(Color.WHITE);
						sendButton.setClickable(true);
						sendButton
								.setBackgroundResource(R.drawable.verify_selector);
					}
				} else {
					// On a single line only blank input, e.g. "   ", disables send; the 140 limit
					// is enforced on click instead.
					if (textlengthss == 0) {
						msgEditSize.setVisibility(View.GONE);
						sendButton.setClickable(false);
						sendButton
								.setBackgroundResource(R.drawable.notclickablea);
						sendButton.setTextColor(Color.GRAY);
					} else {
						msgEditSize.setVisibility(View.GONE);
						sendButton.setClickable(true);
						msgEditSize.setTextColor(Color.WHITE);
						sendButton.setTextColor(Color.WHITE);
						sendButton
								.setBackgroundResource(R.drawable.verify_selector);
					}

				}
			}
		});
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// With clear false (set by getMoreMessage), new rows are appended to the
					// existing list.
					if (clear) {
						list.clear();
					}
					jsonMap = (Map<String, Object>) msg.obj;
					// An empty "data" array leaves the list as it is, but the refresh indicators
					// still close.
					if (!jsonMap.get("data").toString().equals("[]")) {
						JSONParser.getDataList(jsonMap, list);
						listView.setAdapter(adapter);
						// Scrolls to the last row, the newest part of the thread.
						listView.setSelection(adapter.getCount() - 1);
					}
					onLoad();
					break;
				case 1:
					// Case 1 follows a send: hide the keyboard, empty the box, then reload the
					// thread from the start.
					mInputMethodManager.hideSoftInputFromWindow(
							editText.getWindowToken(), 0);
					editText.setText("");
					getMsgDialog(true);
					break;
				default:
					break;
				}
			};
		};
		message = new Message(MessageContent.this, handler);
		getMsgDialog(true);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty check uses untrimmed text, so blank input is stopped by the disabled
				// button rather than here.
				if (editText.getText().toString().equals("")) {
					Dialog.createNewDialog(MessageContent.this, "请输入评论的内容");
				} else if (editText.getText().toString().length() > 140) {
					Dialog.createNewDialog(MessageContent.this, "评论内容不能超过140字");
				} else {
					// Sends from the signed-in user to the conversation partner named in the
					// title.
					message.sendMsg(Infor.getUserName(), dialog_user, editText
							.getText().toString(), true);
				}
			}
		});
	}

	/**
	 * Reloads the first page with the selected conversation's user_id and dialog_user_id, so the
	 * handler replaces the list.
	 */
	public void getMsgDialog(boolean flag) {
		tag = "one";
		clear = true;
		message.getMsgDialog(
				"" + MessageActivity2.list.get(position).get("user_id"),
				""
						+ MessageActivity2.list.get(position).get(
								"dialog_user_id"), null, null, flag);
		// Closes the indicators as soon as the request is issued; handler case 0 closes them again
		// on reply.
		onLoad();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Pulling up waits 1000 ms, then reloads the first page.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				getMsgDialog(false);
			}
		}, 1000);
	}

	public void getMoreMessage(boolean flag) {
		tag = "two";
		// Uses the last row's message_id as the cursor, e.g. the id of row 19 in a 20-row list.
		// With no rows there is no cursor, so the refresh just ends.
		if (list.size() != 0) {
			clear = false;
			message.getMsgDialog(
					""
							+ MessageActivity2.list.get(position).get(
									"user_id"),
					""
							+ MessageActivity2.list.get(position).get(
									"dialog_user_id"),
					"" + list.get(list.size() - 1).get("message_id"),
					null,
					flag);
		} else {
			onLoad();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Pulling down waits 1000 ms, then asks for more entries past the current last row.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				getMoreMessage(false);
			}
		}, 1000);
	}

	/**
	 * Ends both header and footer animations, whichever one is running.
	 */
	private void onLoad() {
		mPullToRefreshView.onHeaderRefreshComplete();
		mPullToRefreshView.onFooterRefreshComplete();
	}
}
