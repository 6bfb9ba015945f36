/*
 * Records audio into infile through ExtAudioRecorder, then lets the user play back or upload
 * outfile. The first stop after a recording calls endRecord and sets isPlaying, which relabels the
 * two buttons; from then on start plays outfile and stop ends playback. In both modes a MyThread
 * ticker raises seconds once a second and posts 100 to MyHandler, which updates the bars and label
 * and stops at the first tick past 100. The done button starts this activity's run() on a
 * background thread, which POSTs outfile and posts 200 or 400; 200 returns the response to the
 * caller with RESULT_OK.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.Information.Infor;
import com.brilazo.Media.ExtAudioRecorder;
import com.brilazo.mobi.R;

import java.io.File;

public class RecordActivity extends BaseActivity implements OnClickListener,
		Runnable {
	static {
		System.loadLibrary("WavToMp3");
	}

	public static native int checkConfig();

	public static native int getSizeofLong();

	public static native int setDefaults(byte[] infilename, byte[] outfilename);

	public static native int waveOpen();

	public static native int L3Before();

	public static native int L3Compress(byte[] g_in_buffer);

	/**
	 * Both paths are fixed at class load under the external storage root. Recording writes infile,
	 * while playback and upload read outfile.
	 */
	public static String infile = Environment.getExternalStorageDirectory()
			+ "/header.wav";
	public static String outfile = Environment.getExternalStorageDirectory()
			+ "/brilazo.mp3";
	/**
	 * Runs on the UI thread. Message 100 comes from a ticker, and 200 and 400 come from the upload
	 * thread.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Recording tick. The bar max is 100, and the first tick past 100 seconds stops as
			// the stop button does.
			case 100:
				// Both bars take the raw count. During recording the bar's max of 100 matches the
				// 100-second limit.
				progressBar.setProgress(seconds);
				playBar.setProgress(seconds);
				if (seconds < 10) {
					textView.setText("00:0" + seconds);
				} else if (seconds >= 10 && seconds < 60) {
					textView.setText("00:" + seconds);
				} else if (seconds >= 60 && seconds <= 100) {
					int m = seconds / 60;// 分钟
					int n = seconds % 60;// 秒
					if (n < 10) {
						textView.setText("0" + m + ":0" + n);
					} else {
						textView.setText("0" + m + ":" + n);
					}
				} else {
					// This ends recording or playback, depending on isPlaying. A clip longer than
					// 100 seconds is also cut at the 101st tick.
					onClick(mAudioStopBtn);
				}

				break;
			case 200:
				pDialog.dismiss();
				thread = null;
				Intent i = new Intent();
				// The upload response text, handed back under the extra "voice".
				i.putExtra("voice", voice);
				setResult(RESULT_OK, i);
				finish();
				break;
			// Upload failed.
			case 400:
				pDialog.dismiss();
				thread = null;
				Toast.makeText(RecordActivity.this, "连接错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	private MyHandler handler; 
	private TextView textView;
	private ProgressBar progressBar;

	/**
	 * Starts at -1 because the first tick, one second in, raises it to 0. The label reads 00:00
	 * after one second and 00:01 after two. endRecord and endPlay set it back to -1.
	 */
	private int seconds = -1;
	private Button mAudioStartBtn;// 开始录音按钮
	private Button mAudioStopBtn;// 停止录音按钮
	private ArrayAdapter<String> mList;
	private File mRecAudioPath;
	private ExtAudioRecorder mRecorder;
	/**
	 * Blocks the back button, the back key and the done button while true.
	 */
	private boolean isRecording = false;// 录音状态标记
	/**
	 * Once set by the first stop after recording, it is never cleared, so the screen stays in
	 * playback mode.
	 */
	private boolean isPlaying = false;// 播放状态标记
	File file;
	MediaPlayer mp;
	MyThread myThread;
	boolean flag = false;
	private ProgressBar playBar;
	ProgressDialog pDialog;
	long time;
	Thread thread;
	String voice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.mediarecorder);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		left_Button.setText("返回");
		left_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isRecording) {
					finish();
				} else {
					Toast.makeText(RecordActivity.this, "不能返回",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		title_Text.setText("录音");
		right_Button.setText("完成");
		right_Button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// file points to outfile, which onCreate and each recording start delete. The
				// upload runs only after that file has been written again.
				if (!isRecording && file.exists()) {
					pDialog = new ProgressDialog(RecordActivity.this);
					pDialog.setTitle("上传中");
					pDialog.setMessage("正在上传录音，请稍候");
					pDialog.show();
					thread = new Thread(RecordActivity.this);
					thread.start();
				} else {
					Toast.makeText(RecordActivity.this, "不能上传",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		initView();
		// Obtained once here and released in onDestroy.
		mRecorder = ExtAudioRecorder.getInstanse(true);
		file = new File(outfile);
		// Removes an outfile left over from an earlier session, so done cannot upload stale audio.
		if (file.exists()) {
			file.delete();
		}
	}

	private void playMusic(File file) {
		Intent intent = new Intent();
		// The viewer is opened in a new task, with the file's Uri and the type "audio".
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "audio");
		startActivity(intent);
	}

	// 初始化界面控件
	private void initView() {
		mAudioStartBtn = (Button) findViewById(R.id.AudioStartBtn);
		mAudioStopBtn = (Button) findViewById(R.id.AudioStopBtn);
		// 为按钮设置文字
		mAudioStartBtn.setText("开始录音");
		mAudioStopBtn.setText("结束录音");
		// 初始化进度条

		progressBar = (ProgressBar) findViewById(R.id.progerssbar);
		playBar = (ProgressBar) findViewById(R.id.playprogerssbar);
		textView = (TextView) findViewById(R.id.textview);

		handler = new MyHandler();

		// 为按钮设置监听
		mAudioStartBtn.setOnClickListener(this);
		mAudioStopBtn.setOnClickListener(this);
		progressBar.setMax(100);
		// 进度条重置
		textView.setText("00:00");
		// 按钮可用状态设置
		mAudioStartBtn.setEnabled(true);
		mAudioStopBtn.setEnabled(false);

		// 取得外部存储路径
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mRecAudioPath = Environment.getExternalStorageDirectory();
		} else {
			Toast.makeText(this, "没有SD卡", Toast.LENGTH_LONG).show();
		}
	}

	// 按钮监听回调
	public void onClick(View v) {
		// 如果是录音按钮
		if (v == mAudioStartBtn) {
			mAudioStartBtn.setEnabled(false);
			mAudioStopBtn.setEnabled(true);
			// A fresh thread on each press, since a Thread can be started only once.
			myThread = new MyThread();
			if (!isPlaying) {
				myThread.start();
				flag = true;
				isRecording = true;
				if (file.exists()) {
					file.delete();
				}
				time = System.currentTimeMillis();
				try {
					mRecorder.setOutputFile(infile);
					mRecorder.prepare();
					mRecorder.start();
				} catch (Exception e) {
					// Nothing records: the screen goes back to before the start.
					flag = false;
					isRecording = false;
					mAudioStartBtn.setEnabled(true);
					mAudioStopBtn.setEnabled(false);
					Toast.makeText(this, "录音不能开始", Toast.LENGTH_LONG).show();
				}
			} else {
				// Playback branch. It plays outfile and swaps the recording bar for the playback
				// bar.
				mp = new MediaPlayer();
				mp.setOnCompletionListener(new OnCompletionListener() {

					public void onCompletion(MediaPlayer arg0) {
						flag = false;
						myThread = null;
						endPlay();
						mAudioStartBtn.setEnabled(true);
						mAudioStopBtn.setEnabled(false);
					}
				});
				try {
					// Playback reads outfile, not the infile that the recorder writes.
					mp.setDataSource(outfile);
					mp.prepare();
					mp.start();
					progressBar.setVisibility(View.GONE);
					playBar.setVisibility(View.VISIBLE);
					// Playback bar max is in seconds, because the counter advances once per second.
					playBar.setMax(mp.getDuration() / 1000);
					flag = true;
					myThread.start();
				} catch (Exception e) {
				}
			}
		}
		// 如果是停止按钮
		if (v == mAudioStopBtn) {
			// 按钮状态设置
			mAudioStartBtn.setEnabled(true);
			mAudioStopBtn.setEnabled(false);
			// The first stop after recording switches the screen to playback mode. Later stops
			// only end playback.
			if (!isPlaying) {
				flag = false;
				endRecord();
				mAudioStartBtn.setText("播放录音");
				mAudioStopBtn.setText("结束播放");
				isPlaying = true;
				myThread = null;
			} else {
				flag = false;
				endPlay();
				myThread = null;

			}
		}
	}

	/** 结束录音方法 */
	private void endRecord() {
		isRecording = false;
		mRecorder.stop();
		progressBar.setProgress(0);
		textView.setText("00:00");
		// Reset so the next run's first tick shows 00:00.
		seconds = -1;
	}

	/** 播放结束方法 */
	private void endPlay() {

		// Requires mp to be non-null. onDestroy checks this before calling.
		mp.reset();
		mp.release();
		mp = null;
		textView.setText("00:00");
		progressBar.setProgress(0);
		seconds = -1;
	}

	/**
	 * Same ticker as in recording: it sleeps one second, then raises seconds and posts 100, for as
	 * long as flag stays true.
	 */
	private class MyThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (flag) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				seconds++;
				handler.sendEmptyMessage(100);
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This local hides the field. The back key returns false, while other keys go to the
		// superclass.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isRecording) {
				finish();
			} else {
				Toast.makeText(this, "正在录音不能返回", Toast.LENGTH_SHORT).show();
			}
		} else
			flag = super.onKeyDown(keyCode, event);

		return flag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The recorder holds the audio input until it is released here, and the player and the
		// ticker stop with the screen.
		mRecorder.release();
		flag = false;
		if (mp != null) {
			endPlay();
		}
	}

	/**
	 * Runs on the thread that the done button starts. The handler brings the outcome back to the
	 * UI thread.
	 */
	public void run() {
		String counturl = "https://upload.example/api/voice/upload";
		try {
			voice = UploadUtil.sendHttpClientPOSTRequest(counturl, null,
					outfile, Infor.getCookie());
			// Message 200 is sent only when the POST returns without throwing, else 400.
			handler.sendEmptyMessage(200);
		} catch (Exception e) {
			handler.sendEmptyMessage(400);
		}
	}
}
