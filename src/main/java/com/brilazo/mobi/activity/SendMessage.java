/*
 * Composes a private message to one recipient and sends it through a Message helper built with
 * this activity's Handler. When the "fromuser" extra is present it fills the recipient field and
 * focus moves to the message body. A TextWatcher on the body keeps a 140-character counter and
 * switches the send button's look and clickability. The send click checks for a recipient and a
 * non-blank body, then calls sendMsg with the logged-in user name from Infor.
 */
package com.brilazo.mobi.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.collection.Message;
import com.brilazo.mobi.R;

public class SendMessage extends BaseActivity {

	EditText userEditText;
	EditText messageEditText;
	TextView currentNoteContentTextLength;
	Message message;
	Handler handler;
	Button rightButton;
	String touser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		touser = getIntent().getStringExtra("fromuser");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_personal_letters);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		Button leftButton = (Button) findViewById(R.id.left_button);
		rightButton = (Button) findViewById(R.id.right_button);
		TextView titleText = (TextView) findViewById(R.id.title_text);
		leftButton.setText("返回");
		rightButton.setText("发送");
		// At first only the look is grey; clickability is first set by the TextWatcher once the
		// body changes.
		rightButton.setTextColor(Color.GRAY);
		rightButton.setBackgroundResource(R.drawable.notclickable);
		titleText.setText("发送消息");

		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The handler reads userEditText and messageEditText, which are assigned further
				// down in onCreate; clicks only arrive after onCreate returns, so both are set by
				// then.
				if (userEditText.getText().toString().trim().equals("")) {
					Dialog.createNewDialog(SendMessage.this, "请输入收件人名称");
				} else if (messageEditText.getText().toString().trim()
						.equals("")) {

				} else {
					// A blank body is ignored without any prompt, and the body is sent untrimmed
					// while the recipient is trimmed.
					message.sendMsg(Infor.getUserName(), userEditText.getText()
							.toString().trim(), messageEditText.getText()
							.toString(), true);
				}
			}
		});
		userEditText = (EditText) findViewById(R.id.contect_edit);
		messageEditText = (EditText) findViewById(R.id.message_edit);
		currentNoteContentTextLength = (TextView) findViewById(R.id.current_note_content_text_length);

		messageEditText.addTextChangedListener(new TextWatcher() {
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
				// The counter uses the untrimmed length, and the blank check uses the trimmed
				// length. For example, 150 characters give lens 10 and "已经超出10个字", and 100
				// characters give len 40 and "还可以输入40个字".
				int textLength = messageEditText.getText().toString().length();
				int textLengths = messageEditText.getText().toString().trim()
						.length();
				int len = 140 - textLength;
				int lens = textLength - 140;
				if (textLength > 140) {
					currentNoteContentTextLength.setText("已经超出" + lens + "个字");
					currentNoteContentTextLength.setTextColor(Color.RED);
					rightButton.setBackgroundResource(R.drawable.notclickablea);
					rightButton.setTextColor(Color.GRAY);
					rightButton.setClickable(false);
				} else if (textLengths == 0) {
					rightButton.setBackgroundResource(R.drawable.notclickablea);
					rightButton.setTextColor(Color.GRAY);
					rightButton.setClickable(false);
					currentNoteContentTextLength.setTextColor(Color.GRAY);
					currentNoteContentTextLength.setText("还可以输入140个字");
				} else {
					rightButton.setClickable(true);
					currentNoteContentTextLength.setText("还可以输入" + len + "个字");
					currentNoteContentTextLength.setTextColor(Color.GRAY);
					rightButton.setBackgroundResource(R.drawable.verify_selector);
					rightButton.setTextColor(Color.WHITE);
				}
			}
		});
		if (touser == null) {
			userEditText.setText("");
		} else {
			userEditText.setText(touser);
			messageEditText.requestFocus();
		}
		// A message with what 1 closes this activity, and other values are ignored; this handler
		// is passed to the Message helper below.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					SendMessage.this.finish();
					break;
				}
			};
		};
		// The helper is created last in onCreate, so a send click can only reach it after setup is
		// complete.
		message = new Message(this, handler);
	}

}
