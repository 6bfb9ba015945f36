/*
 * Searches users by keyword and shows them in a grid, each with a follow button. Search, follow
 * and unfollow all go through timeConsumingTask, which shows a progress dialog, calls
 * DataInterface on a new thread and posts a Message to the handler. The handler closes the dialog,
 * updates the adapter's users list, refreshes the grid and hides the keyboard. Tapping a user
 * picture opens OtherUserActivity. onCreate keeps its order because initData uses the views found
 * by initView, and initListener attaches callbacks to the adapter that initData creates.
 */
package com.brilazo.mobi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.adapters.FllowAdapter;
import com.brilazo.beans.User;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.List;

public class FindFriendByNameActivity extends BaseActivity {

	/**
	 * These values serve both as task labels and as message what codes; ADD_FLLOW_ERROR matches no
	 * handler case, so it only refreshes the grid.
	 */
	private static final int SEARCH_COMPL = 0;
	private static final int ADD_FLLOW = 1;
	private static final int CANCEL_FLLOW = 3; 
	private static final int ADD_FLLOW_SUCCESS = 4; 
	private static final int ADD_FLLOW_ERROR = 5;
	private FllowAdapter followAdataper;
	
	private Button backButton;
	private EditText keywordsTextView;
	private Button searchButton;
	private GridView userGridView;
	
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        initView();
        initHandler();
        initData();
        initListener();
	}
	
	private void initHandler() {
		
		handler = new Handler(){

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {

				
				closeProgressDialog();
				
				switch (msg.what) {
				case SEARCH_COMPL:
					// Search results replace the whole list, and a null result leaves the grid
					// empty.
					followAdataper.users.clear();
				   if(msg.obj != null) {
					   followAdataper.users.addAll((List<User>)msg.obj);
				   }
					break;
				case ADD_FLLOW_SUCCESS:
					// arg1 carries the grid position of the tapped user back from the task.
					followAdataper.users.get(msg.arg1).setFollow("true");
					break;
				case CANCEL_FLLOW:
					followAdataper.users.get(msg.arg1).setFollow("false");
					break;

				default:
					break;
				}
				
				// Runs for every message, including failures, so the grid always reflects the
				// current list.
				followAdataper.notifyDataSetChanged();
				hideSoftInput();
			}
			
			
		};
	}

	

	private void initData() {
		followAdataper = new FllowAdapter(FindFriendByNameActivity.this,
				new ArrayList<User>());
		userGridView.setAdapter(followAdataper);
		backButton.setText("返回");
	}
	
	private void initListener() {
		
		followAdataper.setOnFollowButtonClick(new FllowAdapter.OnFollowButtonClick() {
			
			@Override
			public void onClick(int position) {
				
				User u = followAdataper.users.get(position);
				// The user's current follow state picks the action; the arguments are label, user
				// id and grid position.
				if (u.isFollow()) {
					timeConsumingTask(CANCEL_FLLOW,u.getUserId(),position);
				} else {
					timeConsumingTask(ADD_FLLOW,u.getUserId(),position);
				}
				
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String keywords = keywordsTextView.getText().toString().trim();
				
				// An empty or whitespace-only keyword starts no search.
				if (keywords.length() >= 1) {
					timeConsumingTask(SEARCH_COMPL,keywords);
				}
				
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		followAdataper.setOnUserPicClick(new FllowAdapter.OnUserPicClick() {
			
			@Override
			public void onClick(int position) {
				
				Intent intent = new Intent();
				intent.setClass(FindFriendByNameActivity.this,
						OtherUserActivity.class);
				intent.putExtra("userId",
						followAdataper.users.get(position).getUserId());
				intent.putExtra("userName",
						followAdataper.users.get(position).getUsername());
				intent.putExtra("followme", true);
				startActivity(intent);
			}
		});
		
		
	}

	private void initView() {
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.find_friends_by_name_activity);
		getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// This screen has no right-hand title button.
		findViewById(R.id.right_button).setVisibility(View.GONE);
		((TextView)findViewById(R.id.title_text)).setText("查找用户");
		
		
		backButton = (Button) findViewById(R.id.left_button);
		keywordsTextView = (EditText) findViewById(R.id.search_key_words);
		searchButton = (Button) findViewById(R.id.search_button);
		userGridView = (GridView) findViewById(R.id.user_list);
	}
	

	/**
	 * args[0] is the label; search then takes the keyword, and follow or unfollow take a user id
	 * and a grid position. Each value goes through toString, so numbers and strings are both
	 * accepted, with -1 given to toInt as the fallback.
	 */
	private void timeConsumingTask(final Object... args) {
		
		final int label = StringUtils.toInt(args[0].toString(),-1);
		getProgressDialog("请稍候","加载中请稍候",true , null).show();

		new Thread() {

			@Override
			public void run() {

				Message msg = Message.obtain();

				switch (label) {

				case SEARCH_COMPL:
					// The current user's id comes from Infor and is parsed with -1 as the
					// fallback.
					int userId = StringUtils.toInt(Infor.getUser_id(),-1);
					List<User> users = DataInterface.requestToSearchUserResult(userId,args[1].toString());
					msg.obj = users;
					msg.what = SEARCH_COMPL;
					break;
				case ADD_FLLOW:
				int res =	DataInterface.requestToFllowOtherUser(StringUtils.toInt(args[1].toString(),-1));
				// Only the success code marks the user as followed; any other code becomes
				// ADD_FLLOW_ERROR and leaves the state unchanged.
				if (res == DataInterface.ADD_FLLOW_RESPONSE_CODE_SUCCESS) {
					msg.what = ADD_FLLOW_SUCCESS;
				} else {
					msg.what = ADD_FLLOW_ERROR;
				}
				msg.arg1 = StringUtils.toInt(args[2].toString(),-1);
					break;
				case CANCEL_FLLOW:
					// The unfollow response is not checked, and CANCEL_FLLOW is posted regardless,
					// so the handler marks the user as not followed.
					DataInterface.requestToCancelFllowOtherUser(StringUtils.toInt(args[1].toString(),-1));
					msg.what = CANCEL_FLLOW;
					msg.arg1 = StringUtils.toInt(args[2].toString(),-1);
					break;
				default:
					break;
				}

				// Sends the result to the main thread, where the handler updates the views.
				handler.sendMessage(msg);
			}
			
		}.start();

	}

	
	
}
