/*
 * Lets the user edit a text, capped at 130 characters, with an optional image preview, and posts
 * it through ShareSDK to the platform named by the launching intent. onCreate must run initData
 * before initView, because initView reads shareContent, and initListener before initWeibo, because
 * initWeibo attaches the listener that initListener builds. Pressing share checks the stored token
 * against the platform's user-info endpoint on a worker thread, falling back to a token fetched
 * from the app's server. If either check passes the post is sent; otherwise authorization starts.
 * The shared listener uploads new tokens and reports results as toasts.
 */
package com.brilazo.mobi.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.brilazo.Information.DataInterface;
import com.brilazo.beans.AuthorizationInfor;
import com.brilazo.collection.HttpUtil;
import com.brilazo.collection.StringUtils;
import com.brilazo.common.image.Util;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboShareActivity extends BaseActivity{
	public static final String ACTION_SHARE_TEXT = "share_text";
	public static final String ACTION_SHARE_IMAGE = "share_image";
	public static final String ACTION_SHARE_URL    = "share_url" ;
	public static final String ACTION_SHARE_PLATFORM = "platform";
	public static final String ACTION_WEIBO_NAME       = "weibo_name";
	public static final int SHARE_NOTE = 1 ;
	public static final int SHARE_REVIEW = 0 ;
	private EditText  content;
	private TextView  canInputLength;
	private ImageView shareImage;
	private Button    leftButton ;
	private Button    rightButton ;
	private String    shareContent ;
	private String    imageUrl ;
	/**
	 * Cap enforced while typing; initView cuts the initial text at its own literal 130, so
	 * changing this value does not change that cut.
	 */
	private int       maxLength = 130 ;
	private PlatformActionListener platformActionListener ;
	/**
	 * Resolved in initWeibo; validity checks, authorization and the listener callbacks all go
	 * through it, so it must be set before the share button is used.
	 */
	private Platform  weibo ;
	private String sianAppKey = "YOUR_SINA_APP_KEY";
	private String tencentAppKey = "YOUR_TENCENT_APP_KEY" ;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		initData();
		initView();
		initListener();
		initWeibo();
	}
	
	private void initData(){
		shareContent = getIntent().getStringExtra(ACTION_SHARE_TEXT);
		imageUrl = getIntent().getStringExtra(ACTION_SHARE_IMAGE);		
	}
	
	private void initListener(){
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isValid();
			}
		});
		// Every toast below is wrapped in runOnUiThread, so these callbacks may be invoked from
		// any thread.
		platformActionListener = new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int arg1, Throwable thr) {
				Log.i("WeiboShare", thr.toString() );
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showShortToast("error");
						
					}
				});
			}
			
			@Override
			public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
				// Only action codes 1 and 9 get a response; any other code completes silently.
				switch (arg1) {
				// authorization finished
				case 1:
					// Sends the newly stored token, its expiry values, the platform id and the
					// user id to the server, which is where isLocalSinaValid and
					// isLocalTencentWeiboValid later recover them via requestToGetPlatformToken.
					DataInterface.requestToSendPlatformToken(weibo.getDb().getToken(),
							weibo.getDb().getExpiresTime(), weibo.getDb().getExpiresIn(),
							weibo.getId(),weibo.getDb().getUserId());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WeiboShareActivity.this, "授权成功", Toast.LENGTH_LONG).show();
						}
					});
					break;
				// share finished
				case 9:
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(WeiboShareActivity.this, "分享成功", Toast.LENGTH_LONG).show();
						}
					});
					break;
					}
				}
			
			@Override
			public void onCancel(Platform arg0, int arg1) {
				
			}
		};
		content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Trimming calls setText, which fires this watcher again; on that pass the length
				// equals maxLength, so the else branch updates the counter. Example: pasting up to
				// 135 characters cuts the text to 130, moves the caret to the end, and the second
				// pass shows 0 remaining.
				int textLength = content.getText().toString().length();
				int len = maxLength - textLength ;
				if (textLength > maxLength){
					content.setText(content.getText().toString().substring(0, maxLength));
					content.setSelection(maxLength);					
				}else {
					canInputLength.setText("还可以输入"+len+"字");
				}
				
			}
		});
	}
	
	private void initView(){
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.share_content_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
		leftButton = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		rightButton = (Button) findViewById(R.id.right_button);
		rightButton.setText("分享");
		leftButton.setText("返回");
		title_Text.setText("分享内容");
		content = (EditText) findViewById(R.id.share_content);
		shareImage = (ImageView) findViewById(R.id.share_image);
		canInputLength = (TextView) findViewById(R.id.can_input_length);
		// Requires the share_text extra. Text over 130 characters becomes 130 characters plus a
		// closing ellipsis mark, so it can start longer than maxLength. The watcher is not
		// attached yet, so the counter first updates on the first edit.
		if (shareContent.length() > 130) {
			shareContent = shareContent.substring(0, 130)+"...”";
		}
		content.setText(shareContent);
		// share later builds the image file path from this same worker's cache directory and
		// imageUrl.
		AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(imageUrl, shareImage, ImageView.ScaleType.FIT_CENTER);
	}
	
	private void initWeibo(){
		ShareSDK.initSDK(this);
		// The weibo_name extra selects the platform by name; isValid compares that name with
		// SinaWeibo and treats every other platform as Tencent Weibo.
		weibo = ShareSDK.getPlatform(this, getIntent().getStringExtra(ACTION_WEIBO_NAME));
		weibo.setPlatformActionListener(platformActionListener);
	}
	
	public void isValid(){
		// The validity checks make blocking HTTP calls, so they run on a new thread; only the
		// resulting decision is posted back to the UI thread.
		new Thread(){
			@Override
			public void run() {
				boolean flag ;
				if (weibo.getName().equals("SinaWeibo")) {
					flag = isLocalSinaValid();
				} else {
					flag = isLocalTencentWeiboValid();
				}
				final boolean valid = flag ;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(valid){
						 share();
						}else {
							showShortToast("请授权后重新分享");
							// Nothing here retries the post after authorize, so the user must
							// press share again.
							weibo.authorize();
						}
					}
				});
			
			}
		}.start();
		
					
	}
	
	/**
	 * Returns true when either the locally stored token or the server-held one passes Tencent's
	 * user info call (errcode 0). In the second case the server token, user id and expiry are
	 * written into the platform's local store. Blocks on network I/O, so it must be called off the
	 * UI thread.
	 */
	public boolean isLocalTencentWeiboValid(){
		boolean flag = false ;
		HashMap<String, Object> params = new HashMap<String, Object>() ;
		params.put("oauth_consumer_key",tencentAppKey);
		params.put("access_token", weibo.getDb().getToken());
		params.put("format", "json");
		params.put("oauth_version", "2.a");
		params.put("openid", weibo.getDb().getUserId());
		String url = "http://open.t.qq.com/api/user/info";
		String tencentResult = HttpUtil.requestByGet(url, params, 1);
		// An empty response leaves flag false, so the caller starts authorization.
		if(!StringUtils.isEmpty(tencentResult)){
			try {
				JSONObject json = new JSONObject(tencentResult);
				int errorCode = json.getInt("errcode");
				if( errorCode != 0 ){
					// Local credentials are dropped before the server copy is tried, so a failure
					// on both paths leaves the account cleared.
					weibo.removeAccount();
					Log.i("WeiboShare","读腾讯的本地数据失败");
					AuthorizationInfor infor = DataInterface.requestToGetPlatformToken(weibo.getId());
					// When the server returns no record, the string "null" is sent in place of
					// both values.
					params.put("access_token", infor!=null ? infor.token:"null");
					params.put("openid", infor!=null ? infor.userId:"null");
					tencentResult = HttpUtil.requestByGet(url, params, 1);
					json = new JSONObject(tencentResult);
					errorCode = json.getInt("errcode");
					if(errorCode != 0){
						Log.i("WeiboShare","读取服务器的腾讯数据失败");
					}else{
						Log.i("WeiboShare","读取腾讯服务端数据成功");
						weibo.removeAccount();
						weibo.getDb().putToken(infor.token);
						weibo.getDb().putUserId(infor.userId);
						weibo.getDb().putExpiresIn(infor.expiresIn);
						flag = true ;
					}
				}else{
					Log.i("WeiboShare","读取腾讯本地数据成功");
					flag = true ;
				}
				
			} catch (JSONException e) {
			}
		}
		// A JSONException, including one from a missing errcode field, skips every assignment, so
		// flag stays false.
		return flag ;
	}

	/**
	 * Runs the same two-step check as the Tencent version, but success means the users/show
	 * response has no error key. The server fallback sends empty strings when no record exists. A
	 * second failure removes the account again.
	 */
	public boolean isLocalSinaValid(){
		boolean result = false ;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", weibo.getDb().getToken());
		params.put("uid", weibo.getDb().getUserId());
		params.put("source", weibo);
		String url = "https://api.weibo.com/2/users/show.json";
		String sinaResult = HttpUtil.requestByGet(url, params, 1);
		if(!StringUtils.isEmpty(sinaResult)){
			try {
				JSONObject json = new JSONObject(sinaResult);
				if(json.has("error")){
					weibo.removeAccount();
					Log.i("WeiboShare","读取新浪的本地数据失败");
					AuthorizationInfor infor = DataInterface.requestToGetPlatformToken(weibo.getId());
					params.put("access_token", infor!=null ? infor.token:"");
					params.put("uid", infor!=null ? infor.userId:"");
					sinaResult = HttpUtil.requestByGet(url, params, 1);
					json = new JSONObject(sinaResult);
					if(json.has("error")){
						Log.i("WeiboShare","读取新浪的网络数据失败");
						weibo.removeAccount();
					}else{
						Log.i("WeiboShare","读取新浪网络数据成功");
					    weibo.getDb().putToken(infor.token);
					    weibo.getDb().putUserId(infor.userId);
					    weibo.getDb().putExpiresIn(infor.expiresIn);
						// getString throws when screen_name is absent, which skips result = true,
						// so such a response counts as invalid.
						json.getString("screen_name");
					    result = true ;
					}
				}else{
					Log.i("WeiboShare","读取新浪本地数据成功");
					result = true ;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result ;
	}
	
	/**
	 * Builds the post from the edited text with the share_url extra appended, attaching the cached
	 * image when imageUrl is set. It then calls share on a platform looked up again by the same
	 * name, on a new thread when weibo.isValid() is false and on the UI thread otherwise.
	 */
	private void share(){
		final Platform.ShareParams sp = new Platform.ShareParams();
		if (!StringUtils.isEmpty(imageUrl)){
		// Points at the file the image worker caches for imageUrl, the same image previewed in
		// initView.
		String path = Util.createFilePath(AppContext.mImageWorker.cacheDir, imageUrl);
		sp.imagePath = path ;
		}
		// String concatenation turns a missing share_url extra into the text "null".
		sp.text = content.getText().toString()+getIntent().getStringExtra(ACTION_SHARE_URL);
		showShortToast("分享中...");
		if(!weibo.isValid()){
			new Thread(){
				@Override
				public void run() {
					ShareSDK.getPlatform(WeiboShareActivity.this, getIntent().getStringExtra(ACTION_WEIBO_NAME)).share(sp);
				}
			}.start();
		}else {
			ShareSDK.getPlatform(this, getIntent().getStringExtra(ACTION_WEIBO_NAME)).share(sp);	
		}
	}
}
