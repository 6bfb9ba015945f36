/*
 * Shows one ListView for three kinds of message, chosen from a popup under the header title:
 * system (1), private (2) and comments on me (3). A fresh load sets clear to true and sets
 * messageType, and getMore* sets clear to false and sends a paging cursor so the reply is
 * appended. The Handler, on what 0, may clear the one shared list, parses the reply into it, swaps
 * in the matching adapter and calls onLoad to end pull-to-refresh. Counts from the "updateui"
 * broadcast or the launching intent go through setIntentData into the popup labels and then open
 * the popup.
 */
package com.brilazo.mobi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brilazo.Information.Infor;
import com.brilazo.Information.MsgAdapter;
import com.brilazo.Information.SystemMsgAdapter;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.collection.Message;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 消息类
 * 
 * 
 */
public class MessageActivity2 extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener
{

	ListView listView;
	MsgAdapter msgadapter;
	SystemMsgAdapter systemAdapter;
	/**
	 * One static list backs both adapters. The handler clears or extends it in place, then swaps
	 * the ListView's adapter to match messageType.
	 */
	public static List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
	Message message;
	Handler handler;
	/**
	 * 2 means private messages and 3 means comments on me. Every fetch sets it before sending, and
	 * the handler, row clicks, refresh and the title all read it.
	 */
	int messageType=1;//1表示系统消息。。。。。
	Button btn_popup_one,btn_popup_two,btn_popup_three;  //申明三个主消息按钮
	View contentView;
	PopupWindow m_popupWindow;
	/**
	 * True for a fresh load and false for paging. The handler reads it when the reply arrives, not
	 * when the request was sent.
	 */
	boolean clear = false;
	private View noLoginView;
	/**
	 * The three count constants are the intent extra keys that setIntentData reads.
	 */
	public static final String ACTION_NOTIC_UPDATE_COUNT = "notic_count";	//系统消息推送事件
	public static final String ACTION_MESSAGE_UPDATE_COUNT = "message_count";	//短消息推送事件
	public static final String ACTION_COMMENT_UPDATE_COUNT = "comment_count";//评论我的推送事件
	public static final String ACTION_COMMENT_UPDATE_TRUE = "true";
	private UpdateUiReceiver mUpdateUiReceiver;
	PullToRefreshView mPullToRefreshView;//刷新下拉
	
