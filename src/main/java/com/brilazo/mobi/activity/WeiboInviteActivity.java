/*
 * Shows a paged grid of the user's friends on a ShareSDK weibo platform, lets the user pick
 * friends into five thumbnail slots, and shares an invite text that mentions the picked friends.
 * The platform name arrives in the launching intent. If the platform is not yet authorized, the
 * code authorizes first, and the friend list loads only once platformActionListener reports that
 * authorization is complete. Each loaded page is parsed into WeiboUser objects and appended both
 * to users and to the adapter's list, while the search box rebuilds the adapter's list from users.
 * Selection state lives in the adapter's hasSelectPosition, which the five hasSelect thumbnails
 * mirror and which the invite button turns into @ mentions.
 */
package com.brilazo.mobi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.View.PullToRefreshView;
import com.brilazo.View.PullToRefreshView.OnFooterRefreshListener;
import com.brilazo.View.PullToRefreshView.OnHeaderRefreshListener;
import com.brilazo.adapters.WeiboUserAdapter;
import com.brilazo.adapters.WeiboUserAdapter.OnFriendsGridViewItemClick;
import com.brilazo.beans.WeiboUser;
import com.brilazo.collection.StringUtils;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;

import java.util.ArrayList;
import java.util.HashMap;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class WeiboInviteActivity extends Activity implements OnClickListener {

	private PullToRefreshView pullToRefreshView; // 刷新控件

	private GridView friendsListView; // 显示要@好友的网格列表
	Platform weibo; // 微博对象，对微博的操作都靠它了

	/**
	 * Holds every friend loaded so far, while the adapter's own users list holds only what the
	 * grid shows, so search filters from this list and page loads append to both.
	 */
	ArrayList<WeiboUser> users = new ArrayList<WeiboUser>(); // 好友数组
	WeiboUserAdapter userAdapter = new WeiboUserAdapter(users,
			WeiboInviteActivity.this);

	private Button inviteButton; // 邀请按钮
	private TextView searchText; // 搜索关键字输入框

	private OnFriendsGridViewItemClick onFriendsGridViewItemClick; // 好友网格项点击监听器
	private PlatformActionListener platformActionListener; // 微博平台操作回调

	private EditText inviteTextView; // 邀请文本
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: initListener needs the views found by initView, and initWeibo hands
		// platformActionListener to the platform, so it must run after initListener creates that
		// listener.
		initView();
		initListener();
		initWeibo(); // 初始化微博信息

		users = new ArrayList<WeiboUser>();
		friendsListView.setAdapter(userAdapter);
	}

	/**
	 * Longest invite text allowed; the invite text watcher cuts anything longer.
	 */
	private int maxLength = 115;
	private int tencentWeiboPageSize = 0;

	private int pageSize = 20; // 每页请求数量

	/**
	 * Next page to request, shared by both platforms: Sina loads send it as the page number and
	 * post-increment it, while Tencent loads send it as startindex and the parser then overwrites
	 * it with the server's nextstartpos.
	 */
	private int currentPage = 0; // 当前页数
	/**
	 * 初始化微博数据
	 */
	private void initWeibo() {
		// Platform name from the intent, expected to be SinaWeibo or TencentWeibo; any other name
		// gets a platform object but no friend list load.
		actionPlatformName = getIntent().getStringExtra(ACTION_WEIBO_NAME);
		weibo = ShareSDK.getPlatform(this, actionPlatformName);
		weibo.setPlatformActionListener(platformActionListener);
		// When not authorized, the code authorizes on a background thread and returns; the first
		// page is then loaded from onComplete once the authorization action (1) finishes.
		if (!weibo.isValid()) {
			// 如果用户已经授权，这儿就不会是false，也就不会弹出授权界面
			new Thread() {
				@Override
				public void run() {
					if (actionPlatformName
							.equals("SinaWeibo")) {
						weibo.authorize();
					} else if (actionPlatformName
							.equals("TencentWeibo")) {
						weibo.authorize();
					}

				}
			}.start();
			return;
		} else {
			if (actionPlatformName.equals("SinaWeibo")) {
				loadSinaWeiboFriendList();
			} else if (actionPlatformName.equals("TencentWeibo")) {
				loadTencentWeiboFriendList();
			}
		}
	}



	/**
	 * 初始化监听器
	 */
	private void initListener() {
		inviteButton.setOnClickListener(this);

		// Each of the five thumbnail slots routes its click to onClick, which maps the slot back
		// to a selected friend.
		for (int i = 0; i < hasSelect.length; i++) {
			hasSelect[i].setOnClickListener(this);
		}


		// Filters on every keystroke rather than after editing finishes.
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 改变途中的监听
				updateResult();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		onFriendsGridViewItemClick = new OnFriendsGridViewItemClick() {

			@Override
			public void onClick(int position, int hasSelectIndex,
					boolean isAdd) {
				// A new selection's avatar goes into the slot given by hasSelectIndex, looked up
				// through the users position stored at that index.
				if(isAdd){
					AppContext.mImageWorker.loadImage(
							users.get(userAdapter.hasSelectPosition.get(hasSelectIndex))
									.userPicPath, hasSelect[hasSelectIndex],
									ScaleType.FIT_XY);
							
				}else{
					// The removal branch expects hasSelectPosition to already lack the removed
					// friend. If a later selection has shifted into the removed slot, every slot
					// from there on is cleared and refilled; e.g. with friends in slots 0, 1 and 2
					// and slot 1 removed, the size is 2, so slots 1 to 4 are cleared and slot 1
					// gets the former slot 2 avatar. Otherwise the removed friend was last, so
					// only its slot is cleared.
					if(hasSelectIndex<=userAdapter.hasSelectPosition.size()-1){
						for (int i = hasSelectIndex; i < hasSelect.length; i++) {
							// Both the bitmap and the drawable are cleared, and onClick treats a
							// null drawable as an empty slot.
							hasSelect[i].setImageBitmap(null);
							hasSelect[i].setImageDrawable(null);
						}
						for (int i = hasSelectIndex; i < userAdapter.hasSelectPosition
								.size(); i++) {
							AppContext.mImageWorker.loadImage(users.get(
									userAdapter.hasSelectPosition.get(i)).userPicPath,
									hasSelect[i], ScaleType.FIT_XY);
						}
					}else{
						hasSelect[hasSelectIndex]
								.setImageBitmap(null);
						hasSelect[hasSelectIndex]
								.setImageDrawable(null);
					}

				}
			}
		};

		platformActionListener = new PlatformActionListener() {
			@Override
			public void onCancel(Platform weibo, int action) {
				// Cancelling the authorization action (1) closes the screen, since no friends can
				// be listed without it.
				if (action == 1) {
					finish();
				}

				Log.i("weibo_invite", "cancle--");
			}

			@Override
			public void onError(Platform weibo, int action, Throwable throwable) {
				// Stops the footer spinner on the UI thread so that a failed page load does not
				// leave it running.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pullToRefreshView.onFooterRefreshComplete();
						switch (action) {

						default:
							break;
						}

					}
				});
				Log.i("weibo_invite", "error--" + throwable.toString());
			}

			@Override
			public void onComplete(Platform weibo, int action,
					HashMap<String, Object> arg2) {
				// Tencent friend pages come back through customerProtocol, so for TencentWeibo any
				// action other than authorization (1) and share (9) is treated as a friend page.
				if (WeiboInviteActivity.this.weibo.getName().equals("TencentWeibo") && action != 1 && action != 9) {
					if (arg2  != null) {
						// The index passed in starts at users.size(), so each new WeiboUser
						// carries its position in users.
						final ArrayList<WeiboUser> temp = parseTencentWeiboData(arg2,
								users.size());
						if (temp != null) {
							// users is updated here on the callback thread, while the adapter list
							// and the grid change only on the UI thread.
							users.addAll(temp);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (users != null) {
										userAdapter.users.addAll(temp);
										userAdapter.notifyDataSetChanged();
										pullToRefreshView.onFooterRefreshComplete();
									}

								}
							});
						}
					}
				} else {
					switch (action) {
					case 1: // 授权完成
						// Logs the token creation time, rebuilt as the expiry time minus expiresIn
						// seconds times 1000; e.g. expiresIn 3600 puts creation 3,600,000 ms
						// before expiry.
						Log.i("weibo_invite",
								"weibo:create:"
										+ WeiboInviteActivity.this.weibo.getDb()
												.getExpiresTime()
										+ "-"
										+ StringUtils
												.getFormatTimeFromSystem(WeiboInviteActivity.this.weibo
														.getDb()
														.getExpiresTime()
														- WeiboInviteActivity.this.weibo.getDb()
																.getExpiresIn()
														* 1000L)
										+ "/"
										+ WeiboInviteActivity.this.weibo.getDb()
												.getExpiresIn() + "/"
										+ WeiboInviteActivity.this.weibo.getDb().getUserId());
						// Passes the new token, its expiry data, the platform id and the platform
						// user id to DataInterface.requestToSendPlatformToken.
						DataInterface.requestToSendPlatformToken(
								WeiboInviteActivity.this.weibo.getDb().getToken(),
								WeiboInviteActivity.this.weibo.getDb().getExpiresTime(),
								WeiboInviteActivity.this.weibo.getDb().getExpiresIn(),
								WeiboInviteActivity.this.weibo.getId(),
								WeiboInviteActivity.this.weibo.getDb().getUserId());
						// With authorization done, the first friend page is requested from the UI
						// thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (actionPlatformName
										.equals("SinaWeibo")) {
									loadSinaWeiboFriendList();
								} else if (actionPlatformName
										.equals("TencentWeibo")) {
									loadTencentWeiboFriendList();
								}
								Toast.makeText(WeiboInviteActivity.this, "授权成功",
										Toast.LENGTH_LONG).show();
								Toast.makeText(WeiboInviteActivity.this, "加载好友列表",
										Toast.LENGTH_LONG).show();
							}
						});
						break;
					case 2: // 获取好友列表
						if (arg2 != null) {
							Log.i("weibo_invite", arg2.toString());
							final ArrayList<WeiboUser> temp = parseSinaWeiboData(arg2,
									users.size());
							if (temp != null) {
								users.addAll(temp);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (users != null) {
											userAdapter.users.addAll(temp);
											userAdapter.notifyDataSetChanged();
											pullToRefreshView.onFooterRefreshComplete();
										}

									}
								});
							}

						}
						break;
					case 9: // 分享完成
						Log.i("weibo_invite", arg2.toString());
						WeiboInviteActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(WeiboInviteActivity.this, "邀请好友成功",
										Toast.LENGTH_LONG).show();
							}
						});
						break;
					default:
						break;
					}
				}
			}

		};

		// Pulling the footer requests the next page for the current platform.
		pullToRefreshView.setOnFooterRefreshListener(new OnFooterRefreshListener() {

			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				if (weibo.getName().equals("SinaWeibo")) {
					loadSinaWeiboFriendList();

				} else if (weibo.getName().equals("TencentWeibo")) {
					loadTencentWeiboFriendList();
				}
			}
		});
		// Pull-down is turned off in initView, so this listener does nothing.
		pullToRefreshView
				.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
					}
				});
		userAdapter.setOnFriendsGridViewItemClick(onFriendsGridViewItemClick);
		
		inviteTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Caps the text at maxLength characters: 120 characters are cut to 115 with the
				// cursor at the end, which fires this watcher again and then shows 0 remaining,
				// while 100 characters show 15 remaining.
				int textLength = inviteTextView.getText().toString().length();
				int len = maxLength - textLength;
				if(textLength>maxLength){
					inviteTextView.setText(inviteTextView.getText().toString().substring(0, maxLength));
					inviteTextView.setSelection(maxLength);
				}else{
					canInputLength.setText("还可以输入"+len+"字");
				}
			}
		});
	}

	/**
	 * 初始化View
	 */
	private TextView canInputLength;
	private void initView() {
		// The custom title feature has to be requested before setContentView, and the title layout
		// set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.friends_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		friendsListView = (GridView) findViewById(R.id.friends_list_view);
		inviteButton = (Button) findViewById(R.id.invite_btn);
		searchText = (TextView) findViewById(R.id.search_key_words);
		inviteTextView = (EditText) findViewById(R.id.invite_content);
		
		StringBuilder sb = new StringBuilder();
		// The default invite text includes the logged-in user's name from Infor.
		sb.append("我在#漫游#注册了账号 ").append(Infor.getUserName())
		  .append(" ，景区门票、住宿、吃饭都打折，不仅能随手发图片、位置、声音，")
		  .append("还可以分享精彩游记，获取路书攻略。赶紧来！");
		inviteTextView.setText(sb.toString());
		
		
		// Five thumbnail slots for selected friends; slot index i matches index i of the adapter's
		// hasSelectPosition.
		hasSelect = new ImageView[5];
		hasSelect[0] = (ImageView) findViewById(R.id.fr0);
		hasSelect[1] = (ImageView) findViewById(R.id.fr1);
		hasSelect[2] = (ImageView) findViewById(R.id.fr2);
		hasSelect[3] = (ImageView) findViewById(R.id.fr3);
		hasSelect[4] = (ImageView) findViewById(R.id.fr4);

		pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
		
		canInputLength = (TextView) findViewById(R.id.canInputLength);
		// Only footer loading is used for paging, so pull-down refresh is disabled.
		pullToRefreshView.enablePullDownRefresh = false;
		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		left_Button.setText("返回");
		title_Text.setText("选择好友");
		left_Button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		right_Button.setVisibility(View.GONE);
	}

	public static final String ACTION_WEIBO_NAME = "weibo_name"; // 微博名称

	private String actionPlatformName;

	/**
	 * 用户输入框发生改变的时候 更新结果数组
	 */
	private void updateResult() {
		String str = searchText.getText().toString();
		// Digits are matched against nick directly, letters against the nick's pinyin, and
		// anything else against nick ignoring case. An empty query matches neither pattern and
		// reaches the last branch, where every nick contains "", so the full list comes back.
		boolean isNum = str.matches("[0-9]+");
		boolean isLetter = str.matches("[A-Za-z]+");
		// The adapter list is rebuilt from users each time, so clearing it never loses loaded
		// friends.
		userAdapter.users.clear();
		if (isNum) {
			for (WeiboUser people : users) {
				if (people.nick.contains(str)) {
					userAdapter.users.add(people);
				}
			}
		} else {
			if (isLetter) {
				// Pinyin is lowercase without tone marks, writes ü as v, and is joined with no
				// separator, so a query like zhangsan can match across a nick's syllables.
				HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

				format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
				format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
				format.setVCharType(HanyuPinyinVCharType.WITH_V);
				try {
					for (WeiboUser people : users) {

						if (PinyinHelper.toHanyuPinyinString(people.nick,
								format, "").toLowerCase().contains(
								str.toLowerCase())) {
							userAdapter.users.add(people);
						}
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				for (WeiboUser people : users) {

					if (people.nick.toLowerCase()
							.contains(str.toLowerCase())) {
						userAdapter.users.add(people);
					}
				}
			}

		}

		userAdapter.notifyDataSetChanged();
	}

	private ImageView hasSelect[];

	public ArrayList<WeiboUser> parseTencentWeiboData(HashMap<String, Object> res,
			int currentIndex) {
		int i = currentIndex;
		ArrayList<WeiboUser> weiboUsers = new ArrayList<WeiboUser>();
		// Expects the response under data, with the friend list in data.info and the next start
		// position in data.nextstartpos; a missing data or info yields an empty list.
		HashMap<String, Object> objData = (HashMap<String, Object>) res
				.get("data");
		if (objData != null) {
			ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) objData
					.get("info");

			if (arrayList != null) {
				
				currentPage = (Integer) ((HashMap<String, Object>) res.get("data")).get("nextstartpos");
				for (HashMap<String, Object> obj : arrayList) {
					
					// The head URL gets /100 appended, and sex is parsed as an integer.
					weiboUsers.add(new WeiboUser(obj.get("name").toString(), obj
							.get("nick").toString(), obj.get("openid")
							.toString(), obj.get("head").toString() + "/100",
							Integer.parseInt(obj
							.get("sex").toString()), i++));
				}
			}
		}
		return weiboUsers;
	}

	/**
	 * 解析新浪微博数据
	 */
	public ArrayList<WeiboUser> parseSinaWeiboData(HashMap<String, Object> res,
			int currentIndex) {
		int i = currentIndex;
		ArrayList<WeiboUser> weiboUsers = new ArrayList<WeiboUser>();
		// Expects friends under users; without that key the result is empty.
		if (res.get("users") != null) {
			ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) res
					.get("users");

			for (HashMap<String, Object> obj : arrayList) {
				weiboUsers.add(new WeiboUser(obj.get("name").toString(), obj
						.get("screen_name").toString(), obj.get("id")
						.toString(), obj.get("avatar_large").toString(),
						obj.get("gender").toString().equals("m") == true ? 1
								: 2, i++));
			}
		}
		return weiboUsers;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.fr0:
			// A slot with no drawable holds no selection, so its click is ignored; otherwise the
			// friend position stored for that slot is passed to setItemChecked.
			if (((ImageView) v).getDrawable() != null) {
				userAdapter.setItemChecked(userAdapter.hasSelectPosition.get(0));

			}
			break;
		case R.id.fr1:
			if (((ImageView) v).getDrawable() != null) {
				userAdapter.setItemChecked(userAdapter.hasSelectPosition.get(1));
			}
			break;
		case R.id.fr2:
			if (((ImageView) v).getDrawable() != null) {
				userAdapter.setItemChecked(userAdapter.hasSelectPosition.get(2));
			}
			break;
		case R.id.fr3:
			if (((ImageView) v).getDrawable() != null) {
				userAdapter.setItemChecked(userAdapter.hasSelectPosition.get(3));
			}
			break;
		case R.id.fr4:
			if (((ImageView) v).getDrawable() != null) {
				userAdapter.setItemChecked(userAdapter.hasSelectPosition.get(4));
			}
			break;
		case R.id.invite_btn:

			ShareParams sp = new ShareParams();

			ArrayList<String> atNames = new ArrayList<String>();
			// Selected positions index into users, so the mentions use each friend's username.
			for (int i : userAdapter.hasSelectPosition) {
				atNames.add(users.get(i).username);
			}
			
			// The invite text is followed by an invite address carrying the user id, and then by
			// the @ mentions.
			sp.text = inviteTextView.getText().toString()+"http://invite.example"+"/join?invite_id="+Infor.getUser_id()+setAtUser(atNames);
			Log.i("weibo_invite", "" + sp.text);
			weibo.share(sp); // 发送分享到微博
			break;
		}
	}

	public class MyAdapter extends AuthorizeAdapter {
	}

	public String setAtUser(ArrayList<String> selected) {
		StringBuilder sb = new StringBuilder();
		sb.append(" ");
		char start = '@';
		for (String sel : selected) {
			sb.append(start).append(sel).append(' ');
		}
		return sb.toString();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void loadSinaWeiboFriendList() {
		// Requests pageSize friends for the current page, then advances currentPage; the result
		// arrives in onComplete as action 2.
		weibo.listFriend(pageSize, currentPage++,
				null);
	}

	public void loadTencentWeiboFriendList() {
		// Builds the Tencent friend request by hand with the stored token and openid, asking for
		// pageSize entries starting at currentPage; the results reach onComplete and are parsed
		// there.
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("access_token", weibo.getDb().getToken());
		hashMap.put("openid", weibo.getDb().getUserId());
		hashMap.put("oauth_version",
				"2.0");
		hashMap.put("format", "json");
		hashMap.put("reqnum", pageSize);
		hashMap.put("startindex", this.currentPage++);
		weibo.customerProtocol(
				"https://open.t.qq.com/api/friends/fanslist", "POST",
				(short) 6, hashMap, null);
	}
}
