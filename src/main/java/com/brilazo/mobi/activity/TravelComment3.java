/*
 * Shows the comment list for the travel review named by the "review_id" extra, and lets the user
 * post a comment on the review or a reply to a comment. Loading runs on background threads:
 * getData fetches the first page and getMoreData the next one. Both hand the result to handler on
 * the main thread, which uses the shared clear flag to decide whether to replace or append to list
 * before refreshing the adapter. The input area switches between an edit button and a text box,
 * and a global layout listener folds an empty box back into the button. position and
 * istravelEditText are set by the click handlers and decide where a post is sent.
 */
package com.brilazo.mobi.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilazo.Information.Infor;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.adapters.TravelCommentAdapter;
import com.brilazo.beans.Comment;
import com.brilazo.collection.NetUtil;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;

public class TravelComment3 extends BaseActivity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener,AdapterView.OnItemClickListener{
	
	ListView listview;
	TravelCommentAdapter traveAdapter;
	InputMethodManager inputmethodmanager;
	Comment comment;
	List<Comment> list;
	/**
	 * Index in list of the comment being replied to; -1 means the review itself. onClick checks
	 * that it is inside list before using it.
	 */
	int position;
	ProgressDialog dialog;//进度条
	public final int LOAD_DATA = 0X01;
	Button travelCommentButton;//文本框点击后的发表按钮
	Button travelEditButton;//编辑按钮
	TextView travelEditSize;//输入的字数
	EditText travelEditText ;//文本框点击后的文本编辑框
	PullToRefreshView pulltorefreshView;
	/**
	 * Written by the loading thread before it sends its message, and read by handler: true
	 * replaces list (first page), false appends (next page).
	 */
	boolean clear = false;
	/**
	 * Becomes true once the edit button has opened the text box; until then the send button skips
	 * validation and posting and only reloads.
	 */
	boolean istravelEditText = false;
	String review_id;