	/**
	 * These counts hold the values from the last intent passed to setIntentData.
	 */
	private int noticCount;//系统信息推送
	private int messageCount;//短信息推送
	private int commentCount;//评论信息推送
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thirdlayout2);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.messagerefresh);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		listView=(ListView)findViewById(R.id.msglistview);
		// Hidden until onLoad finds at least one row.
		mPullToRefreshView.setVisibility(View.GONE);
		listView.setCacheColorHint(0);
		msgadapter=new MsgAdapter(MessageActivity2.this,list);
		// Both adapters wrap the same list, so a swap changes only how the rows are drawn.
		systemAdapter=new SystemMsgAdapter(MessageActivity2.this,list);
		
		handler=new Handler()
		{
			@Override
			public void handleMessage(android.os.Message msg)
			{
				super.handleMessage(msg);
				switch(msg.what)
				{
				case 0:
					if(clear)
					{
						list.clear();
						listView.invalidate();
					}
					if(messageType==1)   //系统消息。。。
					{
						// System rows are parsed with getDataList. setAdapter runs only when the
						// current adapter is of the other kind.
						JSONParser.getDataList((Map)msg.obj,list);
						ListAdapter myAdapter=listView.getAdapter();
						if(!(myAdapter instanceof SystemMsgAdapter))
						{
							listView.setAdapter(systemAdapter);
						}
					}
					else if(messageType==2)    //短消息，，，，
					{
						JSONParser.getCommentList((Map)msg.obj,list);
						ListAdapter myAdapter=listView.getAdapter();
						if(!(myAdapter instanceof MsgAdapter))
						{
							listView.setAdapter(msgadapter);
						}
					} else if (messageType == 3) { // 评论我的
						// Comment rows are parsed like system rows but drawn with MsgAdapter.
						JSONParser.getDataList((Map) msg.obj, list);
						ListAdapter myAdapter=listView.getAdapter();
						if(!(myAdapter instanceof MsgAdapter))
						{
							listView.setAdapter(msgadapter);
						}
					}
					onLoad();
					break;
				// These codes add no rows but still end the header and footer refresh states.
				case 3:
				case 4:
					onLoad();
					break;
				}
			}
		};
		contentView=getLayoutInflater().inflate(R.layout.popup, null,true);
		btn_popup_one=(Button)contentView.findViewById(R.id.btn_popup_one);
		btn_popup_two=(Button)contentView.findViewById(R.id.btn_popup_two);
		btn_popup_three=(Button)contentView.findViewById(R.id.btn_popup_three);
		noLoginView = findViewById(R.id.no_login);
		btn_popup_one.setText("系统消息");
		btn_popup_two.setText("用户私信");
		btn_popup_three.setText("评论我的");
		// Setting the background drawable and outside touch lets a tap outside the popup dismiss
		// it.
		m_popupWindow=new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		m_popupWindow.setOutsideTouchable(true);
		
		message=new Message(MessageActivity2.this,handler);
		m_popupWindow.dismiss();
		MainActivity.titleTextView.setText("系统消息");
		btn_popup_one.setText("系统消息");
		resetPopupBtnTextColor(btn_popup_one);
		// The first load is system messages, with a dialog.
		getSystemMessage(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				if(messageType==1)
				{
					Intent i=new Intent(MessageActivity2.this,SystemMsgContent.class);
					i.putExtra("position", position);
					startActivity(i);
				}
				else if(messageType==2)
				{
					Intent i=new Intent(MessageActivity2.this,MessageContent.class);
					i.putExtra("position", position);
					startActivity(i);
				}
				else if(messageType==3)
				{
					// For comments, the row's keys choose the target. A row with "review" opens
					// TravelComment3 with review_id. A row with "note" opens MoveContent only when
					// the note is a Map. A row with neither key does nothing. The +"" turns the id
					// into a string, so a missing id becomes "null".
					Map<String, Object> item=list.get(position);
					if(item.containsKey("review"))//评论通知
					{
						Intent commentIntent = new Intent(MessageActivity2.this,TravelComment3.class);
						commentIntent.putExtra("review_id", ((Map)item.get("review")).get("review_id")+"");
						startActivity(commentIntent);
					}else if(item.containsKey("note"))//浏览通知
					{
						Object note = item.get("note");
						if(note instanceof Map)
						{
							Intent intent = new Intent();
							intent.setClass(MessageActivity2.this, MoveContent.class); 
							intent.putExtra("note_id", ((Map<String, Object>)note).get("note_id")+"");
							intent.putExtra("isTrue", true);
							startActivity(intent);
						}
						
					}
				}
			}
		});
		registerMessageReceiver();
	}
	@Override
	public void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		AppContext.removeMessage(MessageActivity2.this,100);//取消提示消息
		super.onResume();
		MainActivity.leftButton.setVisibility(View.VISIBLE);
		MainActivity.imageView.setVisibility(View.VISIBLE);
		MainActivity.layout.setVisibility(View.GONE);
		MainActivity.imageView.setVisibility(View.GONE);
		// An empty cookie counts as logged out: the header offers a login button and the no-login
		// view covers the list.
		if(Infor.getCookie().equals(""))
		{
			MainActivity.rightButton.setVisibility(View.VISIBLE);
			MainActivity.rightButton.setText("登录");
			MainActivity.rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLoginActivity();
				}
			});
			noLoginView.setVisibility(View.VISIBLE);
		}
		else
		{
			MainActivity.leftButton.setText("刷新");
			MainActivity.layout.setVisibility(View.VISIBLE);
			MainActivity.rightButton.setVisibility(View.GONE);
			noLoginView.setVisibility(View.GONE);
		}
		AppContext.removeMessage(MessageActivity2.this,100);//取消提示消息
		//根据当前消息类型设置标题
		if(messageType==1)
		{
			MainActivity.titleTextView.setText("系统消息");
		}
		else if(messageType==2)
		{
			MainActivity.titleTextView.setText("用户私信");
		}
		else if(messageType==3)
		{	
			MainActivity.titleTextView.setText("评论我的");
		}
		// setIntentData removes the count extras from the launching intent, so a later resume
		// reads 0 and does not show the popup again.
		setIntentData(getIntent());
		MainActivity.leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(messageType==1)
				{
					getSystemMessage(true);
				}
				else if(messageType==2)
				{
					getReceiveMessage(true);
				}
				else if(messageType==3)
				{
					getCommentOnMy(true);
				}
			}
		});
		// setOnClickListener makes the title clickable: read first whether it still is not
		boolean loaded = MainActivity.layout.isClickable();
		MainActivity.layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppContext.removeMessage(MessageActivity2.this,100);//取消提示消息
				MainActivity.imageView.setImageResource(R.drawable.up);
				// The popup drops below the header with an up arrow. The dismiss listener puts the
				// down arrow back.
				m_popupWindow.showAsDropDown(MainActivity.header, 0, 0);
			}
		});
		m_popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() 
		{
			@Override
			public void onDismiss()
			{
				MainActivity.imageView.setImageResource(R.drawable.down);
			}
		});
		btn_popup_one.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_popupWindow.dismiss();
				MainActivity.titleTextView.setText("系统消息");
				btn_popup_one.setText("系统消息");
				resetPopupBtnTextColor(btn_popup_one);
				getSystemMessage(true);
			}
		});
		btn_popup_two.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_popupWindow.dismiss();
				MainActivity.titleTextView.setText("用户私信");
				btn_popup_two.setText("用户私信");
				resetPopupBtnTextColor(btn_popup_two);
				getReceiveMessage(true);
			}
		});
		btn_popup_three.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_popupWindow.dismiss();
				MainActivity.titleTextView.setText("评论我的");
				btn_popup_three.setText("评论我的");
				resetPopupBtnTextColor(btn_popup_three);
				getCommentOnMy(true);
			}
		});
		
		if(Infor.getCookie().equals(""))
		{
			MainActivity.imageView.setVisibility(View.GONE);
			MainActivity.titleTextView.setText("消息");
			MainActivity.layout.setClickable(false);
			MainActivity.leftButton.setVisibility(View.GONE);
			
		}
		else
		{
			MainActivity.imageView.setVisibility(View.VISIBLE);
			MainActivity.leftButton.setVisibility(View.VISIBLE);
			// The first logged-in resume, while the title is still not clickable, taps the system
			// button and loads system messages again. Setting the title to not clickable while
			// logged out means the first resume after login does this once more.
			if(!loaded)//初始化，点击一次系统通知消息
			{
				btn_popup_one.performClick();
			}
			MainActivity.layout.setClickable(true);
			
		}
		MainActivity.layout.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 *获取短消息
	 */
	public void getReceiveMessage(boolean isNeedDialog)
	{
		// A fresh load, so the handler clears the list before parsing.
		clear = true;
		messageType=2;
		message.getReceivedMsg(Infor.getUser_id(), null, null, isNeedDialog);
	}
	/**
	 * 获取系统信息
	 */
	public void getSystemMessage(boolean isNeedDialog)
	{
		clear = true;
		messageType=1;
		message.getSystemMsg(null, null, isNeedDialog);
	}
	/**
	 * 获取评论我的信息
	 */
	public void getCommentOnMy(boolean isNeedDialog)
	{
		clear = true;
		messageType=3;
		message.getCommentOnmy(Infor.getUser_id(),null, null, isNeedDialog);
	}
	/**
	 * 获取更多消息
	 */
	public void getMoreReceiveMessage(boolean isNeedDialog)
	{
		// An empty list sends no request.
		if(list.size()!=0)
		{
			clear = false;
			messageType=2;
			// Private messages page by the number of rows already loaded. For example, 20 rows
			// sends "20". System and comment pages instead send the "num" value of the last row.
			message.getReceivedMsg(Infor.getUser_id(),list.size()+"",null, isNeedDialog);
		}
	}
	/**
	 * 获取更多系统信息
	 */
	public void getMoreSystemMessage(boolean isNeedDialog)
	{
		if(list.size()!=0)
		{
			clear = false;
			messageType=1;
			message.getSystemMsg(list.get((list.size()-1)).get("num")+"", null, isNeedDialog);
		}
	}
	/**
	 * 获取评论我的...
	 */
	public void getMoreCommentOnMy(boolean isNeedDialog)
	{
		if(list.size()!=0)
		{
			clear = false;
			messageType=3;
			message.getCommentOnmy(Infor.getUser_id(),list.get((list.size()-1)).get("num")+"", null, isNeedDialog);
		}
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) 
	{
		// Pulling the footer loads the next page of the current kind, without a dialog.
		if(messageType==1)
		{
			getMoreSystemMessage(false);
		}
		else if(messageType==2)
		{
			getMoreReceiveMessage(false);
		}
		else if(messageType==3)
		{
			getMoreCommentOnMy(false);
		}
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) 
	{
		// The reload waits 1000 ms and uses messageType as it is when the delay ends.
		mPullToRefreshView.postDelayed(new Runnable()
		{

			public void run() 
			{
				if(messageType==1)
				{
					getSystemMessage(false);
				}
				else if(messageType==2)
				{
					getReceiveMessage(false);
				}
				else if(messageType==3)
				{
					getCommentOnMy(false);
				}
			}
		}, 1000);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterMessageReceiver();
	}
	
	/**
	 * Does nothing until an adapter is set. It shows the refresh container once there are rows,
	 * ends both refresh states and redraws the rows.
	 */
	private void onLoad() 
	{
		ListAdapter adapter=null;
		adapter=listView.getAdapter();
		if(adapter!=null)
		{
			if(listView.getAdapter().getCount()>0)
			{
				mPullToRefreshView.setVisibility(View.VISIBLE);
			}
			mPullToRefreshView.onHeaderRefreshComplete();
			mPullToRefreshView.onFooterRefreshComplete();
			listView.invalidateViews();
		}
		
	}
	/**
	 * 注销推送广播
	 */
	private void unregisterMessageReceiver() {
		// Pairs with registerMessageReceiver in onCreate, so the receiver lives as long as the
		// activity.
		unregisterReceiver(mUpdateUiReceiver);
	}
	/**
	 * 注册推送广播
	 */
	private void registerMessageReceiver() {
		mUpdateUiReceiver = new UpdateUiReceiver();
		IntentFilter filter = new IntentFilter();
		// The priority applies to this receiver registered at run time for the "updateui" action.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("updateui");
		registerReceiver(mUpdateUiReceiver, filter);
	}
	/**
	 * 推送接收广播
	 */
	private class UpdateUiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("updateui")) {
				//重新设置消息数字，弹出提事消息
				setIntentData(intent);
				if(!isResume)
				{
					
				}
			}
		}
		
	}
	/**
	 * 
	  * <p>Title: setIntentData</p>  
	  * <p>Description: 重新设置消息数字，弹出提事消息</p>  
	  * @return void
	 */
	private void setIntentData(Intent intent)
	{
		/*设置消息数量*/
		messageCount = intent.getIntExtra(ACTION_MESSAGE_UPDATE_COUNT, 0);
		noticCount = intent.getIntExtra(ACTION_NOTIC_UPDATE_COUNT, 0);
		commentCount = intent.getIntExtra(ACTION_COMMENT_UPDATE_COUNT, 0);
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.orange));
		SpannableString ss;
		if(noticCount != 0){
			ss = new SpannableString("系统消息("+noticCount+")");
		    // The span starts after the four-character label, so only the count is colored. For
		    // example, "系统消息(3)" has length 7, and span 4..7 covers "(3)".
		    ss.setSpan(foregroundColorSpan, 4, ss.length(),Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		    btn_popup_one.setText(ss);
		    // Each nonzero count schedules its own show after 1000 ms. With three nonzero counts,
		    // the isShowing check means only the first run opens the popup.
		    handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showPopupWindowOnReceiverPush();// 显示提示框
				}
			}, 1000);
		}
	    if(messageCount != 0){
	    	ss = new SpannableString("用户私信("+messageCount+")");
	    	ss.setSpan(foregroundColorSpan, 4, ss.length(),Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		    btn_popup_two.setText(ss);
		    handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showPopupWindowOnReceiverPush();// 显示提示框
				}
			}, 1000);
		}
	    if(commentCount != 0){
	    	ss = new SpannableString("评论我的("+commentCount+")");
		    ss.setSpan(foregroundColorSpan, 4, ss.length(),Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		    btn_popup_three.setText(ss);
		    handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showPopupWindowOnReceiverPush();// 显示提示框
				}
			}, 1000);
		}
	    /*删除数字,防止多次获取数字判断是否显示提示框*/
	    intent.removeExtra(ACTION_COMMENT_UPDATE_COUNT);
	    intent.removeExtra(ACTION_MESSAGE_UPDATE_COUNT);
	    intent.removeExtra(ACTION_NOTIC_UPDATE_COUNT);
	    
	}
	/**
	 * 
	  * <p>Title: resetPopupBtnTextColor</p>  
	  * <p>Description: 重置菜单项颜色</p>  
	  * @param btn 选中的菜单Button
	 */
	private void resetPopupBtnTextColor(Button btn) {
		// Every item is reset to white, then only the chosen one turns blue.
		btn_popup_one.setTextColor(getResources().getColor(R.color.white));
		btn_popup_two.setTextColor(getResources().getColor(R.color.white));
		btn_popup_three.setTextColor(getResources().getColor(R.color.white));
		
		btn.setTextColor(getResources().getColor(R.color.blue));
		
	}
	
	private void showPopupWindowOnReceiverPush()
	{
		// Acts only while the activity is resumed. It opens the popup by tapping the title area,
		// which runs that area's listener.
		if(isResume)
		{
			if(!m_popupWindow.isShowing())
			{
				MainActivity.layout.performClick();
			}
			AppContext.removeMessage(MessageActivity2.this,100);//取消提示消息
		}
	}

}
