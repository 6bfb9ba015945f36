/*
 * Records microphone audio to an MP3 file on external storage, plays it back, and hands the file's
 * path back to the calling screen. One recorder object owns the file and two flags: mIsRecording
 * blocks leaving the screen, and isPlaying switches the start and stop buttons from recording mode
 * to playback mode once a take is finished. A single Handler is where everything meets: the
 * recorder is given it, MyThread posts a tick to it each second, and run() posts upload results to
 * it. The shared seconds counter and flag tie the ticker to the UI, and they must be reset
 * together whenever recording or playback ends.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.Information.Infor;
import com.brilazo.Media.RecMicToMp3;
import com.brilazo.collection.BaseAPI;
import com.brilazo.collection.Upload;
import com.brilazo.mobi.R;

import java.io.File;
import java.util.Map;

public class RecordMp3 extends BaseActivity
 {

	// 静态常量: 用于Intent传递的key
	public static final String VOICE_PATH = "voicePath";
	private ImageButton mAudioStartBtn;
	private ImageButton mAudioStopBtn;
	private RecMicToMp3 mRecMicToMp3;
	private ProgressBar progressBar;
	private ProgressBar playBar;
	private TextView textView;
	/**
	 * Starts at -1 because MyThread increments before posting, so the first tick shows 00:00.
	 */
	private int seconds = -1;
	MediaPlayer mp;
	/**
	 * Keeps MyThread looping; clearing it ends the ticker within one sleep of a second.
	 */
	boolean flag = false;
	MyThread myThread;
	/**
	 * Built from outfile after the handler is set up; the Done button checks that it exists before
	 * returning the path.
	 */
	File file;
	String outfile;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_mediarecorder);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		Button left_Button = (Button) this.findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) this.findViewById(R.id.right_button);
		
		String  voiceDir = Environment
		.getExternalStorageDirectory() + "/brilazoDraft/voice/";
		File voiceFileDir = new File(voiceDir);
		if (!voiceFileDir.exists()) {
			voiceFileDir.mkdirs();
		}
		// A millisecond timestamp gives each visit its own file name. The recorder is bound to
		// this one path, so a second take writes to the same file and playback reads it.
		outfile = voiceDir
				+ System.currentTimeMillis() + ".mp3";
		mRecMicToMp3 = new RecMicToMp3(outfile,16000);
		
		left_Button.setText("返回");
		left_Button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving is refused while mIsRecording is true, the same rule the hardware back
				// key follows in onKeyDown.
				if(mRecMicToMp3.mIsRecording == false)
				{
					finish();
				}
				else
				{
					Toast.makeText(RecordMp3.this, "正在录音不能返回",Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		title_Text.setText("录音");
		right_Button.setText("完成");
		right_Button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Done returns straight through code 200 without uploading, so the result carries
				// outfile and whatever voice holds. voice is null unless run() has stored a
				// voice_id.
				if(file.exists())
				{
					if(mRecMicToMp3.mIsRecording == false)
					{
						    // 如果录音功能不再运行
						    handler.sendEmptyMessage(200);
					}
					else
					{
						Toast.makeText(RecordMp3.this, "不能上传",Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(RecordMp3.this, "文件不存在",Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Codes 10 and 12 to 18 are never sent from this class; they reach this handler through
		// the recorder, which receives it via setHandle below.
		handler = new Handler()
			{
                 
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					switch (msg.what)
					{
					// Code 10 means the recorder has started. In recording mode only the ticker
					// runs; in playback mode a fresh MediaPlayer reads outfile and the ticker runs
					// alongside it.
					case 10:
						mAudioStartBtn.setEnabled(false);
						mAudioStopBtn.setEnabled(true);
						myThread = new MyThread();
						if (!mRecMicToMp3.isPlaying)
						{
							myThread.start();
							flag = true;
						}
						else
						{
                             mp = new MediaPlayer();
                             // When playback reaches its natural end, the ticker stops, the player
                             // is released and the buttons return to idle, while the screen stays
                             // in playback mode.
                             mp.setOnCompletionListener(new OnCompletionListener() {
							
						@Override
						public void onCompletion(MediaPlayer player) {
							flag = false;
							myThread = null;
							endPlay();
							mAudioStartBtn.setEnabled(true);
							mAudioStopBtn.setEnabled(false);
						}
					});
				try {
					mp.setDataSource(outfile);
					mp.prepare();
					mp.start();
					// Rescales the bar from the 300-second recording cap to the clip length in
					// whole seconds; for example, 42500 ms gives 42.
					progressBar.setMax(mp.getDuration() / 1000); 
					flag = true;
					myThread.start();
				} catch (Exception e) {
				}
			}
						break;
					case 12:
						Toast.makeText(RecordMp3.this,
								"录音不能开始，请检查麦克风", Toast.LENGTH_LONG)
								.show();
						break;
					case 13:
						Toast.makeText(RecordMp3.this,"生成文件错误", Toast.LENGTH_LONG).show();
						break;
					case 14:
						Toast.makeText(RecordMp3.this,
								"录音不能开始", Toast.LENGTH_LONG).show();
						break;
					case 15:
						Toast.makeText(RecordMp3.this,
								"录音错误", Toast.LENGTH_LONG).show();
						break;
					case 16:
						Toast.makeText(RecordMp3.this,
								"编码错误", Toast.LENGTH_LONG).show();
						break;
					case 17:
						Toast.makeText(RecordMp3.this,
								"写入文件错误", Toast.LENGTH_LONG).show();
						break;
					case 18:
						Toast.makeText(RecordMp3.this,
								"关闭文件错误", Toast.LENGTH_LONG).show();
						break;
					// Formats seconds as mm:ss with zero padding: 7 gives 00:07, 45 gives 00:45,
					// and 75 gives m=1, n=15, so 01:15. Only single-digit minutes are handled,
					// which the 300 cap keeps true.
					case 100:
						progressBar.setProgress(seconds);
						if (seconds< 10)
						{
							textView.setText("00:0" + seconds);
						}
						else if (seconds>= 10 && seconds< 60)
						{
							textView.setText("00:" + seconds);
						}
						else if (seconds>= 60 && seconds<= 300)
						{
							int m = seconds/ 60;
							int n = seconds% 60;
							if (n< 10)
								textView.setText("0" + m + ":0" + n);
							else
								textView.setText("0" + m + ":" + n);
						}
						else
						{
							// Past 300 seconds the take stops automatically, using the same steps
							// as the stop button in recording mode.
							mAudioStartBtn.setEnabled(true);
							mAudioStopBtn.setEnabled(false);
							mRecMicToMp3.stop();
							flag = false;
							endRecord();
							mRecMicToMp3.isPlaying=true;
							myThread =null;
						}
						break;
					// Code 200 finishes with RESULT_OK, putting the voice id and the file path in
					// the result intent.
					case 200:
						pDialog.dismiss();
						thread = null;
						Intent i = new Intent();
						i.putExtra("voice",voice);
						i.putExtra("voicePath", outfile);
						setResult(RESULT_OK, i);
						finish();
						break;
					// A response holding content is an upgrade notice. The map is expected to hold
					// error as well, and that text picks the optional or the forced upgrade
					// dialog.
					case 300:
						pDialog.dismiss();
						thread = null;
						if(jsonMap.get("error").equals("可选升级"))
						{
							baseAPI.chooseDialog(jsonMap);
						}else{
							baseAPI.forceDialog(jsonMap);	
						}
						break;

					// Code 400 means the upload returned no map; the path is still returned, but
					// with RESULT_CANCELED.
					case 400:
						pDialog.dismiss();
						thread = null;
						Toast.makeText(RecordMp3.this, "连接错误", Toast.LENGTH_SHORT).show();
						Intent i1 = new Intent();
						i1.putExtra("voice",voice);
						i1.putExtra("voicePath", outfile);
						setResult(RESULT_CANCELED, i1);
						finish();
						break;
					// Code 500 shows the server's error_text and stays on the screen.
					case 500:
						
						pDialog.dismiss();
						thread = null;
						Toast.makeText(RecordMp3.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			};
			pDialog = new ProgressDialog(this);
			pDialog.setTitle("上传中");
			pDialog.setMessage("正在上传录音，请稍候");
			baseAPI = new BaseAPI(RecordMp3.this);
			file = new File(outfile);
			mRecMicToMp3.setHandle(handler);
			
		mAudioStartBtn = (ImageButton) this.findViewById(R.id.AudioStartBtn);
		mAudioStopBtn = (ImageButton) this.findViewById(R.id.AudioStopBtn);
		progressBar = (ProgressBar) findViewById(R.id.progerssbar);
		playBar = (ProgressBar) findViewById(R.id.playprogerssbar);
		textView = (TextView) findViewById(R.id.textview);
		// Matches the 300-second limit enforced in code 100.
		progressBar.setMax(300); // 设置进度条的最大刻度
		textView.setText("00:00");
		
		mAudioStartBtn.setEnabled(true);
		mAudioStopBtn.setEnabled(false);
		// 开始录音
		mAudioStartBtn.setOnClickListener(new android.view.View.OnClickListener()
		{

			public void onClick(View v)
			{
				// Only starts the recorder; the button states change when the recorder reports
				// code 10.
				mRecMicToMp3.start();
				
			}

		});
		// 停止录音播放
		mAudioStopBtn.setOnClickListener(new android.view.View.OnClickListener()
		{

			public void onClick(View v)
			{
				mAudioStartBtn.setEnabled(true);
				mAudioStopBtn.setEnabled(false);
				// In recording mode this ends the take and sets isPlaying, so the same buttons,
				// now with play images, start playback next time. In playback mode it only stops
				// the player.
				if (!mRecMicToMp3.isPlaying)
				{
					mRecMicToMp3.stop();
					flag = false;
					endRecord();
					mAudioStartBtn.setImageResource(R.drawable.start_play);
					mAudioStopBtn.setImageResource(R.drawable.stop_play);
					mRecMicToMp3.isPlaying = true;
					myThread = null;
				}
				else
				{
					flag = false;
					endPlay();
					myThread = null;
				}

			}

		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Both recorder flags are cleared before stop, so the recorder and the ticker wind down
		// even if the screen closes in the middle of a take.
		mRecMicToMp3.isPlaying= false;
		mRecMicToMp3.mIsRecording = false;
		mRecMicToMp3.stop();
		flag = false;
		// endPlay dereferences mp, so it is called only while a player exists.
		if (mp != null)
		{
			endPlay();
			myThread = null;
		}
	}

	private void endRecord()
	{
		mRecMicToMp3.stop();
		progressBar.setProgress(0);
		textView.setText("00:00");
		// Set back to -1 so the next take again opens at 00:00.
		seconds= -1;
	}

	private void endPlay()
	{
		// A released player cannot be reused, which is why code 10 builds a new one for each
		// playback.
		mp.reset();
		mp.release();
		mp = null;
		textView.setText("00:00");
		progressBar.setProgress(0);
		seconds= -1;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// For the back key the method returns false whether it finishes or refuses; other keys get
		// the default handling.
		boolean isDown = false;// 默认为false
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(mRecMicToMp3.mIsRecording == false)
			{
				finish();
			}
			else
			{
				Toast.makeText(RecordMp3.this, "正在录音不能返回",Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			isDown = super.onKeyDown(keyCode, event);
		}
		return isDown;
	}
   ProgressDialog pDialog;
   BaseAPI baseAPI;
   Handler handler;
   Thread thread;
   Map<String, Object> jsonMap;
   String voice;
	/**
	 * Uploads outfile with the session cookie from Infor and turns the reply into a handler code:
	 * 300 for content, 500 for error, 200 with voice_id, and 400 for no reply. Exceptions are
	 * swallowed and post no code.
	 */
	public void run()
	{
		try
		{

			jsonMap = Upload.voiceUpLoad(null, outfile,
					Infor.getCookie());
			if (jsonMap != null)
			{
				// 判断是否返回了导致错误的content[json]
				if (jsonMap.containsKey("content"))
				{
					handler.sendEmptyMessage(300);
				}
				else
				{
					// 未返回content,则看有无返回错误提示信息
					if (jsonMap.containsKey("error"))
					{
						Message msg = new Message();
						msg.what = 500;
						msg.obj=(String) jsonMap.get("error_text");
						handler.sendMessage(msg);
					}
					// 返回不为空，表面上传已经成功，跳转界面
					else
					{
						voice = (String) jsonMap.get("voice_id");
						handler.sendEmptyMessage(200);
					}
				}
			}
			// 上传失败
			else
			{

				handler.sendEmptyMessage(400);
			}
		}

		catch (Exception e)
		{
		}
	}
	/**
	 * Ticker that posts code 100 once a second while flag is set, advancing the shared seconds
	 * counter that case 100 displays and caps.
	 */
	private class MyThread extends Thread
	{		
		
		@Override
		public void run()
		{
			super.run();
			while(flag)
			{
				// seconds is written here off the UI thread and read by the handler on the UI
				// thread.
				seconds++;
				handler.sendEmptyMessage(100);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					
				}
			}

		}
	}
}