	private View linearLayout;
	/**
	 * Set by the edit button. The layout listener clears it once the height gap passes 450, and
	 * while it is false every layout pass takes the closing branch.
	 */
	private boolean isOpen = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a network the layout is never inflated and initActivity never runs, so the
		// activity shows only the toast.
		if (!NetUtil.isNetworkConnected(this)) {
			
			Toast.makeText(TravelComment3.this, "无网络", 3).show();
			
		} else {
			if (list != null) {
				list.clear();
			}

			initActivity();
			Log.i("xiao", "zouzhele");
		}
	}
	
	@SuppressWarnings("unchecked")
	public void initActivity() {
		review_id =getIntent().getStringExtra("review_id");
		Log.i("xiao", "review============="+review_id);
		// Android requires window features to be requested before setContentView; the custom title
		// layout is set with setFeatureInt after the content is in place.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.travelcomment);
		comment = new Comment();
		list = new ArrayList<Comment>();
		/** 得到inputMethodManager的实例 */
		inputmethodmanager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		left_Button.setText("返回");
		left_Button.setOnClickListener(this);
		title_Text.setText("游记评论");
		right_Button.setVisibility(View.GONE);
		
		pulltorefreshView=(PullToRefreshView)findViewById(R.id.travel_comment_refresh);
		//设置刷新的事件监听
		pulltorefreshView.setOnHeaderRefreshListener(this);
		pulltorefreshView.setOnFooterRefreshListener(this);
		
		listview = (ListView) findViewById(R.id.travel_comment_listview);
		listview.setScrollbarFadingEnabled(true);//没有浏览的时候，滚动条隐藏
		travelCommentButton = (Button)findViewById(R.id.travelCommentButton);
		travelCommentButton.setOnClickListener(this);
		travelEditSize = (TextView)findViewById(R.id.travelEditSize);
		travelEditText = (EditText)findViewById(R.id.travelEditText);
		//对编辑框焦点的监听
		travelEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				//获取焦点
				if(travelEditText.hasFocus()){
					Log.i("xiao", "输入框获得了焦点");
					inputmethodmanager.showSoftInput(v, 0);
				//失去焦点
				}else{
					Log.i("xiao", "输入框失去了焦点");
					inputmethodmanager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		//文本框输入事件监听
		travelEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			// 修改之后的文本信息
			@SuppressWarnings("unused")
			public void afterTextChanged(Editable s) {
				// 实时记录输入的字数
				int textlengths = travelEditText.getText().toString().length();
				//实时记录输入的实际字数（去掉首尾空白）
				int textlengthss = travelEditText.getText().toString().trim().length();
				// The same 140 limit that onClick enforces. For example, 150 characters show
				// "150/140" in red and disable the send button. The raw length counts surrounding
				// spaces, while the empty check below uses the trimmed length.
				int maxlengths = 140;
                //多于一行时才显示字数
				if (travelEditText.getLineCount() >1) {
					travelEditSize.setVisibility(View.VISIBLE);
					travelEditSize.setText(String.valueOf(textlengths) + "/"+ maxlengths);//这里显示文本框输入的字数
					if (textlengths > maxlengths) {
						//功能是设置这个按钮的背景
						travelCommentButton.setBackgroundResource(R.drawable.notclickablea);
						//设置这个按钮不可能点击
						travelCommentButton.setClickable(false);
						//设置这个按钮上面的字体颜色
						travelCommentButton.setTextColor(Color.GRAY);
						//设置输入框已经输入的字数的颜色
						travelEditSize.setTextColor(Color.RED);
					} else {
						travelEditSize.setTextColor(Color.WHITE);
						travelCommentButton.setTextColor(Color.WHITE);
						travelCommentButton.setClickable(true);
						travelCommentButton.setBackgroundResource(R.drawable.verify_selector);
					}
				} else {
					if (textlengthss == 0){
						travelEditSize.setVisibility(View.GONE);
						travelCommentButton.setClickable(false);
						travelCommentButton.setBackgroundResource(R.drawable.notclickablea);
						travelCommentButton.setTextColor(Color.GRAY);
						
					}else{
						travelEditSize.setVisibility(View.GONE);
						travelCommentButton.setClickable(true);
						travelEditSize.setTextColor(Color.WHITE);
						travelCommentButton.setTextColor(Color.WHITE);
						travelCommentButton.setBackgroundResource(R.drawable.verify_selector);
					}
				}
			}
		});
		
		travelEditButton = (Button)findViewById(R.id.travelEditButton);
		travelEditButton.setOnClickListener(this);
		listview.setCacheColorHint(0);
		// handler runs on the main thread, so it can only process the first LOAD_DATA after
		// initActivity returns. This ensures traveAdapter is assigned before handleMessage uses
		// it, even though getData starts first.
		showDialog(TravelComment3.this);
		getData();
		//traveAdapter传列表数据
		traveAdapter = new TravelCommentAdapter(list, this);
		Log.i("xiao", "+++++"+list.size());
		listview.setAdapter(traveAdapter);
		listview.setOnItemClickListener(this);
		//主布局对象
		linearLayout = findViewById(R.id.travel_comment_linearlayout);
		// Detects the soft keyboard by comparing the root view height with the main layout height
		// on each layout pass.
		linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			//用来保存前一个高度
			private int preHeight = 0;
			//用来记录全局窗口的距离第一次变化回调
			private int num = 0;
			 //用来记录软键盘弹出的次数
			private int openNum = 0;
			
			@Override
			public void onGlobalLayout() {
				
				num++;
				//根视图与主布局的高度差
				int height_differ = linearLayout.getRootView().getHeight() - linearLayout.getHeight();
				System.out.println("height differ = "+ height_differ
						+ "linearLayout.getRootView().getHeight() = "
						+ linearLayout.getRootView().getHeight()
						+ "linearLayout.getHeight() = "+ linearLayout.getHeight());
				// Only the first callback stores the gap in preHeight.
				if (num == 1) {
					preHeight = height_differ;
				}
					//软键盘弹出判断条件
				if (height_differ > 450 && isOpen) {
					openNum++;
					Log.i("xiao", "open");
					isOpen = false;
				} else if (!isOpen) {
					//判断文本框里是否有成功输入文字,如果里面无任何文字，则软键盘缩小后隐藏文本输入框
					if (travelEditText.getText().toString().equals("")){
						travelEditButton.setVisibility(View.VISIBLE);
						travelEditText.setVisibility(View.GONE);
					}
					Log.i("xiao", "close");
					
				}
			}
		});
	}

	public void getData() {
		new Thread() {
			public void run() {
				try {
					// Marks this result as a full replacement before the message is built.
					clear = true;
					Message message = new Message();
					// The one-second pause runs before the request. sleep is the only source of
					// InterruptedException here. The fourth argument is null, whereas getMoreData
					// passes the id of the last loaded comment.
					sleep(1000);
					message.obj = NetUtil.getJson(NetUtil.getUrl("comment/get","2", review_id, null, null, "1"), "1");
					message.what = LOAD_DATA;
					handler.sendMessage(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}.start();
	}
	//上拉加载更多时调用
	public void getMoreData() {
		new Thread() {
			public void run() {
				clear = false;
				Message message = new Message();
				// Passes the comment_id of the last item so the request continues after what is
				// already shown; list must hold at least one comment here.
				message.obj = NetUtil.getJson(NetUtil.getUrl("comment/get","2", review_id,list.get(list.size() - 1).getComment_id(), null, "1"), "1");
				// An empty page sends no message, so list stays unchanged, and only the refresh
				// animations are stopped, through load on the UI thread.
				if (((List<Comment>) message.obj).size() == 0) {
					runOnUiThread(new Runnable() {

						public void run() {
							load();
						}
					});
				} else {
					message.what = LOAD_DATA;
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message also resets the input area: it hides the keyboard, clears the text and
			// swaps the box back to the edit button, so the box is folded after each post and
			// reload.
			inputmethodmanager.hideSoftInputFromWindow(travelEditText.getWindowToken(), 0); 
			travelEditText.setText("");
			travelEditButton.setVisibility(View.VISIBLE);
			travelEditText.setVisibility(View.GONE);
			switch (msg.what) {
			// 在这里添加得到评论列表之后的处理事件
			case LOAD_DATA:
				// For example, a first page of 10 after clear=true leaves 10 items, and a
				// following page of 10 with clear=false makes 20.
				if (clear) {
					list.clear();
				}
				list.addAll((List<Comment>) msg.obj);
				traveAdapter.notifyDataSetChanged();
				// Closes the dialog last stored by showDialog and ends both pull-refresh
				// animations through load.
				dialog.dismiss();
				load();
				break;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
            Log.i("xiao", "zouzhele");
			finish();
			break;
		case R.id.travelEditButton:
			//点击编辑按钮出现输入框
			isOpen = true;
	        Log.i("xiao", "isOpen::" + isOpen);
			travelEditText.setHint("请输入评论内容");
			travelEditButton.setVisibility(View.GONE);
			travelEditText.setVisibility(View.VISIBLE);
			travelEditText.setFocusable(true); 
			travelEditText.requestFocus(); //auto fucus
			travelEditText.setFocusableInTouchMode(true);
			istravelEditText = true;
			position = -1; // 直接点编辑是评论游记；回复时onItemClick随后记下行
			break;
		case R.id.travelCommentButton:
			String travelCommentText = travelEditText.getText().toString();
			// Validation runs only when the text box was opened. The 140 limit matches the live
			// counter, and on failure break leaves without sending or reloading.
			if (istravelEditText) {
				//拿到每条评论的输入内容
				Log.i("xiao", "travelCommentText = ="+travelCommentText );
				if (travelCommentText.length() > 140) {
					//创建一个dialog
					Dialog.createNewDialog(this, "评论内容不能超过140字");
					break;
				} else if (travelCommentText.equals("") || travelCommentText == null) {
					Dialog.createNewDialog(this, "内容不能为空");
					break;
				}
			}
			Log.i("xiao", "list.size():"+list.size());
			// Picks the target. A position of -1 or one outside list goes to the review with "2"
			// and review_id. An in-range comment whose getSecondCooment is true is replied to with
			// "3" and its comment_id. Any other comment falls back to the review.
			if(istravelEditText){
				if(position < 0 || position >= list.size()){
					sendComment("2", review_id, travelCommentText);
				}else if (list.get(position).getSecondCooment()) {
					sendComment("3", list.get(position).getComment_id(), travelCommentText);
				} else {
					sendComment("2", review_id, travelCommentText);
				}
				
			}

			// The toast and reload start right after sendComment launches its thread, without
			// waiting for the post; getData's one-second sleep is the only gap before the list is
			// fetched again.
			Toast.makeText(TravelComment3.this, "操作成功", 3).show();
			showDialog(TravelComment3.this);
			getData();
			break;
		}

	}
	//发表评论
	public void sendComment(String modle_id,String item_id, String comment_text) {
		// Final copies let the anonymous Thread capture the arguments.
		final String var_modelid = modle_id;
		final String var_itemid1 = item_id;
		final String var_comment_text = comment_text;
		
		new Thread() {
			public void run() {
				NetUtil.sendComment("comment/create",var_modelid, var_itemid1, "2", var_comment_text);
			};
		}.start();
	}
	
	//上拉加载更多事件
	public void onFooterRefresh(PullToRefreshView view) {
		// Both refresh callbacks wait one second on the view's message queue before loading; load
		// later ends the animation.
		pulltorefreshView.postDelayed(new Runnable() {

			public void run() {
				getMoreData();
			}
		}, 1000);
	}

	public void onHeaderRefresh(PullToRefreshView view) {
		pulltorefreshView.postDelayed(new Runnable() {

			public void run() {
				getData();
			}
		}, 1000);
	}

	/**
	 * Ends both header and footer refresh, whichever one started the load.
	 */
	public void load() {
		pulltorefreshView.onFooterRefreshComplete();
		pulltorefreshView.onHeaderRefreshComplete();
	}
	//点击列表中的button回复时，自动弹出键盘
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		//item条目的监听事件
		
		Comment comment = list.get(position);
		Log.i("xiao", "///////////////"+ Infor.getUser_id()+"//////////////////////////"+comment.getUser_id());
		//回复时是二级评论
		if (comment.getSecondCooment()) {
            travelEditButton.performClick(); //Automate the button clicks when the keyboard will pop up  	
            this.position = position;
		}else{
				// Tapping any other item closes the box and discards the typed text.
				travelEditButton.setVisibility(View.VISIBLE);
				travelEditText.setVisibility(View.GONE);
				travelEditText.setText("");
		}
		//评论的reply字段为真时打开该用户的页面
		if (comment.getReply()) {
			Log.i("xiao", "Comment.getUser_id()::::::::::::::::::::"+comment.getUser_id());
			//当第一个id等于用户id时，回转到用户页面
			if(comment.getUser_id().equals(Infor.getUser_id())){
				Intent intent = new Intent();  
				intent.setClass(this, MainActivity.class);  
				intent.putExtra("activity_selected_id",4);   
				startActivity(intent); 
			}else{
				Intent intent = new Intent(this, OtherUserActivity.class);
				intent.putExtra("userId", StringUtils.toInt(comment.getUser_id(),-1));
				intent.putExtra("userName", comment.getUser_username());
				intent.putExtra("followme", true);
				startActivity(intent);
			}
		}
		// The flag is cleared after every tap, so a later tap on the same item navigates only if
		// it is set true again.
		comment.setReply(false);
	}
	
	/**
	 * Creates a new dialog on each call and overwrites the field, so handler dismisses only the
	 * most recent one.
	 */
	public void showDialog(Context context) {
		dialog = new ProgressDialog(context);
		dialog.setTitle("加载数据");
		dialog.setMessage("加载中，请稍候");
		dialog.show();
	}

	/**
	 * For request code 2000 with RESULT_OK, the "comment" extra, which TravelComment4 returns, is
	 * posted as a reply to the item at position as onItemClick left it, and the list is then
	 * reloaded.
	 */
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2000:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				String comment = extras.getString("comment");
				sendComment("3",list.get(position).getComment_id(), comment);
				Toast.makeText(TravelComment3.this, "操作成功", 3).show();
				showDialog(TravelComment3.this);
				getData();

			}
		}
	}
}
