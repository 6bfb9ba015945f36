/*
 * Base activity for the app's screens: it reports pause and resume to Baidu's StatService and
 * keeps isResume in step with the foreground state. It also gives subclasses helpers for toasts, a
 * progress dialog, a one-button alert, hiding the soft keyboard and opening the login screen.
 * getProgressDialog stores the dialog it shows in a shared field, which closeProgressDialog later
 * reads to dismiss it.
 */
package com.brilazo.mobi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

/**
 * 
 * All activity should extends this base activity
 *
 */
public class BaseActivity extends Activity {
	/**
	 * Each getProgressDialog call replaces this reference, so closeProgressDialog can only reach
	 * the most recently shown dialog.
	 */
	ProgressDialog progressDialog;

    /**
     * True from onResume until the next onPause, so subclasses can tell whether the screen is in
     * the foreground.
     */
    protected boolean isResume = false;

    @Override
    protected void onPause() {
        StatService.onPause(this);
        isResume = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        StatService.onResume(this);
        isResume = true;
        super.onResume();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.i("chendi_change", "change");
    }
	
	/**
	 * 长Toast
	 */
    public void showLengthToast(String text) {
    	Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * 短Toast
     */
    public void showShortToast(String text) {
    	Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    /**
     * 创建进度对话框
     */
    public ProgressDialog getProgressDialog(String title, String message, boolean cancelable, DialogInterface.OnCancelListener pCancelListener) {
    	// ProgressDialog.show puts the dialog on screen at once, so the cancel listener and
    	// cancelable flag are applied to a dialog that is already visible.
    	progressDialog = ProgressDialog.show(this,title, message);
    	progressDialog.setOnCancelListener(pCancelListener);
    	progressDialog.setCancelable(cancelable);
    	return progressDialog;
    }
    
    public void closeProgressDialog() {
    	// The null check covers calls made before any getProgressDialog, and isShowing skips a
    	// dialog that was already cancelled or dismissed.
    	if(progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    	}
    }
    
    public void createNewDialog(String msg) {
	    new	AlertDialog.Builder(BaseActivity.this)
				.setMessage(msg)	   //设置对话框显示的内容
				.setTitle("提示")     //设置对话框的标题
				.setNeutralButton("确定", new DialogInterface.OnClickListener() {   //添加对话框确定按钮
					// Left empty because an AlertDialog button closes the dialog by itself.
					@Override
					public void onClick(DialogInterface dlg, int which) {

					}
				}).show();  // 显示对话框
	 }
    
    public void hideSoftInput() {
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	// HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
    	imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    public void showLoginActivity() {
    	Intent i = new Intent(this, login.class);
        i.putExtra("finish_with_exit", false);
        i.putExtra("toMainActivity", true);
        startActivity(i);
    }
}
