/*
 * Drives the user tab, the cover picker, other users' profiles and the follow and fans lists, and
 * checks the screens' text and the requests the server recorded. Each test starts through me or
 * AppHost.boot, which sets up the server and login; sent then reads that server's last request for
 * a path. The static helpers share the main controller, plus the application shadow's queue of
 * started activities, which opens and started take from in order. goneFirstRow edits an open
 * list's rows in place and checks that taps on a broken row neither send nor open anything.
 */
package com.brilazo.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.User.FansListActivity;
import com.brilazo.User.FollowListActivity;
import com.brilazo.beans.Draft;
import com.brilazo.common.image.Util;
import com.brilazo.db.dao.DraftDao;
import com.brilazo.host.AppHost;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.stub.server.Backend;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** My profile, the cover, another user's profile, the follow and fans lists. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

	/**
	 * The MainActivity of the latest me call; changeCover pauses and resumes it around the cover
	 * screen.
	 */
	static ActivityController<MainActivity> main;

	/** Logs in (unless name is null) and opens the user tab of the main screen. */
	static UserActivity me(String name) {
		// Boots again on every call, so each test starts from a fresh server state.
		AppHost.boot();
		if (name != null)
			AppHost.logIn(name, "123456");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.user_bg_radio_button).performClick();
		// The tab's content is a child activity hosted by MainActivity's LocalActivityManager.
		UserActivity me = (UserActivity) main.get().getLocalActivityManager().getCurrentActivity();
		if (name != null)
			AppHost.waitFor("the profile", () -> text(main.get(), R.id.title_text).equals(name));
		return me;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps into a text field and types. */
	static void type(Activity a, int id, String text) {
		a.findViewById(id).requestFocus();
		// The shadow's current focus is set too, so the activity sees the field as focused, as
		// after a real tap.
		shadowOf(a).setCurrentFocus(a.findViewById(id));
		((TextView) a.findViewById(id)).setText(text);
	}

	static Intent started() {
		// Takes the next activity start from the application's queue, or null when there is none;
		// goneFirstRow relies on that null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps a view and checks which screen it opens. */
	static Intent opens(Activity a, int id, Class<?> expected) {
		a.findViewById(id).performClick();
		AppHost.waitFor("the click", () -> true);
		Intent intent = started();
		// The started intent must name the expected class; the caller reads its extras.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The image view shows the picture downloaded from this address. */
	static boolean shows(ImageView v, String url) {
		// True only when the bitmap came from the image worker's cache file for that exact
		// address, so it checks both the download and the address chosen.
		return v.getDrawable() instanceof BitmapDrawable && Util.createFilePath(AppContext.mImageWorker.cacheDir, url)
				.equals(shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromPath());
	}

	static Map<String, String> sent(String path) {
		return Backend.store().lastRequest(path);
	}

	/** Scrolls a grid to its end and drags the finger up over its pull-to-refresh view for the next page. */
	static void nextPage(AbsListView grid, View ptr) {
		// The grid must be at its end before the upward drag asks for the next page.
		grid.setSelection(grid.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Upward by 420 px from the middle of the pull view, then one second for the load to
		// start.
		AppHost.drag(ptr, ptr.getHeight() / 2f, ptr.getHeight() / 2f - 420);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void myProfile() {
		me(null);
		assertTrue(AppHost.screen(main.get()).contains("请先登录"));
		opens(main.get(), R.id.right_button, login.class);

		Draft draft = new Draft();
		draft.setContentText("未发出的动态");
		// The draft is saved before login, so the profile counts it: 1 before 草稿箱.
		DraftDao.insert(draft);
		UserActivity me = me("walker104");
		assertTrue(AppHost.screen(me), AppHost.screen(me).startsWith("一〇四的主页 | 上海 上海 | 慢慢走 | 1 | 粉丝 | 1 | 关注 | 0 | 动态 | 0 | 游记 | 1 | 草稿箱"));
		// With a draft present, the count is drawn in the orange colour.
		assertEquals(me.getResources().getColor(R.color.orange), ((TextView) me.findViewById(R.id.draft_count_text)).getCurrentTextColor());
		AppHost.waitFor("the cover and the avatar", () -> shows((ImageView) me.findViewById(R.id.user_home_bg), "http://images.example//img/user_img/mobi_big/6.jpg")
				&& shows((ImageView) me.findViewById(R.id.user_photo), "http://images.example//image/3?size_type=c150x150"));
		// Follow and fans get user_id as a String extra, while notes and reviews get userId as an
		// int.
		assertEquals("104", opens(me, R.id.fllow_btn, FollowListActivity.class).getStringExtra("user_id"));
		assertEquals("104", opens(me, R.id.fans_btn, FansListActivity.class).getStringExtra("user_id"));
		assertEquals(104, opens(me, R.id.note_btn, UserNoteActivity.class).getIntExtra("userId", 0));
		assertEquals(104, opens(me, R.id.review_btn, UserReviewActivity.class).getIntExtra("userId", 0));
		opens(me, R.id.draft_btn, DraftsBoxActivity.class);
		opens(me, R.id.add_friends, AddFriendsActivity.class);
		// Logged in, the right button opens settings; logged out, it opened login.
		opens(main.get(), R.id.right_button, SettingActivity.class);
	}

	@Test
	public void changeCover() {
		// the cover screen opens for the logged-in user while the profile is still loading
		AppHost.boot();
		AppHost.logIn("walker112", "123456");
		MainActivity early = Robolectric.buildActivity(MainActivity.class).setup().get();
		early.findViewById(R.id.user_bg_radio_button).performClick();
		UserActivity loading = (UserActivity) early.getLocalActivityManager().getCurrentActivity();
		loading.findViewById(R.id.bg).performClick();
		shadowOf(loading.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_cover).performClick();
		// The cover screen already gets id 112 from the login, before the profile has arrived.
		assertEquals("112", AppHost.follow(loading, CoverChangeActivity.class).user_id);

		UserActivity me = me("walker112");
		me.findViewById(R.id.bg).performClick();
		shadowOf(me.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_cover).performClick();
		// Paused while the cover screen is in front; resume makes the tab load the new cover.
		main.pause();
		// held sideways the grid shows fewer than the twelve covers; only the chosen one is ticked
		RuntimeEnvironment.setQualifiers("+land");
		CoverChangeActivity cover = AppHost.follow(me, CoverChangeActivity.class);
		GridView grid = (GridView) cover.findViewById(R.id.covergrid);
		// Fewer than 12 children, so rows are recycled as the grid scrolls.
		assertTrue(grid.getChildCount() < 12);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(1, ticks(grid));
		grid.setSelection(11);
		shadowOf(Looper.getMainLooper()).idle();
		// After the scroll the first row's tick must not show on a recycled row.
		assertEquals(0, ticks(grid));
		// A child index is the position minus the first visible position.
		grid.performItemClick(grid.getChildAt(11 - grid.getFirstVisiblePosition()), 11, 11);
		grid.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Back at the top, picking 11 has cleared the tick on 0.
		assertEquals(0, ticks(grid));
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		assertEquals(1, ticks(grid));
		cover.findViewById(R.id.right_button).performClick();
		assertTrue(cover.isFinishing());
		AppHost.waitFor("the cover sent", () -> sent("user/change_cover") != null);
		assertEquals("112", sent("user/change_cover").get("user_id"));
		// Position 3 is sent as 4.png, and the cover later loads as 4.jpg.
		assertEquals("4.png", sent("user/change_cover").get("cover"));
		main.resume();
		AppHost.waitFor("the new cover", () -> shows((ImageView) me.findViewById(R.id.user_home_bg), "http://images.example//img/user_img/mobi_big/4.jpg"));
	}

	static int ticks(GridView grid) {
		int n = 0;
		// Counts only laid-out children whose iv_pick is visible.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (grid.getChildAt(i).findViewById(R.id.iv_pick).getVisibility() == View.VISIBLE)
				n++;
		return n;
	}

	@Test
	public void otherProfile() {
		UserActivity me = me("walker103");
		me.findViewById(R.id.add_friends).performClick();
		AddFriendsActivity add = AppHost.follow(me, AddFriendsActivity.class);
		add.findViewById(R.id.find_friends_by_name).performClick();
		FindFriendByNameActivity find = AppHost.follow(add, FindFriendByNameActivity.class);
		type(find, R.id.search_key_words, "laowang");
		find.findViewById(R.id.search_button).performClick();
		GridView grid = (GridView) find.findViewById(R.id.user_list);
		// Searching laowang gives exactly one user.
		AppHost.waitFor("the user found", () -> grid.getChildCount() == 1);
		grid.getChildAt(0).findViewById(R.id.followuserphoto).performClick();
		OtherUserActivity other = AppHost.follow(find, OtherUserActivity.class);
		AppHost.waitFor("laowang's profile", () -> text(other, R.id.home_page_name_text).equals("老王骑行记"));
		assertTrue(AppHost.screen(other), AppHost.screen(other).contains("返回 | laowang | 老王骑行记 | 浙江 淳安 | 骑行三千里"));

		other.findViewById(R.id.add_fllow_btn).performClick();
		AppHost.waitFor("the follow", () -> "关注用户成功".equals(ShadowToast.getTextOfLatestToast()));
		// The follow goes to user 3.
		assertEquals("3", sent("user/follow").get("user_id"));
		other.findViewById(R.id.add_fllow_btn).performClick();
		// A second follow is refused with the exact text 您已关注该用户 , trailing space included.
		AppHost.waitFor("the second follow", () -> "您已关注该用户 ".equals(ShadowToast.getTextOfLatestToast()));
		// The message screen gets laowang as fromuser.
		assertEquals("laowang", opens(other, R.id.send_message_btn, SendMessage.class).getStringExtra("fromuser"));
		assertEquals("3", opens(other, R.id.fans_btn, FansListActivity.class).getStringExtra("user_id"));
		assertEquals(3, opens(other, R.id.review_btn, UserReviewActivity.class).getIntExtra("userId", 0));
		other.findViewById(R.id.fllow_btn).performClick();
		FollowListActivity follows = AppHost.follow(other, FollowListActivity.class);
		AppHost.waitFor("laowang's follows", () -> AppHost.screen(follows).contains("traveler | 关注"));
		other.findViewById(R.id.note_btn).performClick();
		UserNoteActivity notes = AppHost.follow(other, UserNoteActivity.class);
		// laowang has two notes, requested with user_id 3.
		AppHost.waitFor("laowang's notes", () -> ((ListView) notes.findViewById(R.id.messagelist)).getCount() == 2);
		assertTrue(AppHost.screen(notes).matches(".*laowang说 \\| [^|]* \\| 在东坡客栈签到，住宿八折.*"));
		assertEquals("3", sent("note/get_by_user").get("user_id"));

		// the lists open for the id the profile was opened with, whatever its load gave
		Intent nobody = new Intent().putExtra("userId", 999).putExtra("userName", "nobody").putExtra("followme", true);
		OtherUserActivity gone = Robolectric.buildActivity(OtherUserActivity.class, nobody).setup().get();
		// The load has been sent for 999 and its wait dialog has closed.
		AppHost.waitFor("the load", () -> "999".equals(sent("user/get").get("user_id")) && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("999", opens(gone, R.id.fllow_btn, FollowListActivity.class).getStringExtra("user_id"));
		assertEquals("999", opens(gone, R.id.fans_btn, FansListActivity.class).getStringExtra("user_id"));
		assertEquals(999, opens(gone, R.id.note_btn, UserNoteActivity.class).getIntExtra("userId", 0));
		assertEquals(999, opens(gone, R.id.review_btn, UserReviewActivity.class).getIntExtra("userId", 0));
	}

	/** Gives the list's first row the "[]" that a gone account comes as: tapping it sends and opens nothing. */
	static void goneFirstRow(Activity list, GridView grid, String key, int button, int photo, String path) {
		// Reads the activity's private list field and changes the row's data in place, then
		// redraws.
		List<Map<String, Object>> rows = ReflectionHelpers.getField(list, "list");
		rows.get(0).put(key, "[]");
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, String> before = sent(path);
		grid.getChildAt(0).findViewById(button).performClick();
		grid.getChildAt(0).findViewById(photo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The Store's last request for the path is still the same object, so the taps sent nothing
		// new.
		assertSame(before, sent(path));
		assertNull(started());
	}

	@Test
	public void followsAndFans() {
		UserActivity me = me("walker101");
		me.findViewById(R.id.fllow_btn).performClick();
		FollowListActivity follows = AppHost.follow(me, FollowListActivity.class);
		GridView grid = (GridView) follows.findViewById(R.id.followgrid);
		// A page holds 10 follows.
		AppHost.waitFor("a page of follows", () -> grid.getCount() == 10);
		assertTrue(AppHost.screen(follows), AppHost.screen(follows).contains("下拉刷新 | walker112 | 取消 | walker111 | 取消"));
		grid.getChildAt(0).findViewById(R.id.followbtn).performClick();
		// Cancelling the first follow (walker112) removes its row and sends un_follow for 112.
		AppHost.waitFor("the row gone", () -> grid.getCount() == 9);
		assertEquals("112", sent("user/un_follow").get("user_id"));
		assertFalse(AppHost.screen(follows).contains("walker112"));
		nextPage(grid, follows.findViewById(R.id.main_pull_refresh_view));
		// The next page fills the grid back to 10.
		AppHost.waitFor("the next page", () -> grid.getCount() == 10);
		grid.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent profile = opens(follows, R.id.followuserphoto, OtherUserActivity.class);
		assertEquals("walker111", profile.getStringExtra("userName"));
		OtherUserActivity other = Robolectric.buildActivity(OtherUserActivity.class, profile).setup().get();
		assertEquals(View.VISIBLE, other.findViewById(R.id.left_button).getVisibility());
		// Opened from the follow list, the profile shows a 关注列表 back button that finishes it.
		assertEquals("关注列表", text(other, R.id.left_button));
		other.findViewById(R.id.left_button).performClick();
		assertTrue(other.isFinishing());
		goneFirstRow(follows, grid, "user", R.id.followbtn, R.id.followuserphoto, "user/un_follow");
		// The broken row shows the default name 默认名称.
		assertTrue(AppHost.screen(follows), AppHost.screen(follows).contains("下拉刷新 | 默认名称 | 取消 | walker110"));

		me.findViewById(R.id.fans_btn).performClick();
		FansListActivity fans = AppHost.follow(me, FansListActivity.class);
		GridView fansGrid = (GridView) fans.findViewById(R.id.fansgrid);
		AppHost.waitFor("a page of fans", () -> fansGrid.getCount() == 10);
		assertTrue(AppHost.screen(fans), AppHost.screen(fans).contains("粉丝列表 | 下拉刷新 | walker114 | 关注 | walker113 | 关注"));
		fansGrid.getChildAt(1).findViewById(R.id.fansbtn).performClick();
		AppHost.waitFor("the follow", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// Following the second fan (walker113) sends user/follow for 113.
		assertEquals("113", sent("user/follow").get("user_id"));
		goneFirstRow(fans, fansGrid, "fans", R.id.fansbtn, R.id.fansuserphoto, "user/follow");
		assertTrue(AppHost.screen(fans), AppHost.screen(fans).contains("下拉刷新 | 默认名称 | 关注 | walker113"));
		nextPage(fansGrid, fans.findViewById(R.id.fanslayout));
		// The next page of fans brings the grid to 13.
		AppHost.waitFor("the next page", () -> fansGrid.getCount() == 13);
	}
}
