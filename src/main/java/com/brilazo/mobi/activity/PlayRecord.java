/*
 * Plays the audio file whose path MoveContent.path holds when the screen is created, showing
 * elapsed time on a progress bar and an mm:ss label. The start button creates, prepares and starts
 * a MediaPlayer, then starts a MyThread ticker that raises seconds once a second and posts message
 * 100 to the handler, which redraws the bar and label on the UI thread. The stop button, the
 * title's back button, playback completion and onDestroy all clear flag and call endPlay, which
 * releases the player and zeroes the display. The ticker ends once it sees flag cleared.
 */
package com.brilazo.mobi.activity;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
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

import com.brilazo.mobi.R;

public class PlayRecord extends BaseActivity {

	ImageButton startButton;
	ImageButton stopButton;

	TextView textView;
	ProgressBar progressBar;
	MediaPlayer mp = null;
	MyThread myThread;
	Handler handler;
	/**
	 * Elapsed playback seconds. The ticker thread writes it and the handler reads it on the UI
	 * thread.
	 */
	int seconds;
	String path;
	/**
	 * True while playback runs. The ticker loop tests it before each pass, and the handler ignores
	 * ticks while it is false.
	 */
	boolean flag =false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_play);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Button left_Button = (Button)findViewById(R.id.left_button);
		TextView title_Text = (TextView)findViewById(R.id.title_text);
		Button right_Button = (Button)findViewById(R.id.right_button);
		right_Button.setVisibility(View.GONE);
		left_Button.setText("返回");
		title_Text.setText("播放音频");
		left_Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				endPlay();
				//指示播放结束标志位
	    		flag = false;
	    		// Dropping the reference does not stop the thread. The cleared flag ends its loop
	    		// after its current sleep.
	    		myThread = null;
	    		//退出界面
				finish();
			}
		});
		// Read once, so a later change to MoveContent.path is not seen by this screen.
		path =MoveContent.path;
		startButton = (ImageButton) findViewById(R.id.StartBtn);
		stopButton = (ImageButton) findViewById(R.id.StopBtn);
		textView = (TextView) findViewById(R.id.textview);
		progressBar = (ProgressBar) findViewById(R.id.playprogerssbar);
		textView.setText("00:00");
		startButton.setEnabled(true);
		stopButton.setEnabled(false);
		startButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					seconds = 0;
					startButton.setEnabled(false);
					stopButton.setEnabled(true);					
					// A new Thread for every start, since a Thread object can be started only
					// once.
					myThread = new MyThread();
					flag=true;
					mp = new MediaPlayer();
					mp.setDataSource(path);
					mp.prepare();
					// The player is started here, on the thread that stops and releases it; MyThread
					// only counts the seconds.
					mp.start();
					myThread.start();
					// On completion the player is released and the start button is enabled again.
					mp.setOnCompletionListener(new OnCompletionListener() {		
						public void onCompletion(MediaPlayer arg0) {
					    	//指示播放结束标志位
							flag = false;
							myThread = null;
							endPlay();
							startButton.setEnabled(true);
							stopButton.setEnabled(false);								
							}
					});
					 // Max is in whole seconds, as the counter is. For example, 95,400 ms gives a max of
					 // 95.
					 progressBar.setMax(mp.getDuration()/1000);
				} catch (Exception e) {
				}

			}

	});
		 stopButton.setOnClickListener(new OnClickListener() {

		    	
				public void onClick(View v) {
					startButton.setEnabled(true);
					stopButton.setEnabled(false);
					endPlay();		
					//指示播放结束标志位
		    		flag = false;
		    		myThread = null;
					
				}
			});
		
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				// A tick that arrives after flag is cleared is dropped, so it cannot overwrite the
				// 00:00 that endPlay wrote.
				case 100://播放中更新界面
					if(flag){
					progressBar.setProgress(seconds);
					// For example, 7 gives "00:07", 42 gives "00:42", and 125 gives m=2, n=5,
					// which is "02:05". Above 300 no branch matches, so the label keeps its last
					// text while the bar still moves.
					if(seconds<10){
						textView.setText("00:0"+seconds);
					}else if(seconds>=10&&seconds<60){
						textView.setText("00:"+seconds);
					}else if(seconds>=60&&seconds<=300){
						int m = seconds/60;//分钟
						int n = seconds%60;//秒
						if(n<10){
						 textView.setText("0"+m+":0"+n);
						}else{
							textView.setText("0"+m+":"+n);
						}
					}
				}
					break;
				}
			}
		};
}
	  	
	    /** 播放结束方法 */  
	    private void endPlay() {  
	        // The null check lets endPlay run more than once, as in stop followed by onDestroy,
	        // without touching a released player.
	        if (mp != null) {  
	            mp.reset();  
	            mp.release();  
	            mp = null;  
	        }  
	        textView.setText("00:00");  
	        progressBar.setProgress(0);  
	    } 
	    
		private class MyThread extends  Thread{
			@Override
			public void run() {
				super.run();
				while(flag){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					seconds++;
					handler.sendEmptyMessage(100);
				}


			}
		}
	/** The player and the ticker stop with the screen, however it is closed. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		flag = false;
		endPlay();
	}
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Every key returns true, so the hardware back key only shows a toast. The title's left button
	// is what closes the screen.
	if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
		Toast.makeText(this, "点击返回按钮返回", Toast.LENGTH_SHORT).show();
	}
	return true;
}
	}
