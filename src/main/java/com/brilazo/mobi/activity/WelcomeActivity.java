/*
 * Shows the loading layout for two seconds, then checks external storage and the network before
 * opening MainLogin; if either check fails it shows a non-cancelable dialog that exits or opens
 * wireless settings. The delayed callback is posted in onResume and removed in onPause, so leaving
 * the screen restarts the two-second wait on return.
 */
package com.brilazo.mobi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;

import com.brilazo.collection.Util;
import com.brilazo.mobi.R;

public class WelcomeActivity extends BaseActivity {
	private Handler handler;
	private long delayTime;
	private Runnable callBack;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		
		handler = new Handler();
		delayTime = 2000;
		callBack = new Runnable() {
			
			@Override
			public void run() {
				initEnvironment();
			}
		};
	}
	@Override
	public void onResume(){
		super.onResume();
		delay();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Without this removal the callback could still fire after the screen is left and start
		// MainLogin or a dialog.
		handler.removeCallbacks(callBack);
	}
	
	private void initView(){
		setContentView(R.layout.loading);
	}
	
	private void delay(){
		handler.postDelayed(callBack, delayTime);
	}

	
	private void initEnvironment(){
	    // Storage is checked first; with no mounted card the user can only exit, whatever the
	    // network state.
	    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	    	if(!Util.checkNetWork(WelcomeActivity.this)){
	    		showSetNetWorkDialog();
	    	}else{
	    		startActivity(new Intent(this, MainLogin.class));
	    		finish();
	    	}
	    }else{
	    	showNoSDCardDialog();
	    	}
	}
	

	public  void showNoSDCardDialog(){
    	new AlertDialog.Builder(this)
    	.setTitle("提示")
    	.setMessage("未检测到内存卡，程序即将退出")
    	.setNeutralButton("确定", new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dlg,int which){
    			dlg.dismiss();
    			finish();
    		}
    	})
    	.setCancelable(false)
    	.show();
    }
	
    public  void showSetNetWorkDialog(){
    	new AlertDialog.Builder(this).setTitle("提示")
    	.setMessage("请设置网络")
    	.setPositiveButton("设置", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which){
    			// When the user comes back from settings, onResume posts the callback again, so
    			// both checks repeat after two seconds.
    			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    			startActivity(intent);
    			dialog.dismiss();
    		}
    	})
    	.setNegativeButton("退出", new DialogInterface.OnClickListener() {
    		@Override 
    		public void onClick(DialogInterface dialog, int which) {
    			finish(); 
    		}
    	})
    	.setCancelable(false)
    	.show();
    	
    }
}
