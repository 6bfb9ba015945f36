/*
 * Shows a single note with its author, attachment, operation line and comments, and lets a
 * logged-in user comment on it, favourite it or share it. onCreate wires the views and listeners,
 * fetches the first ten comments into the list adapter, then asks Note for the note. When handler
 * receives what 0, it stores the reply in the static jsonMap and calls init(), which fills the
 * views and chooses which attachment views to show. Scroll callbacks can start a background reload
 * with cols grown by ten, and pageHander swaps the new list into commentusers on the UI thread.
 * Sending a comment goes through Comment and commentHandler, then reloads with cols one higher.
 * Several listeners read jsonMap and act only once it holds this note's id.
 */
package com.brilazo.mobi.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brilazo.Information.DateFormat;
import com.brilazo.Information.Infor;
import com.brilazo.Information.MoveCommentAdapter;
import com.brilazo.View.FriendlyScrollView;
import com.brilazo.adapters.ConmentAdapter;
import com.brilazo.beans.Commentuser;
import com.brilazo.collection.Comment;
import com.brilazo.collection.Fav;
import com.brilazo.collection.Image;
import com.brilazo.collection.Note;
import com.brilazo.collection.StringUtils;
import com.brilazo.common.image.ImageCache;
import com.brilazo.common.image.ImageLoader;
import com.brilazo.common.image.Util;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is also the click listener for moveButton, the only view its onClick(View) handles.
 */
public class MoveContent extends BaseActivity implements OnClickListener
{
	
	TextView moveText, moveTitle, moveContent, moveWeb, tv_name;
    ImageView moveImageView,lines,line;
    ImageView iv_back;
    ImageView moveRecord;
    TextView moveUserTextView;
    TextView moveEditSize;
    LinearLayout move;
    ImageView userPicture;
    EditText moveEditText;
    Button moveButton,button;
    TextView moveTime, moveClient, moveComment, moveFav;
    /**
     * Static, so it outlives this instance; init() sets it to PIC_URL plus the attachment path
     * when the note's attach id is "4".
     */
    public static String path = null;
    /**
     * Holds the last note reply that handler's case 0 received. Because it is static, it can still
     * hold another note's data when a new screen opens, so listeners compare its note_id with
     * item_id before using it.
     */
    public static Map<String, Object> jsonMap = null;
    private GestureDetector mGestureDetector;
    MoveCommentAdapter commentAdapter;
    private FriendlyScrollView scroll;
    /**
     * Gate for loading more comments. Each scroll callback increments it, and only the step from 0
     * to 1 starts a load. pageHander sets it back to 0 after a full page, or to 1 after a short
     * reply, so later increments pass 1 and no further load starts.
     */
    private int ctrlid = 0;
    Handler handler,commentHandler;
    String item_id;
    Note note;
    LinearLayout layout;
    LinearLayout layout5;
    /**
     * Number of comments requested in the cols query parameter: starts at 10, grows by 10 per
     * load-more and by 1 per sent comment.
     */
    public int cols = 10;
    Fav fav;
    ConmentAdapter aConmentAdapter;
    String address;
    List<Commentuser> commentusers;
    String review_id;
    int position;
    String content;
    ProgressDialog myProgressDialog;
	ImageView busyImageView;
    TextView busyText;
    LinearLayout busyLayout;
    Comment comment;
    ListView moveListView;
    Image image;
    /**
     * Filled by commentHandler from Comment replies; the list view's adapter is built on
     * commentusers, not on this list.
     */
    List<Map<String, Object>> list_Comment = new ArrayList<Map<String, Object>>();
    PopupWindow popWindow;
    /**
     * Set from the isTrue extra; in the share dialog it selects the branch that takes the username
     * from jsonMap's user entry.
     */
    private Boolean isTrue = false;
    boolean fromUser = false;
    SpannableStringBuilder sb = null;
    SpannableStringBuilder name = null;
    String picId = "";
    String urlString = "";
    CallbackImpl callbackImpl=null;
    Bitmap cacheImage = null;
    int id = 0;
    /**
     * Static loader built by initGlobalImageLoader; init() and the share thumbnail use
     * AppContext.mImageWorker instead.
     */
    public static ImageLoader mImageWorker;
    /**
     * Creates and shows a new dialog each call and keeps it in myProgressDialog, which pageHander
     * dismisses, so only the latest dialog is reachable through the field.
     */
    private ProgressDialog showProgressDialog(final String title,
            final String msg) {
        myProgressDialog = new ProgressDialog(this);
        myProgressDialog.setTitle(title);
        myProgressDialog.setMessage(msg);
        myProgressDialog.show();

        return myProgressDialog;

    }
    /**
     * Shown and hidden together with line by setCommentUnderLineVisibility.
     */
    private View arrowLine1, arrowLine2;
    
