/*
 * Drives the message centre tab of MainActivity under Robolectric against the stub backend. Each
 * test boots the host, logs a seed user in and seeds data through the app's own server calls
 * (call, send). It then clicks through the tab and its title popup, waiting on screen text or on
 * Backend.store().lastRequest to see what the app asked the server. Push tests fake the JPush
 * broadcast with push and check the navigation dot's drawable and the popup labels' counts. Rows
 * are found in the static MessageActivity2.list, so every lookup waits first for the list to hold
 * rows of the expected kind.
 */
package com.brilazo.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.brilazo.Information.DateFormat;
import com.brilazo.Information.Infor;
import com.brilazo.collection.Activities;
import com.brilazo.collection.Comment;
import com.brilazo.host.AppHost;
import com.brilazo.mobi.R;
import com.brilazo.stub.server.Backend;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The message centre, notices, conversations, new private messages and push counts. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Test
	public void messageCentreShowsTheThreeKindsAndOpensTheirRows() {
		AppHost.boot();
		AppHost.logIn("xiaohong", "654321");
		// Seeds a comment through the app's Comment call while still logged in; call blocks until
		// the handler receives the server's answer.
		call(h -> new Comment(app(), h).sendComment("1", "2", "阳光真好", false));
		// With the user info cleared, MainActivity starts logged out, so the tab shows its
		// no_login panel and the right button reads 登录.
		Infor.clearnUserInfo();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		MessageActivity2 tab = messageTab(main);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.no_login).getVisibility());
		assertEquals("消息", MainActivity.titleTextView.getText().toString());
		assertEquals("登录", MainActivity.rightButton.getText().toString());
		MainActivity.rightButton.performClick();
		// started waits for the next intent the main screen launched and consumes it, so later
		// calls see only newer launches.
		assertEquals(login.class.getName(), started(main).getComponent().getClassName());

		// logged in there, back on the tab the notices load by themselves
		AppHost.waitFor("the logged-out request", () -> Backend.store().lastRequest("notice/get") != null);
		// Waiting for the logged-out notice/get first means the notices checked after resume come
		// from a request sent after the login, not from the one already in flight. The pause, log
		// in and resume sequence stands in for leaving to the login screen and coming back.
		controller.pause();
		AppHost.logIn("traveler", "123456");
		controller.resume();
		ListView rows = tab.findViewById(R.id.msglistview);
		AppHost.waitFor("notices", () -> AppHost.screen(tab).contains("系统通知:laowang 邀请您参加活动 周末骑行千岛湖"));
		assertEquals(View.GONE, tab.findViewById(R.id.no_login).getVisibility());
		assertEquals("刷新", MainActivity.leftButton.getText().toString());

		// The title area opens the popup whose three buttons switch the list between notices,
		// private messages and comments.
		MainActivity.layout.performClick();
		assertTrue(tab.m_popupWindow.isShowing());
		tab.btn_popup_two.performClick();
		AppHost.waitFor("private messages", () -> AppHost.screen(tab).contains("xiaohong"));
		assertEquals("用户私信", MainActivity.titleTextView.getText().toString());

		tab.btn_popup_three.performClick();
		AppHost.waitFor("comments", () -> AppHost.screen(tab).contains("评论了我的动态 ：《西湖边的下午，阳光正好》"));
		assertTrue(AppHost.screen(tab).contains("评论了我的游记 ：《西湖三日游》"));
		// Rows are matched by their data rather than by position, because the order comes from the
		// server. A comment on a review carries a review map whose review_id becomes the extra of
		// the TravelComment3 launch.
		tap(rows, row(r -> r.get("review") instanceof Map && "1".equals(((Map) r.get("review")).get("review_id"))));
		Intent review = started(main);
		assertEquals(TravelComment3.class.getName(), review.getComponent().getClassName());
		assertEquals("1", review.getStringExtra("review_id"));
		// A comment on a note carries a note map instead, and its row opens MoveContent with
		// note_id and isTrue set.
		tap(rows, row(r -> r.get("note") instanceof Map && "2".equals(((Map) r.get("note")).get("note_id"))));
		Intent note = started(main);
		assertEquals(MoveContent.class.getName(), note.getComponent().getClassName());
		assertEquals("2", note.getStringExtra("note_id"));
		assertTrue(note.getBooleanExtra("isTrue", false));

		// leaving the main screen lets go of the tab's push receiver
		java.util.function.BooleanSupplier listening = () -> shadowOf((android.app.Application) app()).getRegisteredReceivers().stream()
				.anyMatch(r -> r.broadcastReceiver.getClass().getEnclosingClass() == MessageActivity2.class);
		// listening looks for any registered receiver whose class is nested in MessageActivity2,
		// which is the tab's push receiver.
		assertTrue(listening.getAsBoolean());
		// Driving the controller through pause, stop and destroy must unregister that receiver,
		// otherwise a later push would reach a dead tab.
		controller.pause().stop().destroy();
		assertFalse(listening.getAsBoolean());
	}

	@Test
	public void aNoticeIsActedOnThroughTheUrlsItCarries() {
		AppHost.boot();
		AppHost.logIn("traveler", "123456");
		MainActivity main = main();
		MessageActivity2 tab = messageTab(main);
		ListView rows = tab.findViewById(R.id.msglistview);
		// row() reads the shared static list, so the wait for a non-empty adapter has to come
		// before it.
		AppHost.waitFor("notices", () -> rows.getCount() > 0);
		tap(rows, row(r -> "1".equals(r.get("notice_id"))));
		SystemMsgContent notice = AppHost.follow(main, SystemMsgContent.class);
		String screen = AppHost.screen(notice);
		// The expected time is built with the app's own DateFormat.getStrTime, so the assertion
		// matches whatever time zone the formatter uses.
		assertTrue(screen, screen.contains("laowang | " + DateFormat.getStrTime("1370500000") + " | 邀请您参加活动《周末骑行千岛湖》 | 您可以加入或忽略"));

		button(notice, "加入").performClick();
		AppHost.waitFor("the answer", () -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// 加入 sends act=agree. The activity list read back through Activities then holds activity
		// 2, which shows the server acted on the invitation.
		assertEquals("agree", Backend.store().lastRequest("notice/act").get("act"));
		Map<?, ?> activities = call(h -> new Activities(app(), h).getAllActivity(false));
		assertTrue(activities.toString(), ((Map) activities.get("data")).containsKey("2"));
		// Acting a second time on the same notice is refused with 该通知已处理.
		button(notice, "忽略").performClick();
		AppHost.waitFor("the refusal", () -> "该通知已处理".equals(ShadowToast.getTextOfLatestToast()));

		// a sign-up notice reads and acts the other way
		AppHost.logIn("xiaohong", "654321");
		MainActivity hers = main();
		ListView herRows = messageTab(hers).findViewById(R.id.msglistview);
		// Requiring notice_id on the first row keeps the wait from passing on rows the previous
		// user's tab left in the static list.
		AppHost.waitFor("notices", () -> herRows.getCount() > 0 && MessageActivity2.list.get(0).containsKey("notice_id"));
		tap(herRows, row(r -> "2".equals(r.get("notice_id"))));
		notice = AppHost.follow(hers, SystemMsgContent.class);
		assertTrue(AppHost.screen(notice).contains("报名参加您发起的活动《黄山摄影团》 | 您可以批准或忽略"));
		button(notice, "批准").performClick();
		// The earlier 加入 also left an agree on notice/act, so the wait also checks notice_id 2 to
		// tell the new request from the old one.
		AppHost.waitFor("the answer", () -> "agree".equals(Backend.store().lastRequest("notice/act").get("act"))
				&& "2".equals(Backend.store().lastRequest("notice/act").get("notice_id")) && "操作成功".equals(ShadowToast.getTextOfLatestToast()));

		// a notice with one action, or none, shows only the buttons it has
		int at = row(r -> "2".equals(r.get("notice_id")));
		((Map<?, ?>) MessageActivity2.list.get(at).get("button")).remove("忽略");
		// SystemMsgContent reads its notice from MessageActivity2.list at the position extra.
		// Removing 忽略 from that row's button map beforehand leaves one action: it goes on
		// button_1, and button_2 is hidden.
		Intent open = new Intent().putExtra("position", at);
		SystemMsgContent one = Robolectric.buildActivity(SystemMsgContent.class, open).setup().get();
		assertEquals("批准", ((Button) one.findViewById(R.id.button_1)).getText().toString());
		assertEquals(View.GONE, one.findViewById(R.id.button_2).getVisibility());
		// With no button map at all, button_1 is hidden too, while the notice text still shows.
		MessageActivity2.list.get(at).remove("button");
		SystemMsgContent none = Robolectric.buildActivity(SystemMsgContent.class, open).setup().get();
		assertEquals(View.GONE, none.findViewById(R.id.button_1).getVisibility());
		assertTrue(AppHost.screen(none).contains("报名参加您发起的活动《黄山摄影团》 | 您可以批准或忽略"));
	}

	@Test
	public void aConversationShowsAndTakesAReply() {
		AppHost.boot();
		AppHost.logIn("traveler", "123456");
		MainActivity main = main();
		MessageActivity2 tab = privateMessages(main);
		tap(tab.findViewById(R.id.msglistview), row(r -> "2".equals(r.get("dialog_user_id"))));
		MessageContent chat = AppHost.follow(main, MessageContent.class);
		AppHost.waitFor("the dialog", () -> AppHost.screen(chat).contains("周末一起去爬山吗？"));
		assertEquals("xiaohong", ((TextView) chat.findViewById(R.id.title_text)).getText().toString());
		// a message of another status shows as one received
		Map<String, Object> first = chat.list.get(chat.list.size() - 1);
		first.put("status", "0");
		// The adapter shows the list in reverse, so its position 0 is the map taken from the end
		// of the list. Setting that map's status to 0 and rebuilding row 0 checks that the text
		// still lands in msg_content.
		View line = chat.adapter.getView(0, null, chat.findViewById(R.id.messagecontentlist));
		assertEquals(first.get("message_text"), ((TextView) line.findViewById(R.id.msg_content)).getText().toString());

		EditText box = chat.findViewById(R.id.msgEditText);
		box.setText("明早七点，西湖边见");
		chat.findViewById(R.id.msgButton).performClick();
		// the box empties once the server took the reply, then the reloaded dialog shows it
		AppHost.waitFor("the reply", () -> box.getText().length() == 0 && AppHost.screen(chat).contains("明早七点，西湖边见"));
		// The request is read only after the wait, once the reply has reached the server and the
		// box has emptied.
		Map<String, String> sent = Backend.store().lastRequest("message/send");
		assertEquals("traveler", sent.get("from_user_name"));
		assertEquals("xiaohong", sent.get("to_user_name"));
	}

	@Test
	public void aNewPrivateMessageReachesItsRecipient() {
		AppHost.boot();
		AppHost.logIn("traveler", "123456");
		MainActivity main = main();
		MessageActivity2 tab = privateMessages(main);
		ListView rows = tab.findViewById(R.id.msglistview);
		int xiaohong = row(r -> "2".equals(r.get("dialog_user_id")));
		// getChildAt counts from the first visible row, so the row's position is offset by
		// getFirstVisiblePosition. For example, position 5 with row 3 first visible is child 2.
		rows.getChildAt(xiaohong - rows.getFirstVisiblePosition()).findViewById(R.id.msgImage).performClick();
		OtherUserActivity profile = AppHost.follow(main, OtherUserActivity.class);
		profile.findViewById(R.id.send_message_btn).performClick();
		SendMessage write = AppHost.follow(profile, SendMessage.class);
		EditText to = write.findViewById(R.id.contect_edit), text = write.findViewById(R.id.message_edit);
		assertEquals("xiaohong", to.getText().toString());
		Button send = write.findViewById(R.id.right_button);

		// a blank message is not sent (a send shows its progress dialog at once), nor one without a recipient
		Map<String, String> before = Backend.store().lastRequest("message/send");
		// A send shows its progress dialog at once, so an unchanged dialog count proves the blank
		// text started no send.
		int dialogs = ShadowDialog.getShownDialogs().size();
		text.setText("   ");
		send.performClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		to.setText("");
		text.setText("你好");
		send.performClick();
		// With no recipient an alert asks for one; the last message/send is still the same map
		// object, so nothing was sent, and the screen stays open.
		assertEquals("请输入收件人名称", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertSame(before, Backend.store().lastRequest("message/send"));
		assertFalse(write.isFinishing());
		// 141 NUL characters replaced by 字 make a 141-character text; against the 140 limit the
		// counter reports 141 − 140 = 1 over.
		text.setText(new String(new char[141]).replace('\0', '字'));
		assertEquals("已经超出1个字", ((TextView) write.findViewById(R.id.current_note_content_text_length)).getText().toString());

		to.setText("laowang");
		text.setText("老王，千岛湖骑行还有名额吗？");
		send.performClick();
		// The compose screen finishes only after a successful send.
		AppHost.waitFor("sent", write::isFinishing);
		AppHost.logIn("laowang", "888888");
		// A fresh main screen for the recipient reloads the private message list under the new
		// login.
		MessageActivity2 theirs = privateMessages(main());
		AppHost.waitFor("the message in their list", () -> AppHost.screen(theirs).contains("traveler | ")
				&& AppHost.screen(theirs).contains("老王，千岛湖骑行还有名额吗？"));
	}

	@Test
	public void aPushShowsTheCountsAndItsNotificationOpensTheMessageTab() throws Exception {
		AppHost.boot();
		AppHost.logIn("xiaohong", "654321");
		// Seeds a private message to traveler, so the push payload computed for traveler carries a
		// non-zero message count.
		send("traveler", "到了吗？");
		AppHost.logIn("traveler", "123456");
		MainActivity main = main();
		View dot = main.findViewById(R.id.message_bg_radio_button);
		// pushFor returns the JSON counts the backend would push to traveler; the same string is
		// parsed below for the expected message count.
		String counts = Backend.store().pushFor("traveler");
		push(counts);
		assertEquals(R.drawable.nav_btn_bg_with_point, shadowOf(dot.getBackground()).getCreatedFromResId());

		// The push posts its notification under id 100; its content intent is replayed to start a
		// new main screen.
		Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		MessageActivity2 tab = (MessageActivity2) Robolectric.buildActivity(MainActivity.class, open).setup().get()
				.getLocalActivityManager().getCurrentActivity();
		// The popup opens on a delayed post, so the main looper is advanced one second before it
		// is checked.
		idle(1000);
		assertTrue(tab.m_popupWindow.isShowing());
		assertCount(tab.btn_popup_two, "用户私信", new JSONObject(counts).getInt("message"));
	}

	@Test
	public void pushCountsAreShownOnlyWhenThereAreSome() {
		AppHost.boot();
		AppHost.logIn("traveler", "123456");
		MainActivity main = main();
		View dot = main.findViewById(R.id.message_bg_radio_button);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		push("{\"comment\":0,\"notice\":0,\"message\":0}");
		// A payload of all zeros and a payload that is not JSON both leave things as they were: no
		// notification and the plain selector drawable.
		push("没有数字");
		assertEquals(0, shadowOf(nm).size());
		assertEquals(R.drawable.nav_btn_bg_selector, shadowOf(dot.getBackground()).getCreatedFromResId());

		// away from the message tab: the dot, and the counts wait for the tab
		push("{\"comment\":2,\"notice\":0,\"message\":0}");
		// Because the user is on another tab, the count sets the dot on the message tab's button.
		assertEquals(R.drawable.nav_btn_bg_with_point, shadowOf(dot.getBackground()).getCreatedFromResId());
		MessageActivity2 tab = messageTab(main);
		// Opening the tab clears the dot at once; the held counts are shown on the popup after the
		// delay.
		assertEquals(R.drawable.nav_btn_bg_selector, shadowOf(dot.getBackground()).getCreatedFromResId());
		idle(1000);
		assertTrue(tab.m_popupWindow.isShowing());
		assertCount(tab.btn_popup_three, "评论我的", 2);
		// A kind whose count is zero keeps its plain label.
		assertEquals("系统消息", tab.btn_popup_one.getText().toString());
		// Dismissing the popup lets the next push's check see it shown again.
		tab.m_popupWindow.dismiss();

		// on the message tab: the labels at once, no dot
		push("{\"comment\":0,\"notice\":3,\"message\":1}");
		// On the message tab a push updates the labels directly and never sets the dot.
		idle(1000);
		assertEquals(R.drawable.nav_btn_bg_selector, shadowOf(dot.getBackground()).getCreatedFromResId());
		assertTrue(tab.m_popupWindow.isShowing());
		assertCount(tab.btn_popup_one, "系统消息", 3);
		assertCount(tab.btn_popup_two, "用户私信", 1);

		// the counts the login brings start the main screen the same way
		Intent start = new Intent(app(), MainActivity.class).putExtra("notic_count", 4);
		// notic_count given to MainActivity when it starts works like a pushed notice count: the
		// dot at first, then the label once the tab opens.
		MainActivity next = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		idle(1000);
		View nextDot = next.findViewById(R.id.message_bg_radio_button);
		assertEquals(R.drawable.nav_btn_bg_with_point, shadowOf(nextDot.getBackground()).getCreatedFromResId());
		MessageActivity2 nextTab = messageTab(next);
		idle(1000);
		assertCount(nextTab.btn_popup_one, "系统消息", 4);
	}

	@Test
	public void listsPageEachByTheirOwnCursor() {
		AppHost.boot();
		AppHost.logIn("laowang", "888888");
		for (int i = 1; i <= 11; i++) {
			// Eleven of each, one more than the page of ten the lists load, so each list has a
			// second page.
			send("traveler", "第" + i + "条");
			int n = i;
			call(h -> new Comment(app(), h).sendComment("2", "1", "评论" + n, false));
		}
		AppHost.logIn("traveler", "123456");
		MainActivity main = main();
		MessageActivity2 tab = messageTab(main);
		ListView rows = tab.findViewById(R.id.msglistview);

		// comments on me: by the last row's id
		AppHost.waitFor("notices", () -> rows.getCount() > 0);
		tab.btn_popup_three.performClick();
		// The user key marks comment rows, which tells them apart from the notice rows the static
		// list held before.
		AppHost.waitFor("comments", () -> rows.getCount() == 10 && MessageActivity2.list.get(0).containsKey("user"));
		// The cursor for comments is the num of the last shown row, index 9 of the first page.
		String last = (String) MessageActivity2.list.get(9).get("num");
		pullUp(rows);
		AppHost.waitFor("more comments", () -> rows.getCount() > 10);
		assertEquals(last, Backend.store().lastRequest("message/comment_on_my").get("prev_id"));
		// Every row of the second page has a smaller num than the cursor, e.g. below 11 if the
		// last row shown is 11.
		for (Map<String, Object> r : MessageActivity2.list.subList(10, rows.getCount()))
			assertTrue(Integer.parseInt((String) r.get("num")) < Integer.parseInt(last));

		// private messages: by the number of rows shown; the header reloads
		tab.btn_popup_two.performClick();
		AppHost.waitFor("private messages", () -> MessageActivity2.list.size() > 0 && MessageActivity2.list.get(0).containsKey("dialog_user"));
		// The sender is a single conversation partner, so the private message list holds every row
		// on its first page.
		int partners = rows.getCount();
		pullUp(rows);
		// Private messages page by count: prev_id is the number of rows already shown, for
		// instance "1" with one partner.
		AppHost.waitFor("the next page", () -> (partners + "").equals(Backend.store().lastRequest("message/message_list").get("prev_id")));
		AppHost.waitFor("the footer closed", () -> tab.mPullToRefreshView.getScrollY() == 0);
		// The next page adds nothing, and the footer still closes back to scroll position 0.
		assertEquals(partners, rows.getCount());
		// Dragging the pull view down 400 px from near its top reloads the list; that request
		// carries no prev_id.
		AppHost.drag(tab.findViewById(R.id.messagerefresh), 20, 420);
		idle(1000);
		AppHost.waitFor("reloaded", () -> Backend.store().lastRequest("message/message_list").get("prev_id") == null
				&& tab.mPullToRefreshView.getScrollY() == 0);
		assertEquals(partners, rows.getCount());

		// a dialog: older pages by the oldest message id shown
		tap(rows, row(r -> "3".equals(r.get("dialog_user_id"))));
		MessageContent chat = AppHost.follow(main, MessageContent.class);
		ListView lines = chat.findViewById(R.id.messagecontentlist);
		// The dialog loads the ten newest of the eleven messages, so the oldest, 第1条, is not shown
		// yet.
		AppHost.waitFor("the dialog", () -> lines.getCount() == 10);
		assertFalse(AppHost.screen(chat).contains("第1条"));
		lines.setSelection(0);
		idle(100);
		// With the list scrolled to its first line, pulling the header down asks for older
		// messages.
		AppHost.drag(chat.findViewById(R.id.firstrefreshview), 20, 420);
		idle(1000);
		AppHost.waitFor("older messages", () -> lines.getCount() > 10);
		// prev_id is the message_id of the list's tenth entry, the oldest one the first page
		// showed.
		assertEquals(chat.list.get(9).get("message_id"), Backend.store().lastRequest("message/message_dialog").get("prev_id"));
		assertTrue(chat.list.stream().anyMatch(r -> "第1条".equals(r.get("message_text"))));
	}

	// ---- helpers ----

	/** Lets the app's delayed work of the next ms run. */
	private static void idle(long ms) {
		// The main looper is paused under Robolectric; idleFor advances its clock by ms and runs
		// every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static MessageActivity2 messageTab(MainActivity main) {
		// Clicking the radio button switches the LocalActivityManager's current activity to the
		// message tab, which is returned.
		main.findViewById(R.id.message_bg_radio_button).performClick();
		return (MessageActivity2) main.getLocalActivityManager().getCurrentActivity();
	}

	private static MessageActivity2 privateMessages(MainActivity main) {
		MessageActivity2 tab = messageTab(main);
		ListView rows = tab.findViewById(R.id.msglistview);
		// The adapter appears with the first load, and the popup switch is made only after it so
		// that answer cannot overwrite the private messages.
		AppHost.waitFor("notices", () -> rows.getAdapter() != null);
		MainActivity.layout.performClick();
		tab.btn_popup_two.performClick();
		AppHost.waitFor("private messages", () -> rows.getCount() > 0 && MessageActivity2.list.get(0).containsKey("dialog_user"));
		return tab;
	}

	/** The position of the first row of the message centre's list that matches. */
	private static int row(java.util.function.Predicate<Map<String, Object>> p) {
		// The list is static and shared by every instance of the tab, so it holds whatever any tab
		// loaded last. When nothing matches, the AssertionError lists its rows.
		List<Map<String, Object>> list = MessageActivity2.list;
		for (int i = 0; i < list.size(); i++)
			if (p.test(list.get(i)))
				return i;
		throw new AssertionError("no such row in " + list);
	}

	private static void tap(ListView list, int position) {
		// Selecting the row scrolls it into view, and the idle lets layout run, so the child for
		// that position exists when it is clicked.
		list.setSelection(position);
		idle(100);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	private static Button button(Activity a, String label) {
		// Only two action buttons exist, and which label sits on which depends on the notice, so
		// the button is found by its text.
		for (int id : new int[] {R.id.button_1, R.id.button_2})
			if (((Button) a.findViewById(id)).getText().toString().equals(label))
				return a.findViewById(id);
		throw new AssertionError("no button " + label);
	}

	private static Intent started(Activity from) {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it consumed while polling.
		AppHost.waitFor("a started screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The host's part of a push: the broadcast the JPush service sends for a custom message. */
	private static void push(String message) {
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		// The category matches the app's package, and idling the main looper runs the receiver
		// before the method returns.
		push.addCategory("com.brilazo.mobi");
		push.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		app().sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertCount(Button label, String name, int count) {
		assertEquals(name + "(" + count + ")", label.getText().toString());
		// Every label name used here is four characters long, so the spans from index 4 cover the
		// "(n)" part, e.g. "系统消息(3)". The first of them must be orange.
		ForegroundColorSpan[] spans = ((Spanned) label.getText()).getSpans(4, label.getText().length(), ForegroundColorSpan.class);
		assertEquals(app().getResources().getColor(R.color.orange), spans[0].getForegroundColor());
	}

	/** Runs one of the app's own server calls as the logged-in user and returns the answer's map. */
	private static Map<?, ?> call(java.util.function.Consumer<Handler> request) {
		Object[] answer = new Object[1];
		request.accept(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				// A null answer becomes the empty string so that the wait ends on it as well; only
				// a map is returned, anything else gives null.
				answer[0] = msg.obj == null ? "" : msg.obj;
			}
		});
		AppHost.waitFor("the server's answer", () -> answer[0] != null);
		return answer[0] instanceof Map ? (Map<?, ?>) answer[0] : null;
	}

	private static void send(String to, String text) {
		// Sends as whoever is logged in; a non-map answer fails the assertNotNull.
		assertNotNull(call(h -> new com.brilazo.collection.Message(app(), h).sendMsg(Infor.getUserName(), to, text, false)));
	}

	private static void pullUp(ListView list) {
		// Scrolls to the last row, then drags the list's parent, the pull-to-refresh view, 400 px
		// upward from 20 px above its bottom.
		list.setSelection(list.getCount() - 1);
		idle(100);
		View pull = (View) list.getParent();
		AppHost.drag(pull, pull.getHeight() - 20, pull.getHeight() - 420);
	}
}
