/*
 * Lets the user type or paste a web address and returns it to the calling activity as a result.
 * toFinish and toPaste are click handlers called from the layout. toPaste fills the field from the
 * clipboard, and toFinish either returns the trimmed text and finishes or keeps the screen open
 * with a prompt.
 */
package com.brilazo.mobi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brilazo.collection.Note;
import com.brilazo.mobi.R;

import java.lang.reflect.Field;

public class ShareWebActivity extends BaseActivity {
	public static final String ACTION_SHARE_URL = "webString";
	Note note;
	Handler handler;
	String webString;
	private EditText et_share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_share_website);
		et_share = (EditText) findViewById(R.id.et_share);
	}

	/**
	 * Layout click handler. Non-blank input is returned trimmed under ACTION_SHARE_URL with result
	 * code RESULT_OK.
	 */
	public void toFinish(View view) {

		if (!et_share.getText().toString().trim().equals("")) {
			Intent intent = new Intent(ShareWebActivity.this,
					SendMoveMessage.class);
			Bundle bundle = new Bundle();
			bundle.putString(ACTION_SHARE_URL, et_share.getText().toString()
					.trim());
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			try {
				// For blank input, this sets the superclass's declared field named mShowing to
				// false through reflection. Any exception is swallowed, so the toast below still
				// shows.
				Field field = getClass().getSuperclass().getDeclaredField(
						"mShowing");
				field.setAccessible(true);

				field.set(this, false);
			} catch (Exception e) {
			}
			Toast.makeText(this, "请输入网址", Toast.LENGTH_SHORT).show();
		}
	}

	public void toPaste(View view) {

		// A missing clipboard service and empty clipboard text both show the same dialog;
		// otherwise the clipboard text replaces the field's contents.
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (clip == null) {
			Dialog.createNewDialog(this, "粘贴板为空");
			return;
		}
		CharSequence text = clip.getText();
		if (text == null || text.toString().equals("")) {
			Dialog.createNewDialog(this, "粘贴板为空");
		} else {
			et_share.setText(text);
		}

	}
}