    @SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initGlobalImageLoader();
		// fromUser and isTrue choose where the share dialog takes its username and image; title,
		// kept in content, is the fallback share text and the title of WeChat messages.
		fromUser = getIntent().getBooleanExtra("fromUser", false);
		item_id = getIntent().getStringExtra("note_id");
		isTrue = getIntent().getBooleanExtra("isTrue", false);
		content = getIntent().getStringExtra("title");
		// The custom title feature must be requested before setContentView and set with
		// setFeatureInt after it, or the title layout cannot be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_movecontent);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		Button left_Button = (Button) this.findViewById(R.id.left_button);
		TextView title_Text = (TextView) this.findViewById(R.id.title_text);
		final Button right_Button = (Button) this.findViewById(R.id.right_button);
		left_Button.setText("返回");
		title_Text.setText("动态内容");
		findViewById(R.id.comment_note_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// An empty cookie is treated as logged out here and in every other login check of
				// this activity.
				if (Infor.getCookie().equals("")) {
					showLoginActivity();
				} else {
					// 把焦点和软键盘显示出来 
					moveEditText.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) moveEditText.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(moveEditText, 0);
				}
			} 
		});
		left_Button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					finish();
			}
		});
		right_Button.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (Infor.getCookie().equals("")) {
					showLoginActivity();
				} else {
					AlertDialog.Builder builder=new AlertDialog.Builder(MoveContent.this);
					String[] items = new String[]{"分享","收藏"};
					builder.setItems(items, new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Index 1 is the favourite item and calls Fav.favNote; index 0, share,
							// falls to default and opens a second dialog with four targets.
							switch (which) {
							case 1:
								fav.favNote(item_id, true);
								break;
								
							default:
								dialog.dismiss();
								AlertDialog.Builder shareBuilder=new AlertDialog.Builder(MoveContent.this);
								// Only indexes 0 and 1 of the share list read this array; indexes
								// 2 and 3 go to WeChat through sendWebUrl.
								final String[] platformName = new String[]{"SinaWeibo","TencentWeibo"};
								String[] name = new String[]{"新浪微博","腾讯微博","微信好友","微信朋友圈"};
								int[] icons = new int[]{R.drawable.logo_sinaweibo,R.drawable.logo_tencentweibo,
										R.drawable.logo_wechat,R.drawable.logo_wechat_friends};
								ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
								// Builds one row per target with the keys name and ico, which the
								// SimpleAdapter maps to R.id.name and R.id.pic in share_item.
								for (int i = 0; i < name.length; i++) {
									Map<String, Object> obj =  new HashMap<String, Object>();
									obj.put("name", name[i]);
									obj.put("ico", icons[i]);
									arrayList.add(obj);
								}
								shareBuilder.setAdapter(new SimpleAdapter(MoveContent.this,
										arrayList, R.layout.share_item, new String[]{"ico","name"}, new int[]{R.id.pic,R.id.name}),
										new DialogInterface.OnClickListener(){
	
									@Override
									public void onClick(DialogInterface dialog0,
											int which0) {
										Intent intent = new Intent();
										intent.setClass(MoveContent.this, WeiboShareActivity.class);
								        // Three sources for the share data: fromUser takes the
								        // username from the intent and the rest from jsonMap,
								        // isTrue takes everything from jsonMap, and otherwise the
								        // image URL and text come from intent extras.
								        if (fromUser) {
								        	// A location without a sign item shares its map picture, a full URL.
								        	if (jsonMap.get("note_attach_id").equals("2")) {
								        		intent.putExtra("share_image", jsonMap.get("sign_item").equals("[]") ? (String) jsonMap.get("attachment") : Infor.PIC_URL
								        						+((Map<String, Object>) jsonMap.get("sign_item")).get("image"));
											} else if (jsonMap.get("note_attach_id").equals("3")) {
											    intent.putExtra("share_image", Infor.PIC_URL+jsonMap.get("attachment"));
											}
									        // Note text under 96 characters is kept whole; longer
									        // text is cut to 93 characters plus three dots, so at
									        // most 96. A 120-character note becomes its first 93
									        // characters followed by "...".
									        intent.putExtra("share_text", "我在#漫游#发现了一条很有意思的动态，不明觉厉，推荐大家看一下！“"
									        		+getIntent().getStringExtra("username")+": "+
									        		(((String)jsonMap.get("note_text")).length() < 96 ? 
									        		jsonMap.get("note_text") : 
									        		((String)jsonMap.get("note_text")).substring(0, 93)+"...")
									        		+"” ");
								        	intent.putExtra("share_url", Infor.PIC_URL+"/note/"+item_id);
	
										} else if (isTrue) {
											if (jsonMap.get("note_attach_id").equals("2")) {
								        		intent.putExtra("share_image", jsonMap.get("sign_item").equals("[]") ? (String) jsonMap.get("attachment") : Infor.PIC_URL
								        						+((Map<String, Object>) jsonMap.get("sign_item")).get("image"));
				        					} else if (jsonMap.get("note_attach_id").equals("3")) {
				        					    intent.putExtra("share_image", Infor.PIC_URL+jsonMap.get("attachment"));
				        					}
									        intent.putExtra("share_text", "我在#漫游#发现了一条很有意思的动态，不明觉厉，推荐大家看一下！“"
									        		+((Map<String, Object>) jsonMap.get("user")).get("user_name")+": "+(((String)jsonMap.get("note_text")).length() < 96 
									        		? jsonMap.get("note_text") : 
									        			((String)jsonMap.get("note_text")).substring(0, 93)+"...")+"” ");
									        intent.putExtra("share_url", Infor.PIC_URL+"/note/"+item_id);
										} else {
											intent.putExtra("share_image", getIntent().getStringExtra("share_image_url"));
									        intent.putExtra("share_text", "我在#漫游#发现了一条很有意思的动态，不明觉厉，推荐大家看一下！“"
									        		+getIntent().getStringExtra("username")+": "+(content.length()< 96 ? 
									        		content : content.substring(0, 93)+"...")+"” ");
									        intent.putExtra("share_url", Infor.PIC_URL+"/note/"+item_id);
										}
										//微信好友与朋友圈直接分享，其余平台进入微博分享页
										if(which0 == 2){
											sendWebUrl(content,intent.getStringExtra("share_text"),false);
										}else if(which0 == 3){
											sendWebUrl(content,intent.getStringExtra("share_text"),true);
										}else{
											intent.putExtra("weibo_name", platformName[which0]);
									        startActivity(intent);
										}
									}
								});
								shareBuilder.show();
								break;
							}
						}
					});
					builder.show();
				}
			}
		});
		iv_back = (ImageView) findViewById(R.id.iv_back);
		userPicture = (ImageView) findViewById(R.id.moveUserPicture);
		// Tapping the avatar of the logged-in user closes this screen and opens tab 4 of
		// MainActivity; any other author opens their profile. Before this note has loaded, the
		// static jsonMap is empty or another note's, and a tap does nothing.
		userPicture.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (jsonMap == null || !item_id.equals(jsonMap.get("note_id"))) {
					return;
				}
				if (!fromUser) {
					if (((Map<String, Object>)jsonMap.get("user")).get("user_id").equals(Infor.getUser_id())) {
						finish();
						startActivity(new Intent(MoveContent.this, MainActivity.class).putExtra("activity_selected_id", 4));
					} else {
						Intent intent = new Intent();
						intent.setClass(MoveContent.this, OtherUserActivity.class);
						// The user_id string goes through StringUtils.toInt with -1 as its second
						// argument.
						intent.putExtra("userId", StringUtils.toInt((String) ((Map<String, Object>)jsonMap.get("user")).get("user_id"),-1));
						intent.putExtra("userName",(String) ((Map<String, Object>)jsonMap.get("user")).get("user_name"));
						intent.putExtra("followme", true);
						startActivity(intent);
					}
				} else {
					if (((Map<String, Object>)jsonMap.get("user")).get("user_id").equals(Infor.getUser_id())) {
						finish();
						startActivity(new Intent(MoveContent.this, MainActivity.class).putExtra("activity_selected_id", 4));
					} else {
						Intent intent = new Intent();
						intent.setClass(MoveContent.this, OtherUserActivity.class);
						intent.putExtra("userId", StringUtils.toInt((String) ((Map<String, Object>)jsonMap.get("user")).get("user_id"),-1));
						intent.putExtra("userName",(String) ((Map<String, Object>)jsonMap.get("user")).get("user_name"));
						intent.putExtra("followme", true);
						startActivity(intent);
					}
					
				}
			}
		});
		move = (LinearLayout) this.findViewById(R.id.move);
		moveUserTextView = (TextView) this.findViewById(R.id.moveUserTextView);
		button=(Button) findViewById(R.id.btn_comment);
		tv_name = (TextView) this.findViewById(R.id.tv_name);
		moveTime = (TextView) this.findViewById(R.id.moveTime);
		moveClient = (TextView) this.findViewById(R.id.moveClient);
		moveComment = (TextView) this.findViewById(R.id.moveCommentNum);
		moveFav = (TextView) this.findViewById(R.id.moveFavNum);
		moveText = (TextView) this.findViewById(R.id.moveText);
		moveTitle = (TextView) this.findViewById(R.id.moveTitle);
		moveContent = (TextView) this.findViewById(R.id.moveContent);
		moveWeb = (TextView) this.findViewById(R.id.moveWeb);
		moveImageView = (ImageView) this.findViewById(R.id.movePicture);
		moveRecord = (ImageView) this.findViewById(R.id.moveRecord);
		lines = (ImageView) this.findViewById(R.id.iv_lines);
		line = (ImageView) this.findViewById(R.id.comment_text_below_image);
		arrowLine1 = this.findViewById(R.id.comment_arrow_line1);
		arrowLine2 = this.findViewById(R.id.comment_arrow_line2);
		layout5 = (LinearLayout) this.findViewById(R.id.layout5);
		busyLayout = (LinearLayout) this.findViewById(R.id.moveBusyLayout);
		busyText = (TextView) this.findViewById(R.id.moveBusyText);
		busyImageView = (ImageView) this.findViewById(R.id.moveBusyPicture);
		// CommonGestureListener returns true from onFling; the FriendlyScrollView receives the
		// detector through setGestureDetector below.
		mGestureDetector = new GestureDetector(this, new CommonGestureListener());
		scroll = (FriendlyScrollView) findViewById(R.id.scrool);
		scroll.setGestureDetector(mGestureDetector);
		scroll.setOnScrollListener(new FriendlyScrollView.OnScrollListener()
		{

			@Override
			public void onScroll(FriendlyScrollView v)
			{

				// First callback: ctrlid goes from 0 to 1, so a load starts and a progress dialog
				// appears. Callbacks during the load push it to 2, 3 and so on and do nothing
				// until pageHander resets it.
				ctrlid++;
				if (ctrlid == 1)
				{
					addMoreData();
					showProgressDialog(null, "正在加载数据，请稍候");
				}
			}
		});
		moveListView = (ListView) this.findViewById(R.id.moveList);
		// A cache colour hint of 0 (transparent) stops the list from filling a solid colour behind
		// its rows while scrolling.
		moveListView.setCacheColorHint(0);
		moveButton = (Button) this.findViewById(R.id.moveButton);
		moveButton.setOnClickListener(this);
		moveEditText = (EditText) this.findViewById(R.id.moveEditText);
		moveEditSize=(TextView)this.findViewById(R.id.moveEditSize);
		moveEditText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The full length drives the counter and the over-limit check, and the trimmed
				// length only the empty check, so spaces count toward the 140 limit while text of
				// only spaces disables sending.
				int textlengths = moveEditText.getText().toString().length();
				int textlengthss = moveEditText.getText().toString().trim().length();
				int maxlengths = 140;
				// The counter appears only once the text spans more than one line. For example,
				// 150 characters on several lines show 150/140 in red and make the send button
				// unclickable, while 100 show 100/140 in white with the button enabled.
				if (moveEditText.getLineCount() > 1) {
					moveEditSize.setVisibility(View.VISIBLE);
					moveEditSize.setText(textlengths + "/" + maxlengths);
					if (textlengths > maxlengths) {
						moveButton.setBackgroundResource(R.drawable.notclickablea);
						moveButton.setTextColor(0xff888888);
						moveButton.setClickable(false);
						moveEditSize.setTextColor(0xffFF0000);
					} else {
						moveButton.setClickable(true);
						moveEditSize.setTextColor(0xffFFFFFF);
						moveButton.setTextColor(0xffFFFFFF);
						moveButton.setBackgroundResource(R.drawable.verify_selector);
					 }
				} else if (textlengthss == 0) {
					moveEditSize.setVisibility(View.GONE);
					moveButton.setClickable(false);
					moveButton.setBackgroundResource(R.drawable.notclickablea);
					moveButton.setTextColor(0xff888888);
				} else {
					moveEditSize.setVisibility(View.GONE);
					moveButton.setClickable(true);
					moveEditSize.setTextColor(0xffFFFFFF);
					moveButton.setTextColor(0xffFFFFFF);
					moveButton.setBackgroundResource(R.drawable.verify_selector);
				}
			}
		});
		// First page: cols asks for 10 comments; addMoreData and refushData rebuild the same URL
		// with a larger cols.
		address = Infor.PIC_URL + "/api2/comment/get?_client_id=2&_version=6.1.0.1&comment_model_id=1&item_id="+ item_id+"&cols="+cols;

		try
		{		
			// Called directly during onCreate; an exception is printed and creation continues with
			// the current commentusers value.
			commentusers = Commentuser.GetLastBean(address);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		aConmentAdapter = new ConmentAdapter(MoveContent.this,commentusers);

		moveListView.setAdapter(aConmentAdapter);

		moveListView.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
			{
				// ConmentAdapter.isChecked is a static flag that is read here and cleared after
				// every row click, so a click opens the commenter's profile only when the flag was
				// already set.
				if (ConmentAdapter.isChecked) {
					Intent intent = new Intent();
					intent.setClass(MoveContent.this, OtherUserActivity.class);
					intent.putExtra("userId", StringUtils.toInt(commentusers.get(arg2).getUserID().toString(), -1));
					intent.putExtra("userName",commentusers.get(arg2).getUserName());
					intent.putExtra("followme", true);
					startActivity(intent);
				}
				ConmentAdapter.isChecked = false;	
			}
		});
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Case 1 sets the favourite count to fav_count from jsonMap plus one, not to the
				// current text plus one; for example, fav_count "7" shows 8 however often it runs.
				switch (msg.what) {
					case 0:
						jsonMap = (Map<String, Object>)msg.obj;
						init();
						// Comments are requested only after init() has rendered the note; the
						// Comment helper was built with commentHandler.
						comment.getComment("1", item_id, null, null, null, true);
						break;
		
					case 1:
						moveFav.setText(String.valueOf((Integer.parseInt((String) jsonMap.get("fav_count")))+1));
						break;
					
					default:
						break;
				}
			}
		};
		
		commentHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                 super.handleMessage(msg);
                 switch (msg.what) {
                 	case 0:
                 		
                 		// Case 0 rebuilds list_Comment from a comment reply. A count of "0" leaves
                 		// the list empty and hides the line and arrows under the comment area.
                 		list_Comment.clear();
                 		if(((Map<String, Object>)msg.obj).get("count").equals("0")) {
                 			setCommentUnderLineVisibility(View.INVISIBLE);
                         } else {
                        	 JSONParser.getCommentList((Map<String, Object>) msg.obj, list_Comment);
                         }
                 
                 		break;
                 	
                 	case 1:
                 		// Case 1 follows a sent comment. It clears the box, hides the keyboard,
                 		// puts the returned comment first in list_Comment and adds one to the
                 		// count parsed from moveComment's text, so "4" becomes "5".
                 		moveEditText.setText("");
                 		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
                 		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                 		Map<String, Object> map1=(Map<String, Object>) msg.obj;
                 		list_Comment.add(0,(Map<String, Object>) map1.get("return"));
                        moveComment.setText(String.valueOf(Integer.parseInt((String)moveComment.getText())+1));
                        aConmentAdapter.notifyDataSetChanged();
                 		break;
                 	
                 	default:
                 		break;
                 }
            }         
		};
		
		button.setOnClickListener(new OnClickListener()
		{
            @Override
            public void onClick(View v) {
				if (Infor.getCookie().equals("")) {
					showLoginActivity();
				} else if (jsonMap != null && item_id.equals(jsonMap.get("note_id"))) {
					// Opens SendMessage with the note author's name in the fromuser extra.
					Intent intent=new Intent();
					// The author name comes from jsonMap, so a tap before this note has loaded
					// does nothing.
					intent.putExtra("fromuser", (String) ((Map<String, Object>) jsonMap.get("user")).get("user_name"));
					intent.setClass(MoveContent.this, SendMessage.class);
					startActivity(intent);
				}
			}
		});

		// getSingleNote is called last, after both handlers and all views exist, because the
		// handlers write to those views.
		note = new Note(MoveContent.this, handler);
		comment = new Comment(MoveContent.this, commentHandler);
	    fav = new Fav(MoveContent.this, handler);
		note.getSingleNote(item_id, false);
	}
	
	//加载更多
	private void addMoreData() {
		// Load-more worker: waits one second, raises cols by 10, then fetches that many comments
		// off the UI thread. It posts the whole list to pageHander as what 1; for example, cols
		// going from 10 to 20 requests the first 20 comments.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(1000);
					cols += 10;
					String address2 = Infor.PIC_URL+"/api2/comment/get?_client_id=2&_version=6.1.0.1&comment_model_id=1&item_id="+ item_id+"&cols="+cols;
					// 给handler发送一个信息，用于刷新列表
					pageHander.sendMessage(handler.obtainMessage(1,Commentuser.GetLastBean(address2)));

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Bound to the thread that created the activity, so it can change commentusers and the
	 * adapter. Case 1 replaces the list with a load-more reply, and case 2 with the reload after a
	 * comment is sent.
	 */
	private Handler pageHander = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					showProgressDialog(null, "正在加载数据，请稍候");
					break;
				case 1:
					commentusers.clear();
					commentusers.addAll((List<Commentuser>) msg.obj);		
					// A reply shorter than the previous page size ends paging. With cols 20 the
					// threshold is 10, so 9 comments set ctrlid to 1 and block further loads,
					// while 10 or more refresh the adapter and set ctrlid to 0 for the next
					// scroll.
					if (commentusers.size() < cols - 10) {
						myProgressDialog.dismiss();
						ctrlid = 1;	
					} else {
						
						Log.i("tag111111111111", msg.obj+ "//////////////");
						aConmentAdapter.notifyDataSetChanged();
						Log.i("111////", myProgressDialog + "///////////////");
						myProgressDialog.dismiss();
						ctrlid = 0;
					}				
					break;
				case 2 :
					commentusers.clear();
					commentusers.addAll((List<Commentuser>) msg.obj);	
					Log.i("tag111111111111", msg.obj+ "//////////////");
					aConmentAdapter.notifyDataSetChanged();
					Log.i("111////", myProgressDialog + "///////////////");
					break;			
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * After a comment is sent: waits one second, raises cols by 1 (10 becomes 11), and posts the
	 * refetched list as what 2. That case replaces commentusers and refreshes the adapter without
	 * touching ctrlid or the progress dialog.
	 */
	private void refushData() {
	new Thread(new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				Thread.sleep(1000);
				cols ++;
				String rush = Infor.PIC_URL+"/api2/comment/get?_client_id=2&_version=6.1.0.1&comment_model_id=1&item_id="+ item_id+"&cols="+cols;	
				pageHander.sendMessage(handler.obtainMessage(2, Commentuser.GetLastBean(rush)));

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}).start();
	}
	
	/**
	 * Shows or hides the line under the comment image and both arrow lines together.
	 */
	private void setCommentUnderLineVisibility(int visibility) {
		line.setVisibility(visibility); 
        arrowLine1.setVisibility(visibility);
        arrowLine2.setVisibility(visibility);
	}
	
	public void sendComment() {
		// The divider is made visible before sending because a note with zero comments had it
		// hidden by commentHandler.
		setCommentUnderLineVisibility(View.VISIBLE);
		comment.sendComment("1", item_id, moveEditText.getText().toString(), true);
	}
	
	@Override
	public void onClick(View v)
	{
		// The trimmed text is checked: empty shows a prompt dialog, and more than 140 characters
		// shows the limit dialog. Otherwise the comment is sent and the list is reloaded.
		if (v == moveButton) {
			 if (moveEditText.getText().toString().trim().equals("")) {
				Dialog.createNewDialog(MoveContent.this, "请输入评论的内容");
			} else if (moveEditText.getText().toString().trim().length() > 140) {
				Dialog.createNewDialog(MoveContent.this, "评论内容不能超过140字");
			} else {
				sendComment();
				refushData();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Renders jsonMap into the views. It reads the user, operation, client and sign_item entries,
	 * and treats the string "null" and "[]" as absent values. It also sets picId and path for the
	 * tap handlers that initPic() adds.
	 */
	public void init(){
		image = new Image(this);
        String urlString = null;
		String review_url = ""+((Map<String, Object>)jsonMap.get("operation")).get("url");
		final String title = ""+((Map<String, Object>)jsonMap.get("operation")).get("title");
		final String comment_count = ""+jsonMap.get("comment_count");
		final String fav_count = ""+jsonMap.get("fav_count");
		// review is the last path segment of operation.url; a url ending in /review/15 gives "15",
		// which is passed to TravelContent1 when the title is tapped.
		final String review = review_url.substring(review_url.lastIndexOf("/") + 1);
		// The title opens TravelContent1 only for these three operation phrases: a comment was
		// posted, a travelogue was favourited, or a travelogue was posted.
		if (((Map<String, Object>)jsonMap.get("operation")).get("say").equals("发表了评论") || ((Map<String, Object>)jsonMap.get("operation")).get("say").equals("收藏了游记") || ((Map<String, Object>)jsonMap.get("operation")).get("say").equals("发表了游记")) {
		moveTitle.setOnClickListener(new OnClickListener(){
	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MoveContent.this, TravelContent1.class);
				intent.putExtra("review", review);
				intent.putExtra("comment_count", comment_count);
				intent.putExtra("fav_count", fav_count);
				intent.putExtra("title", title);
				startActivity(intent);
			}
		});
		}
        if (jsonMap != null) {
        	AsyncImageLoader.user_sex_id = ((Map<String, Object>) jsonMap.get("user"))
				.get("user_sex_id").toString();

        	final String userSexId = ((Map<String, Object>) jsonMap.get("user")).get("user_sex_id").toString();
        	if (((Map<String, Object>) jsonMap.get("user")).get("avatar_id").toString() != null) {
        		// The avatar is requested at the c65x66 size from its avatar id.
        		urlString = image.getRightImage(((Map<String, Object>) jsonMap.get("user"))
        			.get("avatar_id").toString(), "c65x66");
        	}
        	// user_sex_id "1" picks the male placeholder for the avatar; any other value picks the
        	// female one.
        	if (userSexId.equals("1")) {
        		AppContext.mImageWorker.defaultImage(R.drawable.male_50).loadImage(urlString,
        				userPicture, ScaleType.FIT_XY, ScaleType.FIT_XY);
        	} else {
        		AppContext.mImageWorker.defaultImage(R.drawable.female_50).loadImage(urlString,
        				userPicture, ScaleType.FIT_XY, ScaleType.FIT_XY);
        	}
        	
			// A style path equal to this one falls back to 1.png for the header background loaded
			// into iv_back.
			if (!((Map<String, Object>) jsonMap.get("user")).get("user_style_mobi_small")
				.toString().equals("/img/user_img/mobi_small/r")) {
			urlString = Infor.PIC_URL+ ((Map<String, Object>) jsonMap.get("user"))
				.get("user_style_mobi_small").toString();
			} else {
			urlString = Infor.PIC_URL+ "/img/user_img/mobi_small/1.png";
			}

			// With no attachment id and no sign item, layout5 is hidden; attach id "1" further
			// down hides it as well.
			if (("" + jsonMap.get("note_attach_id")).equals("null")
				&& jsonMap.get("sign_item").equals("[]")) {
			layout5.setVisibility(View.GONE);
			}
			AppContext.mImageWorker.defaultImage(null).loadImage(urlString,iv_back, ScaleType.FIT_XY);
	
			urlString ="";
			// Attach id 3 is an image loaded by its image id at c458x285, and 4 is a voice record
			// whose URL goes to path. 2 is a map picture loaded from the attachment as a full URL;
			// any other id hides the picture.
			if (jsonMap.get("note_attach_id").equals("3")) {
				moveImageView.setVisibility(View.VISIBLE);
				urlString = image.getRightImage((String) jsonMap.get("note_image_id") + "", "c458x285");
				picId = (String) jsonMap.get("note_image_id")+"";
				AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(urlString,
						moveImageView, ScaleType.FIT_XY, 5);
				Log.i("itper", "3---" + urlString);
			} else if (jsonMap.get("note_attach_id").equals("4")) {
				moveImageView.setVisibility(View.GONE);
				moveRecord.setVisibility(View.VISIBLE);
				moveRecord.setImageResource(R.drawable.precord);
				path = Infor.PIC_URL + jsonMap.get("attachment");
				lines.setVisibility(View.GONE);
				Log.i("itper", "4---" + urlString);
			} else if (jsonMap.get("note_attach_id").equals("2")) {
				moveRecord.setVisibility(View.GONE);
				moveImageView.setVisibility(View.VISIBLE);
				AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(
						(String) jsonMap.get("attachment"), moveImageView, ScaleType.FIT_XY);
				lines.setVisibility(View.VISIBLE);
				Log.i("itper", "2---" + urlString);
			} else {
				moveImageView.setVisibility(View.GONE);
				lines.setVisibility(View.GONE);
				Log.i("itper", "0---" + urlString);
			}
        // initPic runs after picId is set, and its tap handlers read jsonMap when tapped.
        initPic();
		// For the plain "说" operation, the user line is shown with empty text.
		if (("" +((Map<String, Object>)jsonMap.get("operation")).get("say")).equals("说")) {
		    moveUserTextView.setVisibility(View.VISIBLE);
			sb = Infor.getUserTextView("", null, "");
			moveUserTextView.setText(sb);
		}
		name = Infor.getUserTextView((String) ((Map<String, Object>) jsonMap.get("user"))
				.get("user_name"), (String) ((Map<String, Object>)jsonMap.get("user"))
				.get("busy_user_id"), "");
		tv_name.setText(name);
		// addtime is turned into display text by DateFormat.getStrTime before being shown.
		moveTime.setText(DateFormat.getStrTime((String) jsonMap.get("addtime")));
		moveComment.setText((String) jsonMap.get("comment_count"));
		moveFav.setText((String) jsonMap.get("fav_count"));

		if (jsonMap.get("client_id").equals("1")) {
			moveClient.setText("来自 " + ((Map<String, Object>) jsonMap.get("client")).get("text"));
		} else if (jsonMap.get("client_id").equals("2")) {
			moveClient.setText("来自 " + ((Map<String, Object>) jsonMap.get("client")).get("text"));
		} else if (jsonMap.get("client_id").equals("3")) {
			moveClient.setText("来自 " + ((Map<String, Object>) jsonMap.get("client")).get("text"));
		} else{
			moveClient.setText("来自 " + ((Map<String, Object>)jsonMap.get("client")).get("text"));
		}
		moveContent.setText((String) jsonMap.get("note_text"));

			// Attach id 1 shows the attachment text in moveWeb and hides layout5.
			if (jsonMap.get("note_attach_id").equals("1")) {
				moveWeb.setVisibility(View.VISIBLE);
				moveWeb.setText((String) jsonMap.get("attachment"));
				layout5.setVisibility(View.GONE);
			} else {
				moveWeb.setVisibility(View.GONE);
			}
			// An empty operation title hides the whole operation row. Otherwise belong decides
			// whether the prefix text is shown, and prev and back wrap the title only when neither
			// is the string "null".
			if (((Map<String, Object>)jsonMap.get("operation")).get("title").equals("")) {
			move.setVisibility(View.GONE);
			} else {
				move.setVisibility(View.VISIBLE);
	
				if (((Map<String, Object>)jsonMap.get("operation")).get("belong").equals("null")) {
				moveText.setVisibility(View.GONE);
	
				if (!((Map<String, Object>)jsonMap.get("operation")).get(
					"prev").equals("null")
					&& !((Map<String, Object>)jsonMap.get("operation"))
						.get("back").equals("null")) {
				moveTitle.setText((String) ((Map<String, Object>)jsonMap.get("operation")).get("prev")
					+ ((Map<String, Object>)jsonMap.get("operation")).get("title")
					+ ((Map<String, Object>)jsonMap.get("operation")).get("back"));
				} else {
				moveTitle.setText((String) ((Map<String, Object>)jsonMap.get("operation")).get("title"));
				}
			} else {
				moveText.setVisibility(View.VISIBLE);
				moveText.setText((String) ((Map<String, Object>) jsonMap.get("operation")).get("belong"));
				moveTitle.setText(" "+ ((Map<String, Object>)jsonMap.get("operation")).get("prev")
				+ ((Map<String, Object>)jsonMap.get("operation")).get("title")
				+ ((Map<String, Object>)jsonMap.get("operation")).get("back"));
			}
		}
		// sign_item "[]" means no sign. Otherwise the sign text and picture replace the user line,
		// using image_id at c610x290 when present and the image path when not.
		if (jsonMap.get("sign_item").equals("[]")) {
			busyLayout.setVisibility(View.GONE);
			busyImageView.setVisibility(View.GONE);
		} else {
		    moveUserTextView.setVisibility(View.GONE);
			busyLayout.setVisibility(View.VISIBLE);

			busyImageView.setVisibility(View.VISIBLE);
	
			busyText.setText((String) ((Map<String, Object>)jsonMap.get("sign_item")).get("text"));

			if ((String)((Map<String, Object>)jsonMap.get("sign_item")).get("image_id") != null) {
				urlString = image.getRightImage((String) ((Map<String,Object>)jsonMap.get("sign_item"))
				.get("image_id") + "", "c610x290");
				AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(urlString,
						busyImageView, ScaleType.FIT_XY);
			} else {
				Log.i("itper", "123");
				urlString = Infor.PIC_URL+ ((Map<String, Object>) jsonMap.get("sign_item")).get("image");
				AppContext.mImageWorker.defaultImage(R.drawable.punch).loadImage(urlString,
						busyImageView, ScaleType.FIT_XY);
			}
			}
	    }
    }
	
    /**
     * Attach id 3 opens PictureBrowse with picId, 2 opens MapBrowse, and other ids ignore the tap;
     * the record view always opens PlayRecord.
     */
    public void initPic() {
		moveImageView.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
	
			if (jsonMap.get("note_attach_id").equals("3")) {
			Intent intent = new Intent();
	
			intent.putExtra("picID", picId);
	
			intent.setClass(MoveContent.this, PictureBrowse.class);
			
	
			startActivity(intent);
			} else if (jsonMap.get("note_attach_id").equals("2")) {
				Intent intent = new Intent();
				intent.setClass(MoveContent.this, MapBrowse.class);
				startActivity(intent);
			}
	
			}
		});
	
	
		moveRecord.setOnClickListener(new OnClickListener() {
	
		@Override
		public void onClick(View v) {
	
		Intent intent = new Intent();
	
		intent.setClass(MoveContent.this, PlayRecord.class);
		startActivity(intent);
		}
		});

	}
    
	/**
	 * Sends a WeChat web page message that links to the note page, with the title and description
	 * given by the caller. The thumbnail is decoded and sampled to about 100 by 100 from the image
	 * cache file for the share_image_url extra.
	 */
	private void sendWebUrl(String title,String descript,boolean toFriends){
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Infor.PIC_URL+"/note/"+item_id;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = descript;
		//缩略图取自分享图片的本地缓存
		Bitmap thumb = ImageLoader.decodeSampledBitmapFromFile(Util.createFilePath(
				AppContext.mImageWorker.cacheDir, getIntent().getStringExtra("share_image_url")), 100, 100);
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// toFriends true posts to the timeline scene; false posts to a chat session.
		req.scene = toFriends ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		api.registerApp("YOUR_WX_APP_ID");
		api.sendReq(req);
    }
    
	/**
	 * Tag for each request: the type followed by the current milliseconds, or the milliseconds
	 * alone when type is null.
	 */
	private String buildTransaction(final String type) {
	    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
    
	@Override
	public void onResume(){
		super.onResume();
		// Checked on each resume, so coming back after logging in elsewhere shows the menu button
		// and the bottom comment bar.
		if (Infor.getCookie().equals("")) {
			((Button) findViewById(R.id.right_button)).setText("登录");
			findViewById(R.id.ll_bottom).setVisibility(View.GONE);
		} else {
			((Button) findViewById(R.id.right_button)).setText("●●●");
			((Button) findViewById(R.id.right_button)).setTextSize(10);
			findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * memCacheSize is one fifth of the app memory class in bytes, using integer division: a memory
     * class of 64 gives 64 × 1048576 / 5 = 13421772 bytes.
     */
    public void initGlobalImageLoader() {
        // Set up the image cache directory
    	ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                "thumbs");
        // Set memory cache to 1/5 of app memory
        cacheParams.memCacheSize = 1024 * 1024 * Util.getMemoryClass(this) / 5;
        mImageWorker = new ImageLoader(this);
        mImageWorker.setImageCache(new ImageCache(MoveContent.this, cacheParams));
        mImageWorker.setLoadingImage(R.drawable.punch);;
    }
    
	/**
	 * Gesture callbacks for the scroll view: only onFling returns true, claiming every fling,
	 * while onDown, single taps and long presses are not consumed.
	 */
	public class CommonGestureListener extends SimpleOnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}

		// 消费所有快速滑动手势
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY)
		{
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {}
	}
}
