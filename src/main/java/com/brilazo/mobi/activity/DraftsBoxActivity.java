/*
 * Shows the saved drafts from DraftDao in a list and lets the user switch into a checkbox mode to
 * delete several at once. The right button either enters that mode or, when the checkboxes are
 * showing, starts a background thread that deletes each checked draft row and its picture or voice
 * file, then posts DELETE_DRAFTS to the handler. The handler runs on the main thread, dismisses
 * the progress dialog, reloads the drafts and leaves checkbox mode. Tapping a draft opens
 * ReleaseNoteActivity with that draft, and onResume reloads the list whenever the screen returns.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.adapters.DraftAdapter;
import com.brilazo.db.dao.DraftDao;
import com.brilazo.mobi.R;

import java.io.File;

public class DraftsBoxActivity extends BaseActivity {

	private ProgressDialog progressDialog;
	/**
	 * Serves both as the task label passed to timeConsumingTask and as the what code of the
	 * completion message.
	 */
	public static final int DELETE_DRAFTS = 0;
	private DraftAdapter draftAdapter;
	private ListView listView;
	Handler handler;
	private Button leftButton, rightButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initHandler and initListener come after initView because they use the buttons, adapter
		// and dialog that initView creates.
		initView();
		initHandler();
		initListener();
	}

	private void initView() {

		// The custom title feature has to be requested before setContentView, and setFeatureInt
		// called after it, for the title layout to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.drafts_box_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		leftButton = (Button) findViewById(R.id.left_button);
		rightButton = (Button) findViewById(R.id.right_button);
		TextView titleText = ((TextView) findViewById(R.id.title_text));

		leftButton.setText("返回");
		rightButton.setText("编辑");
		titleText.setText("草稿箱");

		draftAdapter = new DraftAdapter(DraftsBoxActivity.this,
				com.brilazo.db.dao.DraftDao.queryAllDraft());
		listView = (ListView) findViewById(R.id.drafts_list);
		// A transparent cache color hint lets the list background show through while scrolling.
		listView.setCacheColorHint(0);
		listView.setAdapter(draftAdapter);

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("删除草稿");
		progressDialog.setMessage("请稍候");

	}

	private void initListener() {

		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// In checkbox mode the left button only cancels the selection; in normal mode it
				// closes the screen.
				if (draftAdapter.isCheckedBoxVisible()) {

					setDraftCheckBoxVisible(false);

				} else {

					finish();
				}
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (draftAdapter.isCheckedBoxVisible()) {

					// 进行删除操作
					timeConsumingTask(DELETE_DRAFTS);
				} else {

					setDraftCheckBoxVisible(true);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent i = new Intent(DraftsBoxActivity.this,
						ReleaseNoteActivity.class);
				// The click position indexes the adapter's drafts list directly, so it relies on
				// the list showing drafts in that list's order.
				i.putExtra("draft", draftAdapter.drafts.get(position));
				startActivityForResult(i, 1);
			}
		});
	}

	private void initHandler() {

		handler = new Handler() {
			public void handleMessage(Message msg) {

				progressDialog.dismiss();

				switch (msg.what) {

				case DELETE_DRAFTS:

					// The fresh query replaces the list, and setDraftCheckBoxVisible then calls
					// notifyDataSetChanged so the list redraws.
					draftAdapter.drafts.clear();
					draftAdapter.drafts = com.brilazo.db.dao.DraftDao
							.queryAllDraft();
					setDraftCheckBoxVisible(false);
					break;

				default:
					break;

				}
			}
		};
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("devlog", "back");
			// The Back key reuses the left button's logic, so it leaves checkbox mode first and
			// finishes only from normal mode; returning true consumes the key.
			leftButton.performClick();
			flag = true;
		} else {
			flag = super.onKeyUp(keyCode, event);
		}
		return flag;
	}

	/**
	 * Showing the checkboxes relabels the buttons to Delete and Cancel; hiding them restores Edit
	 * and Back.
	 */
	private void setDraftCheckBoxVisible(boolean visibility) {
		draftAdapter.setCheckedBoxVisible(visibility);
		draftAdapter.notifyDataSetChanged();
		if (visibility) {
			rightButton.setText("删除");
			leftButton.setText("取消");
		} else {
			rightButton.setText("编辑");
			leftButton.setText("返回");
		}
	}

	@Override
	public void onResume() {

		// Reloads on every resume so that drafts changed in ReleaseNoteActivity appear, and resets
		// the screen to normal mode.
		draftAdapter.drafts.clear();
		draftAdapter.drafts = com.brilazo.db.dao.DraftDao.queryAllDraft();
		setDraftCheckBoxVisible(false);
		super.onResume();
	}

	private void timeConsumingTask(final int label) {

		// The handler dismisses this dialog whenever it receives any message.
		progressDialog.show();

		new Thread() {

			@Override
			public void run() {

				switch (label) {

				case DELETE_DRAFTS: // 清除草稿

					// Checked-array index i is taken to refer to drafts index i, so the adapter's
					// list has to stay unchanged while this loop runs.
					for (int i = 0; i < draftAdapter.getCheckedArray().length; i++) {

						if (draftAdapter.getCheckedArray()[i]) {

							com.brilazo.db.dao.DraftDao.delete(draftAdapter.drafts.get(i).getId());

							// 1: picture attachment, 3: voice attachment
							if (draftAdapter.drafts.get(i).getAttachmentType() == 1) {

								// Only the file that matches the draft's attachment type is
								// removed; for any other type, no file is deleted here.
								File file = new File(draftAdapter.drafts.get(i).getPictureUrl());

								if (file.exists()) {
									file.delete();
								}

							} else if (draftAdapter.drafts.get(i).getAttachmentType() == 3) {

								File file = new File(draftAdapter.drafts.get(i).getVoiceUrl());

								if (file.exists()) {

									file.delete();
								}
							}
						}
					}

					// Hands the refresh back to the UI thread through the handler.
					handler.sendEmptyMessage(DELETE_DRAFTS);
					break;

				default:
					break;
				}
			}
		}.start();
	}

}
