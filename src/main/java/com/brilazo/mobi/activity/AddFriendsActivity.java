/*
 * Shows the add-friends screen, where the user finds friends by name or from contacts, or invites
 * them through Sina Weibo, Tencent Weibo or WeChat. onCreate builds the views, then sets up the
 * platforms, then wires the clicks. initData gives each ShareSDK platform a listener and starts a
 * background thread that checks the stored token of each service against its user-info API. When a
 * stored token is rejected, the local account is dropped, a token is fetched from the app server,
 * and the request is retried. Every label change goes through runOnUiThread, because the callbacks
 * and the check thread may run off the UI thread.
 */
package com.brilazo.mobi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.beans.AuthorizationInfor;
import com.brilazo.collection.HttpUtil;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要是添加好友，即绑定新浪微博和腾讯微博，然后进行邀请
 */
public class AddFriendsActivity extends BaseActivity implements
		View.OnClickListener {
	/** 查找好友按钮 */
	private View findFriendsByName;
	/** 从联系人添加好友 */
	private View findFriendsFromContacts;
	
	private View inviteFriendsFromWeixin;
	private View inviteFriendsFromTencentweibo;
	private View inviteFriendsFromSinaweibo;
	private TextView sinaweiboName;
	private TextView tencentweiboName;
	/**
	 * ShareSDK platform handles, set in initData and shared by the listeners, the click handler
	 * names and the background check thread.
	 */
	private Platform pSinaWeibo;
	private Platform pTencentWeibo;

	//微信分享 
	private IWXAPI api;
	
	private Button backButton;
	
	/**
	 * Sent as the source parameter of the Sina user-info request.
	 */
	private String sianAppKey = "YOUR_SINA_APP_KEY";
	/**
	 * Sent as oauth_consumer_key in the Tencent user-info request.
	 */
	private String tencentAppKey = "YOUR_TENCENT_APP_KEY";
	
	
	/**
	 * initView must run first, because initData and initListener use the view fields that it
	 * fills.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this,true);
		initView();
		initData();
		initListener();
	}

	private void initData() {
		backButton.setText("返回");
		ShareSDK.initSDK(this);
		pSinaWeibo = ShareSDK.getPlatform(this, "SinaWeibo");
		pTencentWeibo = ShareSDK.getPlatform(this, "TencentWeibo");
		
		// Tencent reports failures as text holding a JSON body. A nonzero errcode in that body
		// means the stored token was rejected, so the local account is dropped. A text without a
		// body, or a body that cannot be parsed, is ignored and the account is kept.
		pTencentWeibo.setPlatformActionListener(new PlatformActionListener() {
            
            @Override
            public void onError(Platform arg0, int errorcode, Throwable error) {
                Log.i("weibo_bind", "errorcode:"+errorcode+" error:"+error.toString());
                
                String tencentDetail = error.toString();
                try {
                    // For a text like "...: {\"errcode\":...}" parsing starts at the first brace;
                    // with no brace indexOf gives -1, Math.max makes it 0, and the whole text is
                    // tried, which throws and is caught.
                    JSONObject jsonObject = new JSONObject(tencentDetail.substring(Math.max(tencentDetail.indexOf("{"), 0)));
                    if(jsonObject.getInt("errcode") != 0){
                        Log.i("weibo_bind", "tentcent tokenerror");
                        pTencentWeibo.removeAccount();
                    }
                } catch (JSONException e) {
                }
               
            }
            
            @Override
            public void onComplete(Platform arg0, int arg1, final HashMap<String, Object> arg2) {
                // The map holds the user profile; a null map leaves the label unchanged.
                if(arg2!=null){
                    Log.i("weibo_bind", "tencent weibo complete"+arg2.toString());
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Tencent names the display name "nick", while the Sina listener reads
                            // "screen_name".
                            tencentweiboName.setText(arg2.get("nick").toString());
                        }
                    });
                }
                
            }
            
            @Override
            public void onCancel(Platform arg0, int arg1) {
                
            }
        });
		
		pSinaWeibo.setPlatformActionListener(new PlatformActionListener() {
            
            @Override
            public void onError(Platform arg0, int errorcode, Throwable error) {
                 String sinaDetail = error.toString();
                 // Only logs, from the first brace onward or the whole text when none; unlike the
                 // Tencent listener, the Sina account is kept.
                 Log.i("weibo_bind", "errorcode:"+errorcode+" error:"+sinaDetail.substring(Math.max(sinaDetail.indexOf("{"), 0)));
            }
            
            @Override
            public void onComplete(Platform arg0, int arg1, final HashMap<String, Object> arg2) {
                if(arg2!=null){
                    Log.i("weibo_bind", "SINA complete:"+arg2.toString());
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            sinaweiboName.setText(arg2.get("screen_name").toString());
                        }
                    }); 
                }
                
            }
            
            @Override
            public void onCancel(Platform arg0, int arg1) {
                
            }
        });
		
		// Runs last so that both listeners and the view fields are in place before the thread can
		// touch them.
		isValid();
	}

	private void initListener() {
		findFriendsByName.setOnClickListener(this);
		findFriendsFromContacts.setOnClickListener(this);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		inviteFriendsFromSinaweibo.setOnClickListener(this);
		inviteFriendsFromTencentweibo.setOnClickListener(this);
		inviteFriendsFromWeixin.setOnClickListener(this);
	}

	private void initView() {
		// Android requires requestWindowFeature before setContentView; the custom title layout is
		// set after the content.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.add_friends_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		findViewById(R.id.right_button).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_text)).setText("添加好友");
		backButton = (Button) findViewById(R.id.left_button);
		
		findFriendsByName = findViewById(R.id.find_friends_by_name);
		findFriendsFromContacts = findViewById(R.id.find_friends_from_contacts);
		inviteFriendsFromSinaweibo = findViewById(R.id.invite_sinaweibo_friends);
		inviteFriendsFromTencentweibo = findViewById(R.id.invite_tencent_weibo_friends);
		inviteFriendsFromWeixin = findViewById(R.id.invite_weixin_friends);
		
		sinaweiboName = (TextView) findViewById(R.id.bound_sinaweibo_name_text);
		tencentweiboName = (TextView) findViewById(R.id.bound_tencentweibo_name_text);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Each case matches a view that initListener registered with this listener.
		switch (v.getId()) {
		case R.id.find_friends_by_name:
			intent = new Intent(this, FindFriendByNameActivity.class);
			startActivity(intent);
			break;
		case R.id.find_friends_from_contacts:
			intent = new Intent(this, FindFriendFromContactsActivity.class);
			startActivity(intent);
			break;
		case R.id.invite_sinaweibo_friends:
			intent = new Intent();
			// The extra carries the same platform name used with ShareSDK.getPlatform in initData.
			intent.putExtra("weibo_name", "SinaWeibo");
			intent.setClass(this, WeiboInviteActivity.class);
			startActivity(intent);
			break;
		case R.id.invite_tencent_weibo_friends:
			intent = new Intent();
			intent.putExtra("weibo_name", "TencentWeibo");
			intent.setClass(this, WeiboInviteActivity.class);
			startActivity(intent);
			break;
		case R.id.invite_weixin_friends:
			// The WeChat API is created and registered on each tap, using the application context.
			api = WXAPIFactory.createWXAPI(AppContext.myApplication, "YOUR_WEIXIN_APP_ID", true);
			api.registerApp("YOUR_WEIXIN_APP_ID");
			// The invite text embeds the current user's name and id.
			String inviterDes = "我在#漫游#注册了账号 "+Infor.getUserName()+" ，景区门票、住宿、吃饭都打折，不仅能随手发图片、位置、声音，还可以分享精彩游记，获取路书攻略。赶紧来！点击链接注册http://invite.example/join?invite_id="+Infor.getUser_id();
	        WXTextObject textObj = new WXTextObject();
	        textObj.text = inviterDes;
	        WXMediaMessage msg = new WXMediaMessage();
	        msg.mediaObject = textObj;
	        
	        msg.description = inviterDes;

	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        // Makes the request id unique per send, for example "text" plus 12345 gives
	        // "text12345".
	        req.transaction = buildTransaction("text");
	        req.message = msg;
	        // WXSceneSession sends to a chat rather than to moments.
	        req.scene = SendMessageToWX.Req.WXSceneSession;
	        api.sendReq(req);
			break;
		default:
			break;
		}
	}
	
	private String buildTransaction(final String type) {
	    // With a null type the id is just the current milliseconds.
	    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
 
	public void isValid(){
		// Keeps the blocking HTTP requests off the UI thread; Sina is checked first, then Tencent,
		// one after the other.
		new Thread(){
			public void run() {
				isLocalSinaValid();//检验新浪本地数据是否有效
				isLocalTencentWeiboValid();//检验腾讯微博
			};
		}.start();
	}

	//获取腾讯数据	
	public void isLocalTencentWeiboValid(){
		// The same map is reused for the retry, where only access_token and openid are replaced.
		HashMap<String, Object> pro = new HashMap<String, Object>();
		pro.put("oauth_consumer_key", tencentAppKey);
		pro.put("access_token", pTencentWeibo.getDb().getToken());
		pro.put("format", "json");
		pro.put("oauth_version", "2.a");
		pro.put("openid", pTencentWeibo.getDb().getUserId());
		String tencentResult = HttpUtil.requestByGet("http://open.t.qq.com/api/user/info", pro, 1);
		// When the result counts as empty, the check stops with no change to the label or the
		// stored account.
		if (StringUtils.isEmpty(tencentResult)) {
			return;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(tencentResult);
			// An errcode of 0 means the locally stored token was accepted.
			if(jsonObject.getInt("errcode") != 0){
			    pTencentWeibo.removeAccount();//删除本地数据
			    Log.i("weibo_bind", "读腾讯的本地数据失败");
			    // When the server has no token for this platform, the literal text "null" is sent
			    // as token and openid.
			    AuthorizationInfor netTencentWeibo = DataInterface.requestToGetPlatformToken(pTencentWeibo.getId());
			    pro.put("access_token", netTencentWeibo == null ? "null" : netTencentWeibo.token);  
                pro.put("openid", netTencentWeibo == null ? "null" : netTencentWeibo.userId);  
                tencentResult = HttpUtil.requestByGet("http://open.t.qq.com/api/user/info", pro, 1);
                // A retry body that is not JSON throws JSONException, caught below, and the label
                // stays as it was.
                jsonObject = new JSONObject(tencentResult);
                if(jsonObject.getInt("errcode") != 0){
                    Log.i("weibo_bind", "读取服务器的腾讯数据失败");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tencentweiboName.setText("未绑定");
                        }
                    });
                }else{
                    //更新本地数据
                    Log.i("weibo_bind", "读取腾讯服务端数据成功");
                    // The stored account is cleared, then the server token, user id and expiry are
                    // written, so later checks start from them.
                    pTencentWeibo.removeAccount();
                    pTencentWeibo.getDb().putToken(netTencentWeibo.token);
                    pTencentWeibo.getDb().putUserId(netTencentWeibo.userId);
                    pTencentWeibo.getDb().putExpiresIn(netTencentWeibo.expiresIn);
                    // The nickname sits inside the "data" object of the response.
                    final String name2 = jsonObject.getJSONObject("data").getString("nick");
                    
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tencentweiboName.setText(name2);
                        }
                    });
                
                    
                }
			}else{
			    Log.i("weibo_bind", "读取腾讯本地数据成功");
			    final String name1 = jsonObject.getJSONObject("data").getString("nick"); 
			    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tencentweiboName.setText(name1);
                    }
                });
			}
		} catch (JSONException e) {
		}
		
	}

	/**
	 * 
	 * @return
	 * true 新浪数据有效（本地数据或从服务器重新获取的数据）
	 * false 表示未能获取有效的新浪数据
	 */
	public boolean isLocalSinaValid(){
		// Stays false unless a screen_name is read, from the local token or the server one.
		boolean valid = false;
		HashMap<String, Object> pro = new HashMap<String, Object>();
		String url = "https://api.weibo.com/2/users/show.json";
		pro.put("access_token", pSinaWeibo.getDb().getToken());
		pro.put("uid", pSinaWeibo.getDb().getUserId());
		pro.put("source", sianAppKey); 
		String sinaResult = HttpUtil.requestByGet(url, pro, 1);
		if (StringUtils.isEmpty(sinaResult)) {
			return false;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(sinaResult);
			// Sina marks a rejected request with an "error" key instead of an error code.
			if(jsonObject.has("error")){
			    pSinaWeibo.removeAccount();//删除本地数据
			    Log.i("weibo_bind", "读取新浪的本地数据失败");
                AuthorizationInfor authorizationInfor = DataInterface.requestToGetPlatformToken(pSinaWeibo.getId());
                // A missing server token is sent as empty strings.
                pro.put("access_token", authorizationInfor == null ? "" : authorizationInfor.token);  
                pro.put("uid", authorizationInfor == null ? "" : authorizationInfor.userId);
                sinaResult = HttpUtil.requestByGet(url, pro, 1);
                jsonObject = new JSONObject(sinaResult);
                if(jsonObject.has("error")){
                    Log.i("weibo_bind", "读取新浪的网络数据失败");
                    valid = false;
                    // The account is dropped again, so the local store is empty after both
                    // attempts fail.
                    pSinaWeibo.removeAccount();  
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sinaweiboName.setText("未绑定");
                        }
                    });
                    
                }else{
                    //更新本地数据
                    Log.i("weibo_bind", "读取新浪网络数据成功");
                    // The server token passed the check, so it becomes the local credential.
                    pSinaWeibo.getDb().putToken(authorizationInfor.token);
                    pSinaWeibo.getDb().putUserId(authorizationInfor.userId);
                    pSinaWeibo.getDb().putExpiresIn(authorizationInfor.expiresIn);
                    final String name2 = jsonObject.getString("screen_name");
                    
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sinaweiboName.setText(name2);
                        }
                    });
                    valid = true;
                
                    
                }
			}else{
			    Log.i("weibo_bind", "读取新浪本地数据成功");
			    final String name1 = jsonObject.getString("screen_name"); 
			   
			    valid = true;
			    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sinaweiboName.setText(name1);
                    }
                });
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Parse failures, such as a missing screen_name, leave valid at its last value.
		return valid;
	}
	
}
