/*
 * Shows two message lists, short messages and system messages, in a ViewFlipper, and switches
 * between them with two buttons. Each switch or header refresh calls getReceiveMessage or
 * getSystemMessage, which records the tab in messageType and asks the Message object to fetch. The
 * Handler takes the reply with what 0, clears the matching static list, fills it from the reply
 * map through JSONParser and notifies that list's adapter. Tapping a row opens a detail screen
 * with the row position. onResume rewires the shared header widgets of MainActivity for this
 * screen.
 */
package com.brilazo.mobi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.brilazo.Information.Infor;
import com.brilazo.Information.MsgAdapter;
import com.brilazo.Information.SystemMsgAdapter;
import com.brilazo.collection.Message;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 消息类
 * 
 * 
 */
public class MessageActivity extends Activity
{
	/**
	 * Child 0 is the short-message page and child 1 is the system page, matching the
	 * setDisplayedChild calls below.
	 */
	ViewFlipper viewFlipper;
	ListView listView_item1;
	ListView listView_item2;
	LayoutInflater inflater;
	Button msgButton;	  //短消息模块
	Button systemMsgButton;  //系统消息模块
	MsgAdapter adapter;
	SystemMsgAdapter systemAdapter;
	/**
	 * Backs the short-message adapter. Because it is static, its rows outlive this activity
	 * instance. list2 does the same for system messages.
	 */
	public static List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
	public static List<Map<String,Object>> list2=new ArrayList<Map<String,Object>>();
	Message message;
	Handler handler;
	/**
	 * Starts at 0 and holds no tab until the first fetch. After that it is 1 for short messages
	 * and 2 for system messages, so the handler and the refresh button can tell which list a reply
	 * or a reload belongs to.
	 */
	int messageType=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thirdlayout);
		viewFlipper=(ViewFlipper)findViewById(R.id.details);
		msgButton=(Button)findViewById(R.id.msgButton);
		systemMsgButton=(Button)findViewById(R.id.systemMsgButton);
		// The starting button state marks the short-message tab, which matches the
		// getReceiveMessage call at the end of onCreate.
		msgButton.setBackgroundResource(R.drawable.msgpress);
		systemMsgButton.setBackgroundResource(R.drawable.systemnormal);
		inflater=(LayoutInflater)MessageActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view1=inflater.inflate(R.layout.thirdlayout_item1, null);
		View view2=inflater.inflate(R.layout.thirdlayout_item2, null);
		viewFlipper.addView(view1,0,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		viewFlipper.addView(view2,1,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
	    //短消息列表
		listView_item1=(ListView)view1.findViewById(R.id.thirdlist_item1);
		//系统消息列表
		listView_item2=(ListView)view2.findViewById(R.id.thirdlist_item2);
		adapter=new MsgAdapter(MessageActivity.this,list);
		systemAdapter=new SystemMsgAdapter(MessageActivity.this,list2);
		listView_item1.setAdapter(adapter);
		listView_item2.setAdapter(systemAdapter);
		// A cache color hint of 0 is transparent, so the list background still shows while the
		// list scrolls.
		listView_item1.setCacheColorHint(0);
		listView_item2.setCacheColorHint(0);
		listView_item1.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				Intent i=new Intent(MessageActivity.this,MessageContent.class);
				// The only extra is the row index, which points into list.
				i.putExtra("position", arg2);
				startActivity(i);
			}
		});
		listView_item2.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) 
			{
				Intent i=new Intent(MessageActivity.this,SystemMsgContent.class);
				// The index here points into list2, not list.
				i.putExtra("position", arg2);
				startActivity(i);
			}
		});
		msgButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				msgButton.setBackgroundResource(R.drawable.msgpress);
				systemMsgButton.setBackgroundResource(R.drawable.systemnormal);
				viewFlipper.setDisplayedChild(0);
				// Switching tabs always fetches again, even when the list already has rows.
				getReceiveMessage();
			}
		});
		
		systemMsgButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				msgButton.setBackgroundResource(R.drawable.msgnormal);
				systemMsgButton.setBackgroundResource(R.drawable.systempress);
				viewFlipper.setDisplayedChild(1);
				getSystemMessage();
			}
		});
		
		// The Handler is built in onCreate on the main thread, so handleMessage runs there and can
		// touch the adapters directly.
		handler=new Handler()
		{
			@Override
			public void handleMessage(android.os.Message msg) 
			{
				super.handleMessage(msg);
				switch(msg.what)
				{
				case 0:
					// The reply is routed by messageType as it stands when the reply arrives, not as it
					// stood when the request was sent.
					if(messageType==1)
					{
						// Clearing before parsing leaves only the latest reply in the list.
						list.clear();
						JSONParser.getCommentList((Map)msg.obj, list);
						adapter.notifyDataSetChanged();
					}
					else if(messageType==2)
					{
						list2.clear();
						JSONParser.getDataList((Map)msg.obj, list2);
						systemAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		};
		// message is built after handler so it has somewhere to send replies. The first fetch
		// comes last because it needs message.
		message=new Message(MessageActivity.this,handler);
		getReceiveMessage();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The header widgets are static and shared with the other screens, so they are set again
		// on every resume.
		MainActivity.rightButton.setVisibility(View.VISIBLE);
		MainActivity.leftButton.setVisibility(View.VISIBLE);
		MainActivity.leftButton.setText("刷新");
		MainActivity.rightButton.setText("发送");
		MainActivity.titleTextView.setText("消息");
		MainActivity.imageView.setVisibility(View.GONE);
		MainActivity.rightButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent i=new Intent(MessageActivity.this,SendMessage.class);
				startActivity(i);
			}
		});
		
		MainActivity.leftButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// Refresh repeats the request for whichever tab messageType names. It is already 1 after
				// onCreate, so one branch always runs.
				if(messageType==1)
				{
					getReceiveMessage();
				}
				else if(messageType==2)
				{
					getSystemMessage();
				}
			}
		});
		// The empty listener replaces any title-area click handler that another screen left
		// behind.
		MainActivity.layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
			}
		});
	}
	
	/**
	 *获取短消息
	 */
	public void getReceiveMessage()
	{
		// messageType is set before the request so the handler routes the reply to list.
		messageType=1;
		message.getReceivedMsg(Infor.getUser_id(), null, null, true);
	}
	/**
	 * 获取系统信息
	 */
	public void getSystemMessage()
	{
		messageType=2;
		message.getSystemMsg(null, null, true);
	}

	
}
