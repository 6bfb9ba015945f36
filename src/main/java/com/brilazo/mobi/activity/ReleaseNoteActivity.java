/*
 * Lets the user write a short note of up to 140 characters, attach at most one picture, location,
 * voice recording or web link, and publish it. Each picker result sets attachmentType (0 none, 1
 * picture, 2 location, 3 voice, 4 link) and locks the other attachment buttons. On publish,
 * release maps that type to an upload code and timeConsumingWork uploads on a background thread
 * after the activity has finished. A failed upload, or a back press the user confirms, stores the
 * note through DraftDao. A draft passed in the "draft" extra is reopened, updated in place and
 * deleted once sent.
 */
package com.brilazo.mobi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.brilazo.Information.ApplicationData;
import com.brilazo.Information.DataInterface;
import com.brilazo.beans.Draft;
import com.brilazo.collection.StringUtils;
import com.brilazo.common.image.ImageTools;
import com.brilazo.db.dao.DraftDao;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.mobi.broadcastReceiver.MyBroadcastReceiver.MyBroadcastReceiverData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ReleaseNoteActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Upload codes passed as strings from release to timeConsumingWork; they differ from the
	 * attachmentType values 0 to 4 they stand for.
	 */
	private static final int UPLOAD_URL_NOTE = 8;
	private static final int UPLOAD_LOCATION_NOTE = 7;
	private static final int UPLOAD_PICTURE_NOTE = 6;
	private static final int UPLOAD_VOICE_NOTE = 5;
	private static final int UPLOAD_NOTE_WITH_NOT_ATTACHMENT = 0;

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	private static final int SELECT_ACTIVITY_ACTIVITY_REQUEST_CODE = 100;
	private static final int SELECT_PICTURE_FROM_CAMERA_REQUEST_CODE = 200;
	private static final int GET_VOICE_ACTIVITY_REQUEST_CODE = 300;
	private static final int GET_URL_ACTIVITY_REQUEST_CODE = 400;
	private static final int SELECT_PICTURE_FROM_ALBUM_REQUEST_CODE = 500;
	/**
	 * Public name for the draft action; the extra this activity reads is the literal "draft" in
	 * initData.
	 */
	public static final String ACTION_DRAFT = "draft";

	/**
	 * Empty until a picture is taken or chosen, or a picture draft is reopened; a non-empty value
	 * is reused as the target, so a draft's picture file is overwritten rather than duplicated.
	 */
	private String newPictureFilePath;
	private String tempCameraFilePath;
	private String voicePath;
	private String shareUrl;
	private int activityId;
	private PopupWindow saveToDraftPopu;
	/**
	 * Kept in step with the button passed to disenableAttachmentBtn; release and the draft methods
	 * read it.
	 */
	private int attachmentType;
	/**
	 * Set only by disenableAttachmentBtn; once true, the get* methods no longer clear the radio
	 * group's check.
	 */
	private boolean hasLockAttachmentType;

	private BDLocationListener locationListener;
	protected int maxLength;
	private Draft draft;

	private Button titleLeftBtn, titleRightBtn, saveDraftBtn, cancleBtn,
			cancleSaveDraftBtn;
	private View selectActivityBtn, releaseNoteContent;
	private RadioGroup selectAttachmentType;
	RadioButton getPictureBtn, getLocationBtn, getVoiceBtn, getUrlBtn;
	private TextView title, currentActivityName;
	private TextView currentNoteContentTextLength;
	private EditText noteContentText;
	private double longitude, latitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initViewData();
		initListener();
		initData();
		initHandler();
	}

	private void initViewData() {
		titleLeftBtn.setText("返回");
		titleRightBtn.setText("发布");
		title.setText("动态发布");
	}

	private void initListener() {
		selectActivityBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// activitySelect
				getActivity();
			}
		});

		noteContentText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Example with maxLength 140: 150 characters gives lens 10, shows the overflow in red
			// and disables publishing; 100 characters gives len 40. Text that is only whitespace
			// also disables publishing, though it is within the limit.
			public void afterTextChanged(Editable s) {
				// textLength counts spaces for the limit; textLengths ignores them when testing
				// whether there is any content.
				int textLength = noteContentText.getText().toString().length();
				int textLengths = noteContentText.getText().toString().trim()
						.length();
				int len = maxLength - textLength;
				int lens = textLength - maxLength;
				if (textLength > maxLength) {
					currentNoteContentTextLength
							.setText("已经超出" + lens + "个字");
					currentNoteContentTextLength.setTextColor(Color.RED);
					titleRightBtn.setBackgroundResource(R.drawable.notclickablea);
					titleRightBtn.setTextColor(Color.GRAY);
					titleRightBtn.setClickable(false);
				} else if (textLengths == 0) {
					titleRightBtn.setBackgroundResource(R.drawable.notclickablea);
					titleRightBtn.setTextColor(Color.GRAY);
					titleRightBtn.setClickable(false);
					currentNoteContentTextLength.setTextColor(Color.GRAY);
					currentNoteContentTextLength
							.setText("还可以输入" + maxLength + "个字");
				} else {
					titleRightBtn.setClickable(true);
					currentNoteContentTextLength.setText("还可以输入" + len + "个字");
					currentNoteContentTextLength.setTextColor(Color.GRAY);
					titleRightBtn.setBackgroundResource(R.drawable.verify_selector);
					titleRightBtn.setTextColor(Color.WHITE);
				}
			}
		});

		titleLeftBtn.setOnClickListener(this);
		titleRightBtn.setOnClickListener(this);
		getLocationBtn.setOnClickListener(this);
		getPictureBtn.setOnClickListener(this);
		getUrlBtn.setOnClickListener(this);
		getVoiceBtn.setOnClickListener(this);
		saveDraftBtn.setOnClickListener(this);
		cancleBtn.setOnClickListener(this);
		cancleSaveDraftBtn.setOnClickListener(this);
		locationListener = new BDLocationListener() {

			@Override
			public void onReceivePoi(BDLocation location) {
			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				// Runs when the location service delivers a fix requested by getLocation.
				if (location != null) {

					longitude = location.getLongitude();
					latitude = location.getLatitude();
					// A longitude whose string form equals this literal is treated as a failed
					// fix, so coordinates are reset and the listener is removed.
					if ((longitude + "").trim().equals("4.9E-324")) {
						latitude = 0;
						longitude = 0;
						createNewDialog("定位失败");
						AppContext.myApplication
								.unRegisterLocationListener(this);
					} else if (longitude != 0 && latitude != 0) {
						createNewDialog("定位成功");
						disenableAttachmentBtn(getLocationBtn);
						attachmentType = 2;
						if (noteContentText.getText().toString().trim()
								.length() < 1) {
							noteContentText.setText("我在这里");
						}
						AppContext.myApplication
								.unRegisterLocationListener(this);

					}
				}
			}
		};

	}

	private void initData() {
		// Defaults for a new note; the draft branch below may replace them.
		attachmentType = UPLOAD_NOTE_WITH_NOT_ATTACHMENT;
		maxLength = 140;
		activityId = -1;

		// The camera always writes to this one fixed file; getPictureFromCameraResult copies it to
		// a unique file name.
		tempCameraFilePath = ApplicationData.userApplicationDataInstance
				.getDraftFilePath() + "/cameraTemp.jpg";
		newPictureFilePath = "";

		// A non-null draft switches the screen to edit mode: back() and onClick use update rather
		// than insert, and a successful send deletes it.
		draft = (Draft) getIntent().getSerializableExtra("draft");

		if (draft == null) {
			// A new note starts with the last activity chosen in getActivityResult, which stores
			// it in ApplicationData.
			activityId = ApplicationData.userApplicationDataInstance
					.getActivityId();
			currentActivityName
					.setText(ApplicationData.userApplicationDataInstance
							.getActivityName());
		} else {
			activityId = draft.getActivityId();
			currentActivityName.setText(draft.getActivityName());
			attachmentType = draft.getAttachmentType();
			// Restores the one attachment the draft holds and locks the buttons. Type 0 passes
			// null, which disables all four attachment buttons.
			switch (draft.getAttachmentType()) {
			case 1:
				disenableAttachmentBtn(getPictureBtn);
				newPictureFilePath = draft.getPictureUrl();
				break;
			case 2:
				disenableAttachmentBtn(getLocationBtn);
				longitude = draft.getLocationX();
				latitude = draft.getLocationY();
				break;
			case 3:
				disenableAttachmentBtn(getVoiceBtn);
				voicePath = draft.getVoiceUrl();
				break;
			case 4:
				disenableAttachmentBtn(getUrlBtn);
				shareUrl = draft.getShareUrl();
				break;
			case 0:
				disenableAttachmentBtn(null);
				break;
			default:
				break;
			}

			noteContentText.setText(draft.getContentText());
		}

	}

	private void initView() {

		// Must run before setContentView, or the custom title feature cannot be requested.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.release_note_activity);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		titleLeftBtn = (Button) findViewById(R.id.left_button);
		titleRightBtn = (Button) findViewById(R.id.right_button);
		// Publish starts greyed out; the text watcher enables it once there is content.
		titleRightBtn.setTextColor(Color.GRAY);
		titleRightBtn.setBackgroundResource(R.drawable.notclickable);
		title = (TextView) findViewById(R.id.title_text);
		selectActivityBtn = findViewById(R.id.select_activity_btn);
		currentActivityName = (TextView) findViewById(R.id.activity_name);
		selectAttachmentType = (RadioGroup) findViewById(R.id.get_attachment_radio_group);
		noteContentText = (EditText) findViewById(R.id.note_content_text);
		currentNoteContentTextLength = (TextView) findViewById(R.id.current_note_content_text_length);
		getPictureBtn = (RadioButton) findViewById(R.id.get_picture_btn);
		getLocationBtn = (RadioButton) findViewById(R.id.get_location_btn);
		getVoiceBtn = (RadioButton) findViewById(R.id.get_voice_btn);
		getUrlBtn = (RadioButton) findViewById(R.id.get_url_btn);

		// The save-draft popup is built once here and shown or dismissed by back(); its three
		// buttons are routed to onClick.
		View view = getLayoutInflater()
				.inflate(R.layout.save_draft_popu, null);
		saveToDraftPopu = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		saveDraftBtn = (Button) view.findViewById(R.id.save_draft_btn);
		cancleBtn = (Button) view.findViewById(R.id.cancle_btn);
		cancleSaveDraftBtn = (Button) view
				.findViewById(R.id.cancle_save_draft_btn);
		releaseNoteContent = findViewById(R.id.release_note_content);

	}

	private void initHandler() {

	}

	@Override
	public void onClick(View v) {
		// All title, attachment and popup buttons share this dispatcher.
		switch (v.getId()) {
		case R.id.left_button:
			back();
			break;
		case R.id.right_button:
			release();
			break;
		case R.id.get_picture_btn:
			getPicture();
			break;
		case R.id.get_location_btn:
			getLocation();
			break;
		case R.id.get_voice_btn:
			getVoice();
			break;

		case R.id.get_url_btn:
			getUrl();
			break;

		case R.id.save_draft_btn:

			// Inserts a new draft or updates the reopened one, then closes without publishing.
			if (draft == null) {
				saveToDraft(false);
			} else {
				updateToDraft(false);
			}
			finish();
			break;
		case R.id.cancle_save_draft_btn:
			finish();
			break;
		case R.id.cancle_btn:
			saveToDraftPopu.dismiss();
			break;
		default:
			break;
		}

	}

	private void back() {
		// Text that is only whitespace counts as empty, so the screen closes without offering to
		// save.
		if (noteContentText.getText().toString().trim().length() != 0) {
			// Button labels differ for saving a new draft and for saving changes to a reopened
			// one.
			if (draft == null) {
				saveDraftBtn.setText("保存到草稿箱");
				cancleSaveDraftBtn.setText("不保存");
			} else {
				saveDraftBtn.setText("保存修改");
				cancleSaveDraftBtn.setText("取消修改");
			}
			// Pressing back again while the popup is open only closes the popup.
			if (saveToDraftPopu.isShowing()) {
				saveToDraftPopu.dismiss();
			} else {
				saveToDraftPopu.showAtLocation(releaseNoteContent,
						Gravity.BOTTOM | Gravity.LEFT, 0, 0);
			}
		} else {
			finish();
		}
	}

	private void release() {
		// Maps attachmentType 0 to 4 to the upload codes; any other value does nothing.
		switch (attachmentType) {
		case 0:
			timeConsumingWork(UPLOAD_NOTE_WITH_NOT_ATTACHMENT + "");
			break;
		case 1:
			timeConsumingWork(UPLOAD_PICTURE_NOTE + "");
			break;
		case 2:
			timeConsumingWork(UPLOAD_LOCATION_NOTE + "");
			break;
		case 3:
			timeConsumingWork(UPLOAD_VOICE_NOTE + "");
			break;
		case 4:
			timeConsumingWork(UPLOAD_URL_NOTE + "");
			break;
		default:
			break;
		}
	}

	private void getUrl() {
		Intent i = new Intent();
		i.setClass(this, ShareWebActivity.class);
		startActivityForResult(i, GET_URL_ACTIVITY_REQUEST_CODE);
		// The radio button is left unchecked until a result arrives; disenableAttachmentBtn then
		// checks the chosen one and sets the lock.
		if (!hasLockAttachmentType) {
			selectAttachmentType.clearCheck();
		}
	}

	private void getVoice() {
		Intent i = new Intent();
		i.setClass(this, RecordMp3.class);
		startActivityForResult(i, GET_VOICE_ACTIVITY_REQUEST_CODE);
		if (!hasLockAttachmentType) {
			selectAttachmentType.clearCheck();
		}
	}

	private void getLocation() {
		if (!hasLockAttachmentType) {
			selectAttachmentType.clearCheck();
		}
		// Results arrive asynchronously in locationListener.
		AppContext.myApplication.getLoaction(locationListener);
	}

	private void getPicture() {
		// A light theme wrapper is used for the list items of the two-choice dialog.
		Context dialogContext = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		ArrayAdapter arrayAdapter = new ArrayAdapter(dialogContext,
				android.R.layout.simple_list_item_1, new String[] { "拍照",
						"从相册中选择" });

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择照片");
		builder.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Item 0 opens the camera and item 1 the album.
						if (which == 0) {
							getPictureFromCamera();
						} else {
							getPictureFromAlbum();
						}
					}
				}).show();

		if (!hasLockAttachmentType) {
			selectAttachmentType.clearCheck();
		}
	}

	private void getActivity() {
		Intent intent = new Intent(this, ActivityChooseActivity.class);
		startActivityForResult(intent, SELECT_ACTIVITY_ACTIVITY_REQUEST_CODE);

	}

	/**
	 * Gets the SDCard path.
	 * 
	 * @return path String
	 */
	private String getSDCard2MemoryPath() {
		// Available space is measured on external storage even though pictures are written to the
		// draft directory.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	private StatFs getStatFs(String path) {
		StatFs fs = null;
		try {
			// Returns null if StatFs cannot be created, which calculateSizeInMB reads as 0 MB.
			fs = new StatFs(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fs;
	}

	@SuppressWarnings("deprecation")
	private float calculateSizeInMB(StatFs stat) {
		float isSize = 0;
		if (null != stat) {
			// Free blocks times block size in MB. Example: 10000 blocks of 4096 bytes gives 10000
			// × 0.00390625 = 39.06 MB.
			isSize = stat.getAvailableBlocks()
					* (stat.getBlockSize() / (1024f * 1024f));
		}
		return isSize;
	}

	private float getAvailableSDCard2MemorySize() {
		String path = getSDCard2MemoryPath();
		StatFs stat = getStatFs(path);
		return calculateSizeInMB(stat);
	}

	private void getPictureFromCamera() {

		float SD = getAvailableSDCard2MemorySize();
		// When 20 MB or less is free, a long toast is shown.
		if (SD <= 20) {
			Toast.makeText(this, "拍照失败,SD卡空间不足,请先清理SD卡",
					Toast.LENGTH_LONG).show();
		}

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		// The draft directory must exist before the temporary camera file can be created in it.
		File file1 = new File(ApplicationData.userApplicationDataInstance
				.getDraftFilePath());
		if (!file1.exists()) {
			file1.mkdirs();
		}

		// 把文件地址转化成Uri格式
		File file = new File(tempCameraFilePath);

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		// EXTRA_OUTPUT makes the camera write the full image to tempCameraFilePath, so the camera
		// result is read from that path and not from the returned intent.
		Uri uri = Uri.fromFile(file);
		// 设置系统相机拍摄照片完成后图片文件的存放地址
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, SELECT_PICTURE_FROM_CAMERA_REQUEST_CODE);
	}

	private void getPictureFromAlbum() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		File file = new File(ApplicationData.userApplicationDataInstance
				.getDraftFilePath());
		if (!file.exists()) {
			file.mkdirs();
		}
		intent.setType("image/*");
		startActivityForResult(intent, SELECT_PICTURE_FROM_ALBUM_REQUEST_CODE);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks change nothing, so the buttons stay unlocked.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECT_ACTIVITY_ACTIVITY_REQUEST_CODE:
				getActivityResult(data);
				break;
			case SELECT_PICTURE_FROM_CAMERA_REQUEST_CODE:
				getPictureFromCameraResult();
				break;
			case SELECT_PICTURE_FROM_ALBUM_REQUEST_CODE:
				getPictureFromAlbumResult(data);
				break;
			case GET_VOICE_ACTIVITY_REQUEST_CODE:
				getVoiceResult(data);
				break;
			case GET_URL_ACTIVITY_REQUEST_CODE:
				getUrlResult(data);
				break;
			default:
				break;
			}
		}
	}

	private void getActivityResult(Intent data) {
		String activityName = data.getStringExtra("activity1");
		// A missing or non-numeric item_id becomes -1.
		activityId = StringUtils
				.toInt(data.getStringExtra("item_id"), -1);
		currentActivityName.setText(StringUtils.isEmpty(activityName) ? "无"
				: activityName);

		// Saved in ApplicationData so that the next new note in initData defaults to this
		// activity.
		ApplicationData.userApplicationDataInstance
				.updataActivityId(activityId);
		ApplicationData.userApplicationDataInstance
				.updataActivityName(activityName);
	}

	private void getPictureFromAlbumResult(Intent data) {
		// Locks the buttons and sets the type before the path is resolved.
		disenableAttachmentBtn(getPictureBtn);
		if (noteContentText.getText().toString().trim().length() < 1) {
			noteContentText.setText("分享图片");
		}
		attachmentType = 1;
		Uri uri = data.getData();
		// 用户选择的照片的地址
		String scheme = uri.getScheme();
		String picPath = "";
		// A file URI gives the path directly; a content URI is queried and column index 1 of the
		// first row is read as the path.
		if (scheme.equalsIgnoreCase("file")) {

			picPath = uri.getPath();
		} else if (scheme.equalsIgnoreCase("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null,
					null);
			cursor.moveToFirst();
			picPath = cursor.getString(1);
			cursor.close();
		}
		// If that value holds no slash, the path is cut from the URI string starting at "/mnt".
		if (!picPath.contains("/")) {
			picPath = uri.toString().substring(uri.toString().indexOf("/mnt"));
		}

		// A timestamped name such as 1700000000000.jpg is made only when no target exists yet; a
		// reopened picture draft keeps its file.
		if (newPictureFilePath.length() < 1) {
			newPictureFilePath = ApplicationData.userApplicationDataInstance
					.getDraftFilePath()
					+ "/"
					+ System.currentTimeMillis()
					+ ".jpg";
			File file = new File(
					ApplicationData.userApplicationDataInstance
							.getDraftFilePath());
			if (!file.exists()) {
				file.mkdirs();
			}
		}

		// The chosen image is written to newPictureFilePath, which uploadPictureNote and the draft
		// record use.
		ImageTools.saveBefore(picPath, newPictureFilePath);
	}

	private void getPictureFromCameraResult() {
		disenableAttachmentBtn(getPictureBtn);
		if (noteContentText.getText().toString().trim().length() < 1) {
			noteContentText.setText("分享图片");
		}
		attachmentType = 1;
		if (newPictureFilePath.length() < 1) {
			newPictureFilePath = ApplicationData.userApplicationDataInstance
					.getDraftFilePath()
					+ "/"
					+ System.currentTimeMillis()
					+ ".jpg";
		}

		// Copies the fixed camera file to the unique note file, so the next photo does not
		// overwrite this note's picture.
		ImageTools.saveBefore(tempCameraFilePath, newPictureFilePath);

	}

	private void getVoiceResult(Intent data) {
		disenableAttachmentBtn(getVoiceBtn);
		// The recorder returns the file path in the "voicePath" extra; uploadVoiceNote reads it
		// from this field.
		voicePath = data.getStringExtra("voicePath");
		attachmentType = 3;

		if (noteContentText.getText().toString().trim().length() < 1) {
			noteContentText.setText("分享音频");
		}
	}

	private void getUrlResult(Intent data) {
		disenableAttachmentBtn(getUrlBtn);
		// The link comes from the "webString" extra of ShareWebActivity.
		shareUrl = data.getStringExtra("webString");
		attachmentType = 4;
		if (noteContentText.getText().toString().trim().length() < 1) {
			noteContentText.setText("分享网址");
		}
	}

	private void timeConsumingWork(final String... args) {
		// An unparsable code becomes -1, which matches no case in the thread's switch.
		final int what = StringUtils.toInt(args[0], -1);
		// The text is captured now; the other fields the uploads read (paths, coordinates,
		// activityId, draft) stay on this instance after finish().
		final String noteText = noteContentText.getText().toString();
		// Whitespace-only text sends nothing and the screen stays open.
		if (!StringUtils.isEmpty(noteText.trim())) {

			AppContext.myApplication
					.sendReleaseNoteNotification(
							MyBroadcastReceiverData.NOTE_START_SEND,
							"发送中. . .",
							"发送中. . .",
							"动态发送中", 1);

			new Thread() {

				@Override
				public void run() {

					try {
						// The upload starts 3 seconds after the start notification; the activity
						// has already finished by then.
						sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					switch (what) {
					case UPLOAD_NOTE_WITH_NOT_ATTACHMENT:
						uploadEmptyNote(noteText);
						break;
					case UPLOAD_PICTURE_NOTE:
						uploadPictureNote(noteText);
						break;
					case UPLOAD_LOCATION_NOTE:
						uploadLocationNote(noteText);
						break;
					case UPLOAD_VOICE_NOTE:
						uploadVoiceNote(noteText);
						break;
					case UPLOAD_URL_NOTE:
						uploadUrlNote(noteText);
						break;
					default:
						break;
					}
				};
			}.start();
			// Closes the screen at once; success or failure is reported only by notification.
			finish();
		}

	}

	private void uploadPictureNote(String noteText) {

		Map<String, File> fileList = new HashMap<String, File>();

		// The file goes under the form field name "fileToUpload".
		fileList.put("fileToUpload", new File(newPictureFilePath));
		int imageId = -1;
		String result;
		// get image id
		imageId = DataInterface.requestToUploadImage(
				DataInterface.UPLOAD_IMAGE_MODEL_IS_RELEASE_NOTE, "c170x170", fileList);
		if (imageId != -1) {

			result = DataInterface.requestToReleaseNoteContainImage(noteText,
					imageId, activityId);

			sendResultNotification(result, noteText);

		} else {
			// An empty result makes sendResultNotification take the failure path and keep the note
			// as a draft.
			sendResultNotification("", noteText);
		}
	}

	/**
	 * Uploads a plain text note without attachment.
	 * 
	 * @param noteText
	 *            content
	 */
	private void uploadEmptyNote(String noteText) {
		String result = DataInterface.requestToReleasePlainTextNote(noteText,
				activityId);
		sendResultNotification(result, noteText);
	}

	/**
	 * Uploads a note with location.
	 * 
	 * @param noteText
	 *            content
	 */
	private void uploadLocationNote(String noteText) {
		String result;
		result = DataInterface.requestToReleaseNoteContainLocation(noteText,
				longitude, latitude, activityId);
		sendResultNotification(result, noteText);

	}

	public void uploadVoiceNote(String noteText) {

		Map<String, File> fileList = new HashMap<String, File>();

		fileList.put("fileToUpload", new File(voicePath));

		// Same two steps as the picture note: upload the file, then publish with its id.
		int id = DataInterface.requestToUploadVoice(fileList);
		if (id != -1) {
			String result = DataInterface.requestToReleaseNoteContainVoice(
					noteText, id, activityId);
			sendResultNotification(result, noteText);
		} else {
			sendResultNotification("", noteText);
		}
	}

	public void uploadUrlNote(String noteText) {
		String result = DataInterface.requestToReleaseNoteContainUrl(noteText,
				shareUrl, activityId);

		sendResultNotification(result, noteText);

	}

	// every time only one attachment can be added.
	public void disenableAttachmentBtn(RadioButton select) {
		// Disables all four buttons and locks the type; the chosen button alone is checked and
		// re-enabled. With null none are left enabled.
		hasLockAttachmentType = true;
		getPictureBtn.setEnabled(false);
		getLocationBtn.setEnabled(false);
		getUrlBtn.setEnabled(false);
		getVoiceBtn.setEnabled(false);

		if (select != null) {
			selectAttachmentType.check(select.getId());
			select.setEnabled(true);
		}
	}

	/**
	 * Saves the note as a new draft in the local DB.
	 * 
	 * @param isFail
	 *            whether the note failed to be sent
	 */
	private void saveToDraft(boolean isFail) {
		// Captures every attachment field, whatever the type; the stored type is attachmentType,
		// which the second setAttachmentType call sets.
		Draft draft = new Draft();
		draft.setAddTime(System.currentTimeMillis());
		draft.setContentText(noteContentText.getText().toString());
		draft.setAttachmentType(1);
		draft.setLocationX(longitude);
		draft.setLocationY(latitude);
		draft.setPictureUrl(newPictureFilePath);
		draft.setVoiceUrl(voicePath);
		draft.setActivityId(activityId);
		draft.setShareUrl(shareUrl);
		draft.setAttachmentType(attachmentType);
		draft.setActivityName(currentActivityName.getText().toString());

		// The reason text marks a failed send or a note waiting to be sent.
		if (isFail) {
			draft.setErrorReason("发送失败");
		} else {
			draft.setErrorReason("等待发送");
		}

		DraftDao.insert(draft);
		// Notifies the application so it can refresh the draft list; updateToDraft does not call
		// this.
		AppContext.myApplication.draftUpdateNotification();
	}

	private void updateToDraft(boolean isFail) {
		// Only the text, activity, time and reason are refreshed; the draft's attachment fields
		// keep their original values.
		draft.setContentText(noteContentText.getText().toString());
		draft.setActivityId(activityId);
		draft.setActivityName(currentActivityName.getText().toString());
		draft.setAddTime(System.currentTimeMillis());

		if (isFail) {
			draft.setErrorReason("发送失败");
		} else {
			draft.setErrorReason("等待发送");
		}

		DraftDao.update(draft);
	}

	/**
	 * Sends a status notification after uploading the note to the server.
	 * 
	 * @param result
	 *            server response
	 * @param notificationText
	 *            note content
	 */
	private void sendResultNotification(String result, String notificationText) {

		// Any reply containing "success" counts as sent; null, empty or anything else counts as
		// failure.
		if (result != null && result.contains("success")) {

			Log.i("note_release", result);
			AppContext.myApplication
					.sendReleaseNoteNotification(
							MyBroadcastReceiverData.NOTE_SEND_SUCCESS,
							"发送成功",
							"发送成功", 
							"动态发送成功", 1);
			// 上传到服务器成功，如果之前是来自草稿，则删除草稿
			if (draft != null) {
				// A draft that has been sent is removed so it is not offered again.
				DraftDao.delete(draft.getId());
			}
		} else {// 上传到服务器失败，保存至草稿
			AppContext.myApplication
					.sendReleaseNoteNotification(
							MyBroadcastReceiverData.NOTE_SEND_FAILD,
							"发送失败", 
							"发送失败", 
							"动态发送失败,已保存至草稿箱",
							1);
			// A failed new note becomes a draft with the failure reason; a failed reopened draft
			// is updated in place.
			if (draft == null) {
				saveToDraft(true);
			} else {
				updateToDraft(true);

			}
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Routes the hardware back key through the title's back button, so it shows the same
			// save-draft popup.
			titleLeftBtn.performClick();
			res = true;
			break;
		default:
			res = super.onKeyUp(keyCode, event);
			break;
		}
		return res;
	}

}
