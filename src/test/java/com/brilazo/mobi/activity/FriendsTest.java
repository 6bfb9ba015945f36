/*
 * Robolectric tests that drive the friend screens end to end against the ShareSDK, WeChat and
 * backend stubs. The addFriends helper signs a user in through UsersTest.me, opens
 * AddFriendsActivity and waits for its background account check; each test then follows taps into
 * a sub-activity with AppHost.follow. Results are checked on the rendered screen through
 * AppHost.screen and on request parameters through UsersTest.sent. The tests share mutable state:
 * Backend.store tokens, ShareSDK platform accounts with their added friends and shared posts, and
 * WXAPIFactory.sentRequests, so each test seeds what it reads.
 */
package com.brilazo.mobi.activity;

import static com.brilazo.mobi.activity.UsersTest.me;
import static com.brilazo.mobi.activity.UsersTest.sent;
import static com.brilazo.mobi.activity.UsersTest.text;
import static com.brilazo.mobi.activity.UsersTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.brilazo.Information.DataInterface;
import com.brilazo.beans.Note;
import com.brilazo.host.AppHost;
import com.brilazo.mobi.R;
import com.brilazo.stub.server.Backend;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Adding friends, finding them by name and in the contacts, inviting them, sharing to Weibo. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Returns only once the last open/get_token request carries open_type_id "2" and a user_id
	 * that is a suffix of the name, so "walker105" needs user_id "105". This keeps callers from
	 * racing the check, which may still rewrite bound names or tokens.
	 */
	static AddFriendsActivity addFriends(String name) {
		UserActivity me = me(name);
		me.findViewById(R.id.add_friends).performClick();
		AddFriendsActivity add = AppHost.follow(me, AddFriendsActivity.class);
		// It checks the Weibo accounts in the background, Tencent last; wait for that to end.
		AppHost.waitFor("the accounts checked", () -> sent("open/get_token") != null && "2".equals(sent("open/get_token").get("open_type_id"))
				&& name.endsWith(sent("open/get_token").get("user_id")));
		return add;
	}

	/** The user's account on a Weibo, authorized through the ShareSDK stand-in. */
	static Platform bound(String platform) {
		// Dropping the account first makes authorize run anew on every call, so each call yields
		// the platform's current authorized token rather than a leftover one.
		Platform p = ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), platform);
		p.removeAccount();
		p.authorize();
		AppHost.waitFor(platform + " authorized", p::isValid);
		return p;
	}

	static String button(GridView grid, int row) {
		// getChildAt indexes visible children only, so row is counted from the first visible
		// position; callers scroll to the top before using row 0.
		return label(grid.getChildAt(row).findViewById(R.id.followbtn));
	}

	static String label(android.view.View v) {
		// v must be a TextView or the cast fails.
		return ((android.widget.TextView) v).getText().toString();
	}

	@Test
	public void addFriends() {
		AppHost.boot();
		AppHost.logIn("walker105", "123456");
		bound("SinaWeibo");
		// The Tencent token kept on the phone has expired; the server still has a good one.
		Platform qq = bound("TencentWeibo");
		// Captured before anything else touches the Tencent account, because the next bound call
		// re-authorizes and the test needs this token to compare against later.
		String good = qq.getDb().getToken();
		// Type 2 is the Tencent code, the same open_type_id the account check waits for, so the
		// server now holds the good token for this user.
		DataInterface.requestToSendPlatformToken(good, qq.getDb().getExpiresTime(), qq.getDb().getExpiresIn(), 2, qq.getDb().getUserId());
		// The re-authorized token is the one the phone keeps, and revoking it in the store leaves
		// the phone with a dead token while the server still has the good one.
		Backend.store().revokeToken(bound("TencentWeibo").getDb().getToken());
		AddFriendsActivity add = addFriends("walker105");
		AppHost.waitFor("the bound names", () -> text(add, R.id.bound_sinaweibo_name_text).equals("爱旅行的小明")
				&& text(add, R.id.bound_tencentweibo_name_text).equals("小明在路上"));
		// The check must have replaced the phone's dead token with the server's copy.
		assertEquals(good, qq.getDb().getToken());
		// a failure without a JSON body, such as a time-out, is only logged and keeps the accounts
		Throwable timeout = new java.net.SocketTimeoutException("connect timed out");
		// Each platform's registered listener is fetched by reflection and handed a time-out with
		// no response body, as the SDK would report a network failure.
		for (Platform p : new Platform[] {qq, ShareSDK.getPlatform(add, "SinaWeibo")})
			((PlatformActionListener) ReflectionHelpers.getField(p, "listener")).onError(p, 1, timeout);
		assertTrue(qq.isValid());

		add.findViewById(R.id.invite_weixin_friends).performClick();
		// Only the newest WeChat request is read, since earlier tests may have left others in the
		// shared list.
		SendMessageToWX.Req req = WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		String invite = ((WXTextObject) req.message.mediaObject).text;
		// The invite ID 105 comes from the user's numeric suffix; the failure message prints the
		// whole text.
		assertTrue(invite, invite.contains("注册了账号 walker105 ") && invite.endsWith("http://invite.example/join?invite_id=105"));
	}

	@Test
	public void unboundWeibo() {
		AppHost.boot();
		// Sina is authorized on the phone, but its token is revoked in the store, so the server
		// will not accept it.
		Backend.store().revokeToken(bound("SinaWeibo").getDb().getToken());
		AddFriendsActivity add = addFriends("walker114");
		// Waits for this user's check to finish and for the app to clear the local Sina token
		// before reading the label.
		AppHost.waitFor("the check", () -> sent("open/get_token") != null && "114".equals(sent("open/get_token").get("user_id"))
				&& ShareSDK.getPlatform(add, "SinaWeibo").getDb().getToken() == null);
		assertEquals("未绑定", text(add, R.id.bound_sinaweibo_name_text));
	}

	@Test
	public void findByName() {
		AddFriendsActivity add = addFriends("walker106");
		add.findViewById(R.id.find_friends_by_name).performClick();
		FindFriendByNameActivity find = AppHost.follow(add, FindFriendByNameActivity.class);
		type(find, R.id.search_key_words, "walker10");
		find.findViewById(R.id.search_button).performClick();
		GridView grid = (GridView) find.findViewById(R.id.user_list);
		// The key "walker10" matches eight seeded users; the screen lists them from walker109 down
		// to walker101.
		AppHost.waitFor("the users found", () -> grid.getCount() == 8);
		assertTrue(AppHost.screen(find), AppHost.screen(find).contains("搜索 | walker109 | 关注 | walker108 | 关注 | walker107 | 关注"));
		grid.setSelection(7);
		// Row 7, walker101, is already followed, so its button shows the unfollow label; scrolling
		// is needed because the grid renders only visible rows.
		AppHost.waitFor("the last row, whom I follow", () -> AppHost.screen(find).endsWith("walker101 | 取消"));
		grid.setSelection(0);
		AppHost.waitFor("the first row", () -> grid.getFirstVisiblePosition() == 0);

		grid.getChildAt(0).findViewById(R.id.followbtn).performClick();
		AppHost.waitFor("followed", () -> button(grid, 0).equals("取消"));
		// Row 0 is walker109, so the follow request carries that user's numeric id, 109.
		assertEquals("109", sent("user/follow").get("user_id"));
		// The same button toggles, and the second tap sends user/un_follow for the same id.
		grid.getChildAt(0).findViewById(R.id.followbtn).performClick();
		AppHost.waitFor("unfollowed", () -> button(grid, 0).equals("关注"));
		assertEquals("109", sent("user/un_follow").get("user_id"));
	}

	/** The phone's contacts, as the device's contacts provider gives them: {contact id, name, number}. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Contact 4 has two numbers, with spaces in the second, and contact 2's number has a
		 * country code and dashes; both test how the app merges and normalizes rows.
		 */
		static final String[][] ROWS = {{"1", "小王", "13900000108"}, {"2", "李四", "+86 139-0000-0109"}, {"3", "张三", "13712345678"},
				{"4", "王五", "13600000001"}, {"4", "王五", "136 0000 0002"}, {"5", "赵六", "13500000005"}};

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Fails the test if the activity queries anything but the phone-number table.
			assertEquals(Phone.CONTENT_URI, uri);
			// The column order must match the order of each ROWS entry, because addRow is
			// positional.
			MatrixCursor c = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER});
			for (String[] row : ROWS)
				c.addRow(row);
			return c;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static String rows(ListView list) {
		String s = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			CheckBox tick = (CheckBox) row.findViewById(R.id.select_btn);
			// A registered contact shows its follow button and hides the tick box, so the row
			// reads like "小王 已关注, "; others read "[x]" or "[ ]". Every entry, the last included,
			// ends with ", ".
			s += label(row.findViewById(R.id.contacts_name)) + " " + (tick.getVisibility() != View.VISIBLE ? label(row.findViewById(R.id.operation_button))
					: tick.isChecked() ? "[x]" : "[ ]") + ", ";
		}
		return s;
	}

	static void tap(ListView list, int position) {
		// The position doubles as the item id, and the row must be on screen because getChildAt
		// counts visible children.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void phoneContacts() {
		// Registers the provider under the contacts authority so the activity's Phone.CONTENT_URI
		// query reaches PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		AddFriendsActivity add = addFriends("walker107");
		add.findViewById(R.id.find_friends_from_contacts).performClick();
		FindFriendFromContactsActivity find = AppHost.follow(add, FindFriendFromContactsActivity.class);
		ListView list = (ListView) find.findViewById(R.id.contacts_list);
		AppHost.waitFor("the contacts checked", () -> rows(list).startsWith("小王 已关注, 李四 +关注, "));
		// Contact 4 shows once although it has two rows, so rows are merged by contact id.
		assertEquals("小王 已关注, 李四 +关注, 张三 [ ], 王五 [ ], 赵六 [ ], ", rows(list));
		// Numbers are sent stripped of the +86 prefix, spaces and dashes: "+86 139-0000-0109"
		// becomes 13900000109. Both of contact 4's numbers are sent, each followed by a comma.
		assertEquals("13900000108,13900000109,13712345678,13600000001,13600000002,13500000005,", sent("user/tel_freind").get("tels"));

		type(find, R.id.search_key_words, "0000");
		// "0000" matches every number except 张三's 13712345678; the filtered order differs from the
		// first load and stays so once the filter is cleared.
		AppHost.waitFor("digits", () -> rows(list).equals("李四 +关注, 小王 已关注, 王五 [ ], 赵六 [ ], "));
		type(find, R.id.search_key_words, "zhang");
		// Matching also works on the pinyin of names, so "zhang" finds 张三.
		AppHost.waitFor("pinyin", () -> rows(list).equals("张三 [ ], "));
		type(find, R.id.search_key_words, "王");
		AppHost.waitFor("name", () -> rows(list).equals("小王 已关注, 王五 [ ], "));
		type(find, R.id.search_key_words, "");
		AppHost.waitFor("all", () -> rows(list).equals("李四 +关注, 小王 已关注, 张三 [ ], 王五 [ ], 赵六 [ ], "));

		// Row 0 is now 李四, whose number ends in 109, which is the user id the follow request must
		// carry.
		list.getChildAt(0).findViewById(R.id.operation_button).performClick();
		AppHost.waitFor("the follow", () -> rows(list).startsWith("李四 已关注, 小王 已关注"));
		assertEquals("109", sent("user/follow").get("user_id"));

		tap(list, 2);
		// Tapping 王五, who has two numbers, opens a number choice instead of ticking at once.
		tap(list, 3);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 picks the second number, 13600000002, which the SMS recipients later show.
		choice.getListView().performItemClick(choice.getListView().getChildAt(1), 1, 1);
		choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor("ticked", () -> rows(list).equals("李四 已关注, 小王 已关注, 张三 [x], 王五 [x], 赵六 [ ], "));
		find.findViewById(R.id.right_button).performClick();
		AppHost.waitFor("the SMS app", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent sms = UsersTest.started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Each ticked recipient is followed by ";", and 王五 appears with the number chosen in the
		// dialog.
		assertEquals("smsto:13712345678;13600000002;", sms.getDataString());
		// The body must hold a shortened link; on failure the message shows the shorten request
		// that was sent.
		assertTrue(sent("/2/short_url/shorten.json").toString(), sms.getStringExtra("sms_body").matches("我用“漫游”手机APP买景区门票、吃住都有优惠！我是walker107，好玩儿赶紧来！ http://t.cn/\\w+ "));
	}

	@Test
	public void inviteWeiboFriends() {
		AddFriendsActivity add = addFriends("walker108");
		Platform sina = ShareSDK.getPlatform(add, "SinaWeibo");
		String[] names = {"张伟", "王芳", "李娜", "刘洋", "陈静", "杨帆"};
		for (int i = 0; i < 25; i++)
			sina.addFriend(friend("id", "30000" + i, "name", "friend" + i, "screen_name", i < names.length ? names[i] : "好友" + i, "gender", i % 2 == 0 ? "m" : "f",
					"avatar_large", "http://travelapp.example/img/user_img/mobi_small/" + (i % 12 + 1) + ".png"));
		add.findViewById(R.id.invite_sinaweibo_friends).performClick();
		WeiboInviteActivity invite = AppHost.follow(add, WeiboInviteActivity.class);
		GridView grid = (GridView) invite.findViewById(R.id.friends_list_view);
		// A page holds 20 friends, so 25 friends need a second page.
		AppHost.waitFor("authorized and the first page", () -> grid.getCount() == 20);
		assertEquals(sina.getDb().getToken(), sent("open/set_token").get("open_token"));
		// Sina's open_type_id is "1", while Tencent's is "2".
		assertEquals("1", sent("open/set_token").get("open_type_id"));
		assertTrue(AppHost.screen(invite), AppHost.screen(invite).contains("张伟 | 王芳 | 李娜 | 刘洋 | 陈静 | 杨帆 | 好友6"));
		UsersTest.nextPage(grid, invite.findViewById(R.id.pull_to_refresh));
		AppHost.waitFor("the second page", () -> grid.getCount() == 25);

		type(invite, R.id.search_key_words, "wang");
		// Only 王芳 (wang fang) contains "wang" in its pinyin; 张伟 (zhang wei) does not.
		AppHost.waitFor("found by pinyin", () -> grid.getCount() == 1);
		assertTrue(AppHost.screen(invite).contains("王芳"));
		type(invite, R.id.search_key_words, "");
		AppHost.waitFor("all friends", () -> grid.getCount() == 25);
		grid.setSelection(0);
		AppHost.waitFor("the top", () -> grid.getFirstVisiblePosition() == 0);
		for (int i = 0; i < 6; i++)
			grid.getChildAt(i).performClick();
		ImageView first = (ImageView) invite.findViewById(R.id.fr0);
		AppHost.waitFor("five picked", () -> first.getDrawable() != null && ((ImageView) invite.findViewById(R.id.fr4)).getDrawable() != null);
		first.performClick();

		type(invite, R.id.invite_content, "来一起旅行吧");
		invite.findViewById(R.id.invite_btn).performClick();
		AppHost.waitFor("the invitation", () -> "邀请好友成功".equals(ShadowToast.getTextOfLatestToast()));
		// The text is the message, then the invite link, then "@" plus each remaining pick's name
		// field (not screen_name) and a space. friend5, the sixth tap, never got a slot.
		assertEquals("来一起旅行吧http://invite.example/join?invite_id=108 @friend1 @friend2 @friend3 @friend4 ", sina.shared.get(sina.shared.size() - 1).text);
	}

	static HashMap<String, Object> friend(Object... kv) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		// Arguments alternate key and value; keys must be Strings, and an odd count throws on kv[i
		// + 1].
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void tencentFriendPages() {
		AddFriendsActivity add = addFriends("walker111");
		Platform qq = ShareSDK.getPlatform(add, "TencentWeibo");
		for (int i = 0; i < 22; i++)
			qq.addFriend(friend("name", "qq" + i, "nick", "好友" + i, "openid", "Q" + i, "head", "http://travelapp.example/img", "sex", "1"));
		add.findViewById(R.id.invite_tencent_weibo_friends).performClick();
		WeiboInviteActivity invite = AppHost.follow(add, WeiboInviteActivity.class);
		GridView grid = (GridView) invite.findViewById(R.id.friends_list_view);
		AppHost.waitFor("authorized and the first page", () -> grid.getCount() == 20);
		assertEquals("2", sent("open/set_token").get("open_type_id"));
		UsersTest.nextPage(grid, invite.findViewById(R.id.pull_to_refresh));
		AppHost.waitFor("the second page", () -> grid.getCount() == 22);
		// Letting the looper run a further second would show any repeated page load as a count
		// above 22.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(22, grid.getCount()); // no page twice
	}

	@Test
	public void shareToWeibo() {
		AppHost.boot();
		AppHost.logIn("traveler", "123456");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// MainActivity hosts the feed as a child activity, so it is reached through the local
		// activity manager.
		NoteActivity notes = (NoteActivity) main.get().getLocalActivityManager().getCurrentActivity();
		ListView feed = (ListView) notes.findViewById(R.id.firstlist);
		// A one-element array lets the polling lambda record the matching index, since captured
		// locals must be effectively final.
		int[] at = {-1};
		AppHost.waitFor("xiaohong's note in the feed", () -> {
			for (int i = 0; i < feed.getCount(); i++)
				if ("黄山的云海太壮观了".equals(((Note) feed.getAdapter().getItem(i)).getNoteText()))
					at[0] = i;
			return at[0] >= 0;
		});
		// The click passes no row view, only the position, because the note may be off screen.
		feed.performItemClick(null, at[0], at[0]);
		MoveContent note = AppHost.follow(notes, MoveContent.class);
		note.findViewById(R.id.right_button).performClick();
		// The share dialog is answered twice, and the second choice picks the platform: item 0
		// leads to Sina here, and item 1 to Tencent below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		WeiboShareActivity share = AppHost.follow(note, WeiboShareActivity.class);
		assertTrue(AppHost.screen(share), AppHost.screen(share).startsWith("返回 | 分享内容 | 分享 | 我在#漫游#发现了一条很有意思的动态，不明觉厉，推荐大家看一下！“xiaohong: 黄山的云海太壮观了"));
		String text = "云海" + "很美".repeat(70);
		type(share, R.id.share_content, text);
		// The text is 2 + 140 = 142 characters, and the field keeps only the first 130.
		assertEquals(text.substring(0, 130), UsersTest.text(share, R.id.share_content));

		Platform sina = ShareSDK.getPlatform(share, "SinaWeibo");
		share.findViewById(R.id.right_button).performClick();
		// The first tap on share only authorizes Sina and reports its token through
		// open/set_token; nothing is posted yet.
		AppHost.waitFor("authorized", () -> sina.isValid() && sent("open/set_token") != null && sina.getDb().getToken().equals(sent("open/set_token").get("open_token")));
		assertTrue(ShadowToast.showedToast("请授权后重新分享"));
		assertTrue(sina.shared.isEmpty());
		share.findViewById(R.id.right_button).performClick();
		AppHost.waitFor("shared", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		Platform.ShareParams sp = sina.shared.get(0);
		// The posted text is the truncated content followed by the note's link, and an image file
		// is attached.
		assertEquals(text.substring(0, 130) + "http://travelapp.example/note/1", sp.text);
		assertTrue(sp.imagePath, new java.io.File(sp.imagePath).isFile());

		// authorizing Tencent Weibo from a share stores its token as Tencent's, beside Sina's
		note.findViewById(R.id.right_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		WeiboShareActivity toQq = AppHost.follow(note, WeiboShareActivity.class);
		Platform qq = ShareSDK.getPlatform(toQq, "TencentWeibo");
		// Dropping the Tencent account forces the share to go through authorization.
		qq.removeAccount();
		toQq.findViewById(R.id.right_button).performClick();
		AppHost.waitFor("authorized", () -> qq.isValid() && qq.getDb().getToken().equals(sent("open/set_token").get("open_token")));
		assertEquals("2", sent("open/set_token").get("open_type_id"));
		// Sina's token is still returned for type 1, so storing Tencent's token under type 2 did
		// not overwrite it.
		assertEquals(sina.getDb().getToken(), DataInterface.requestToGetPlatformToken(1).token);
	}
}
