/*
 * Exercises the notes tab and the screens around it under Robolectric against the stub backend.
 * Tests seed notes, comments and uploads through the app's own DataInterface and NetUtil calls.
 * They then drive MainActivity's feed, MoveContent, ReleaseNoteActivity, the recorder and the
 * drafts box, checking both screen text and the requests Backend.store() recorded. Child screens
 * are reached with AppHost.follow, and results go back by hand through back or receiveResult. TAG
 * keeps this run's notes apart from seed data, and main() leaves its controller in mainC for later
 * lifecycle steps.
 */
package com.brilazo.mobi.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.Information.MoveAdapter;
import com.brilazo.Information.MoveCommentAdapter;
import com.brilazo.adapters.NoteAdapter;
import com.brilazo.beans.Draft;
import com.brilazo.beans.Note;
import com.brilazo.collection.BaseAPI;
import com.brilazo.collection.NetUtil;
import com.brilazo.db.DBHelper;
import com.brilazo.db.dao.DraftDao;
import com.brilazo.host.AppHost;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.stub.server.Backend;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The notes tab's feed, reading a note, its attachments, publishing, the voice recorder and drafts. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	/**
	 * The last up to six digits of nanoTime after a t. Feed checks compare whole note texts, so an
	 * equal text left by another run or test is unlikely to match.
	 */
	static final String TAG = "t" + System.nanoTime() % 1000000;

	// ---- helpers ----

	/** Logs in as one of the seed users (password by name). */
	static void as(String user) {
		// Anyone other than traveler and xiaohong gets the third password, so the helper serves
		// the three seed users only.
		AppHost.logIn(user, user.equals("traveler") ? "123456" : user.equals("xiaohong") ? "654321" : "888888");
	}

	/** A note published by the logged-in user through the app's own call. */
	static void note(String text) {
		DataInterface.requestToReleasePlainTextNote(text, -1);
	}

	static File picture(String name, int width) throws Exception {
		// Writes a solid blue JPEG of the given width and 300 px height into the app's external
		// files dir. The width lets later checks tell pictures apart, e.g. 400 gives the 4:3 shape
		// the share thumbnail check relies on.
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		Bitmap b = Bitmap.createBitmap(width, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	/**
	 * Holds only the controller from the most recent main() call; tests that pause or resume the
	 * main screen use it right after.
	 */
	static ActivityController<MainActivity> mainC;

	static MainActivity main() {
		mainC = Robolectric.buildActivity(MainActivity.class).setup();
		return mainC.get();
	}

	static Activity tab(MainActivity main) {
		return main.getLocalActivityManager().getCurrentActivity();
	}

	static ListView list(MainActivity main) {
		return tab(main).findViewById(R.id.firstlist);
	}

	static List<Note> notes(MainActivity main) {
		// Reads the NoteAdapter's own list, so checks see every loaded note, not only the rows
		// laid out.
		return ((NoteAdapter) list(main).getAdapter()).notes;
	}

	/** Waits until the feed shows this note first. */
	static void first(MainActivity main, String text) {
		// A child count above zero means rows are laid out, not just data loaded.
		AppHost.waitFor(text, () -> list(main).getChildCount() > 0 && notes(main).get(0).getNoteText().equals(text));
	}

	/** 刷新, then taps the newest note, which must be this one. */
	static MoveContent open(MainActivity main, String text) {
		MainActivity.leftButton.performClick();
		first(main, text);
		list(main).performItemClick(list(main).getChildAt(0), 0, 0);
		MoveContent mc = AppHost.follow(tab(main), MoveContent.class);
		// 来自 appears only once the note's own data has loaded, whereas the text alone could come
		// from the row just tapped.
		AppHost.waitFor("the note", () -> AppHost.screen(mc).contains(text) && AppHost.screen(mc).contains("来自"));
		return mc;
	}

	static String title() {
		return MainActivity.titleTextView.getText().toString();
	}

	static String dialogMessage() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no alert has been shown, and the text "null" when an alert has no
		// message.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void pick(int item) {
		// Clicks an item in the latest alert dialog; share flows call it twice, first in the menu
		// and then in the share target list.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	static boolean has(MainActivity main, String text) {
		return notes(main).stream().anyMatch(n -> n.getNoteText().equals(text));
	}

	/** The view under root showing this text. */
	static View find(View root, String text) {
		// Depth first in child order, matching the exact text; the first match wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** 发布 on the notes tab. */
	static ReleaseNoteActivity release(MainActivity main) {
		MainActivity.rightButton.performClick();
		return AppHost.follow(tab(main), ReleaseNoteActivity.class);
	}

	/** Hands a finished child's result to the screen that started it, as Android does. */
	static void back(Activity parent, Activity child) {
		// Delivers the child's result code and data to the parent with the child's own intent as
		// the request that started it.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** 发布: 发送中 shows at once; on success the notification goes again. */
	static Map<String, String> send(ReleaseNoteActivity rel) {
		rel.findViewById(R.id.right_button).performClick();
		// The screen closes as soon as 发布 is pressed; the send goes on in the background, shown by
		// its notification.
		assertTrue(rel.isFinishing());
		// Exactly one notification with the 发送中 ticker; once it is gone, the returned fields are
		// from the request that was sent.
		AppHost.waitFor("发送中", () -> notifications().size() == 1 && "发送中. . .".equals(notifications().get(0).tickerText.toString()));
		AppHost.waitFor("the note sent", () -> notifications().isEmpty());
		return Backend.store().lastRequest("note/create");
	}

	/** 图片 → 从相册中选择 → a picture file. */
	static void albumPicture(ReleaseNoteActivity rel, File picture) {
		rel.findViewById(R.id.get_picture_btn).performClick();
		// The second item of the picture dialog picks from the album; the picker launch is
		// answered with RESULT_OK and the file's URI.
		pick(1);
		shadowOf(rel).receiveResult(shadowOf(rel).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	// ---- the feed ----

	@Test
	public void loggedOutFeedPagesByPrevIdAndReloads() throws Exception {
		AppHost.boot();
		as("laowang");
		for (int i = 0; i < 12; i++)
			note(TAG + " lw" + i);
		// Booting again keeps the seeded notes on the backend but starts logged out, so the feed
		// is 随便看看 and the title popup does nothing.
		AppHost.boot();
		MainActivity main = main();
		first(main, TAG + " lw11");
		assertEquals("随便看看", title());
		assertEquals("登录", MainActivity.rightButton.getText().toString());
		assertFalse(MainActivity.layout.isClickable());
		// The first page holds 10 of the 12 notes: lw11 down to lw2.
		assertEquals(10, list(main).getCount());

		// pull up at the end of the list: the next page starts below the last row's id
		View pull = tab(main).findViewById(R.id.firstrefreshview);
		list(main).setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		// From the last row, the drag starts 10 px above the bottom and moves 300 px up to pull
		// the footer.
		AppHost.drag(pull, pull.getHeight() - 10, pull.getHeight() - 310);
		AppHost.waitFor("the next page", () -> list(main).getCount() > 10);
		assertEquals(notes(main).get(9).getNoteId() + "", Backend.store().lastRequest("note/get_all").get("prev_id"));
		// The second page brings lw1 and lw0, so with 12 rows the last index, 11, is lw0.
		assertEquals(TAG + " lw0", notes(main).get(11).getNoteText());

		// pull down at the top reloads the first page
		list(main).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.drag(pull, 10, 310);
		AppHost.waitFor("the first page again", () -> list(main).getCount() == 10);
		// A reload asks for the first page again, so the request carries no prev_id.
		assertFalse(Backend.store().lastRequest("note/get_all").containsKey("prev_id"));

		// a note read logged out offers 登录 and no comment bar; 登录 on the feed opens the login screen
		MoveContent mc = open(main, TAG + " lw11");
		assertEquals("登录", text(mc, R.id.right_button));
		// A logged-out reader gets 登录 in place of the menu and no comment bar.
		assertEquals(View.GONE, mc.findViewById(R.id.ll_bottom).getVisibility());
		MainActivity.rightButton.performClick();
		AppHost.follow(tab(main), login.class);
	}

	@Test
	public void feedModesAndAvatars() throws Exception {
		AppHost.boot();
		as("laowang");
		note(TAG + " stranger");
		as("xiaohong");
		note(TAG + " friend");
		as("traveler");
		// Following xiaohong and not laowang fixes which notes the 动态首页 feed may show.
		DataInterface.requestToFllowOtherUser(2); // whatever other tests did: I follow xiaohong, not laowang
		DataInterface.requestToCancelFllowOtherUser(3);
		note(TAG + " mine");
		AppHost.boot();
		MainActivity main = main();
		first(main, TAG + " mine");
		// logging in and coming back turns the feed to 动态首页: mine and of the users I follow
		as("traveler");
		// Pausing and resuming the same main screen is what makes it notice the login and switch
		// to the logged-in feed.
		mainC.pause().resume();
		AppHost.waitFor("动态首页", () -> title().equals("动态首页"));
		first(main, TAG + " mine");
		assertEquals(TAG + " friend", notes(main).get(1).getNoteText());
		// The stranger's note is absent because that user is not followed.
		assertFalse(has(main, TAG + " stranger"));

		// avatars: mine opens my tab, another user's opens their page
		list(main).getChildAt(0).findViewById(R.id.userPicture).performClick();
		// The own avatar starts MainActivity again with activity_selected_id 4.
		Intent mineIntent = shadowOf(tab(main)).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), mineIntent.getComponent().getClassName());
		assertEquals(4, mineIntent.getIntExtra("activity_selected_id", 0));
		list(main).getChildAt(1).findViewById(R.id.userPicture).performClick();
		Intent other = shadowOf(tab(main)).getNextStartedActivity();
		assertEquals(OtherUserActivity.class.getName(), other.getComponent().getClassName());
		// Another user's avatar opens OtherUserActivity with that user's id, 2 here.
		assertEquals(2, other.getIntExtra("userId", 0));

		// the title popup switches to 随便看看 and to 动态收藏 (the seed favourite of traveler)
		MainActivity.layout.performClick();
		// The popup keeps its content view, so the view fetched once still works after the title
		// is tapped again.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.btn_popup_two).performClick();
		AppHost.waitFor("随便看看", () -> title().equals("随便看看"));
		// Published in the order stranger, friend, mine, the all-notes feed puts them newest
		// first, which leaves the stranger's note at index 2.
		AppHost.waitFor("all notes", () -> notes(main).size() > 2 && notes(main).get(2).getNoteText().equals(TAG + " stranger"));
		MainActivity.layout.performClick();
		popup.findViewById(R.id.btn_popup_three).performClick();
		AppHost.waitFor("my favourites", () -> title().equals("动态收藏") && has(main, "黄山的云海太壮观了"));
		// The favourites feed holds the seed favourite only, not the user's own note.
		assertFalse(has(main, TAG + " mine"));
	}

	@Test
	public void pullUpOverAFeedEmptiedMidwayLoadsItsFirstPage() {
		AppHost.boot();
		as("laowang"); // who has no favourites
		MainActivity main = main();
		AppHost.waitFor("my feed", () -> list(main).getChildCount() > 0);
		View pull = tab(main).findViewById(R.id.firstrefreshview);
		// Scrolling to the last row puts the list where an upward drag pulls the footer.
		list(main).setSelection(notes(main).size() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// 动态收藏, its 加载中 closed with back, and a pull up begun before the empty answer clears the list
		MainActivity.layout.performClick();
		// Cancelling the 加载中 dialog lets the gesture below reach the feed while the favourites
		// request is still out.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_popup_three).performClick();
		ShadowDialog.getLatestDialog().cancel();
		long t = SystemClock.uptimeMillis();
		float x = pull.getWidth() / 2f, y = pull.getHeight() - 10;
		// A hand-built gesture: DOWN 10 px above the bottom, then ten moves 30 px apart (300 px in
		// all), held with no UP yet.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - 30 * i, 0));
		// While the finger is still down, the empty favourites answer clears the list.
		AppHost.waitFor("the emptied feed", () -> notes(main).isEmpty() && Backend.store().lastRequest("note/favs") != null);
		Map<String, String> first = Backend.store().lastRequest("note/favs");
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 300, 0));
		// Releasing the drag sends a new favourites request, a different map from the one saved
		// before it. With no rows left there is no last id to page from, so it asks for the first
		// page without prev_id.
		AppHost.waitFor("the first page again", () -> Backend.store().lastRequest("note/favs") != first);
		assertFalse(Backend.store().lastRequest("note/favs").containsKey("prev_id"));
		assertTrue(notes(main).isEmpty());
	}

	/** The feed's and the comments' older adapters, on rows the server gives. */
	@Test
	public void olderAdaptersShowPicturesAndAnEmptyUser() {
		AppHost.boot();
		Context c = RuntimeEnvironment.getApplication();
		((AppContext) c).initGlobalImageLoader(); // as MainActivity does
		BaseAPI api = new BaseAPI(c);
		// the check-in at the inn (seed note 5) shows its sign item's picture, note 1 its picture
		List<Map<String, Object>> rows = new ArrayList<>();
		// Rows come straight from note/get JSON parsed by the app's JSONParser, as the older
		// adapters receive them from the server.
		rows.add(JSONParser.JSONStringParser(api.HTTPGet(Infor.URL + "note/get?note_id=5")));
		rows.add(JSONParser.JSONStringParser(api.HTTPGet(Infor.URL + "note/get?note_id=1")));
		MoveAdapter feed = new MoveAdapter(c, rows);
		ImageView sign = feed.getView(0, null, null).findViewById(R.id.busyPicture);
		ImageView picture = feed.getView(1, null, null).findViewById(R.id.sendPicture);
		// The image loader fills the views asynchronously, so the test waits until both hold
		// bitmaps the loader set.
		AppHost.waitFor("the pictures", () -> loaded(sign) && loaded(picture));
		// a comment whose user is gone ([]), written on the web site (no client)
		Map<String, Object> comment = JSONParser.JSONStringParser("{\"user\":[],\"client\":null,\"addtime\":\"1370151000\",\"comment_text\":\"好美\"}");
		View row = new MoveCommentAdapter(c, Collections.singletonList(comment)).getView(0, null, null);
		// An empty user array gives the 默认名称 name, and a null client gives 来自网页版.
		assertEquals("默认名称", ((TextView) row.findViewById(R.id.commentUser)).getText().toString());
		assertEquals("来自网页版", ((TextView) row.findViewById(R.id.from)).getText().toString());
	}

	/** A picture the image loader set, not a placeholder from the resources. */
	static boolean loaded(ImageView v) {
		// A drawable not created from a resource reports -1, which tells a loaded bitmap from a
		// placeholder.
		return v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId() == -1;
	}

	// ---- reading a note ----

	@Test
	public void readNoteWithCommentsFavouriteMessageAndShare() throws Exception {
		AppHost.boot();
		as("xiaohong");
		// The uploaded picture's id is what the note with an image refers to.
		int image = DataInterface.requestToUploadImage(2, "c170x170", Collections.singletonMap("fileToUpload", picture("n.jpg", 400)));
		String text = TAG + " 云海";
		String id = new JSONObject(DataInterface.requestToReleaseNoteContainImage(text, image, -1)).getString("note_id");
		as("laowang");
		for (int i = 0; i < 11; i++)
			NetUtil.sendComment("comment/create", "1", id, "2", "c" + i);
		as("traveler");
		// Following the author puts her note in the logged-in 动态首页 feed, where open() expects it
		// first.
		DataInterface.requestToFllowOtherUser(2);
		MainActivity main = main();
		MoveContent mc = open(main, text);
		String screen = AppHost.screen(mc);
		assertTrue(screen, screen.contains("xiaohong") && screen.contains("来自 Android客户端") && screen.contains("评论 | 11 | 收藏 | 0"));

		// ten comments, newest first, one under another; scrolling to the bottom brings the rest
		ListView comments = mc.findViewById(R.id.moveList);
		// Both counts must be 10: the list sits in a scroll view and lays every row out, one under
		// another.
		AppHost.waitFor("comments", () -> comments.getCount() == 10 && comments.getChildCount() == 10);
		// Newest first, the first page runs from c10 down to c1; c0 waits for the next page.
		assertTrue(AppHost.screen(mc).contains("laowang | ") && AppHost.screen(mc).contains("c10") && AppHost.screen(mc).contains("c1 |"));
		android.widget.ScrollView scroll = mc.findViewById(R.id.scrool);
		// Dragging up by the full content height brings the scroll view to its bottom, which loads
		// the eleventh comment.
		AppHost.drag(scroll, scroll.getHeight() - 10, scroll.getHeight() - 10 - scroll.getChildAt(0).getHeight());
		AppHost.waitFor("more comments", () -> comments.getCount() == 11 && comments.getChildCount() == 11);

		// writing: over 140 characters is refused, a comment is sent as model 1 and shows
		EditText box = mc.findViewById(R.id.moveEditText);
		mc.findViewById(R.id.comment_note_btn).performClick();
		// Focus is set by hand because the comment button's own focus request does not land under
		// Robolectric.
		shadowOf(mc).setCurrentFocus(box);
		box.setText("好".repeat(141));
		mc.findViewById(R.id.moveButton).performClick();
		// 141 characters exceed the 140 limit, so no request is sent and an alert explains why.
		assertEquals("评论内容不能超过140字", dialogMessage());
		box.setText("我也想去 " + TAG);
		mc.findViewById(R.id.moveButton).performClick();
		AppHost.waitFor("my comment", () -> AppHost.screen(mc).contains("traveler | ") && AppHost.screen(mc).contains("我也想去 " + TAG)
				&& comments.getCount() == 12);
		assertTrue(AppHost.screen(mc).contains("评论 | 12"));
		Map<String, String> sent = Backend.store().lastRequest("comment/create");
		assertEquals("1", sent.get("comment_model_id"));
		assertEquals(id, sent.get("item_id"));

		// favourite: the count goes up once, the second time the server refuses
		mc.findViewById(R.id.right_button).performClick();
		// The second menu item is favourite; the count goes from 0 to 1.
		pick(1);
		AppHost.waitFor("favourite", () -> AppHost.screen(mc).contains("收藏 | 1"));
		mc.findViewById(R.id.right_button).performClick();
		pick(1);
		AppHost.waitFor("refusal", () -> "您已收藏过该动态".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal leaves the count at 1.
		assertTrue(AppHost.screen(mc).contains("收藏 | 1"));

		// share to WeChat friends: the note's page, with the picture the feed loaded as thumbnail
		mc.findViewById(R.id.right_button).performClick();
		pick(0);
		// The first menu item opens sharing, and its third target is WeChat friends;
		// WXAPIFactory.sentRequests records each request sent.
		pick(2);
		SendMessageToWX.Req req = WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1);
		assertEquals(Infor.PIC_URL + "/note/" + id, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		ByteBuffer png = ByteBuffer.wrap(req.message.thumbData); // the PNG's width and height: the 4:3 picture
		// The feed's picture is 400 × 300, so 400 × 3 = 300 × 4 = 1200.
		assertEquals(png.getInt(16) * 3, png.getInt(20) * 4);
		// share to Weibo
		mc.findViewById(R.id.right_button).performClick();
		pick(0);
		pick(0);
		WeiboShareActivity weibo = AppHost.follow(mc, WeiboShareActivity.class);
		assertEquals("SinaWeibo", weibo.getIntent().getStringExtra("weibo_name"));
		// Weibo gets the author's name and the note text as its prefilled text.
		assertTrue(AppHost.screen(weibo).contains("xiaohong: " + text));
		// private message to the author
		mc.findViewById(R.id.btn_comment).performClick();
		SendMessage message = AppHost.follow(mc, SendMessage.class);
		assertTrue(AppHost.screen(message).contains("收件人： | xiaohong"));
	}

	/** A note as a user's page opens it. */
	static MoveContent fromUserPage(String id, String user, String text) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MoveContent.class).putExtra("note_id", id)
				.putExtra("fromUser", true).putExtra("username", user).putExtra("title", text);
		MoveContent mc = Robolectric.buildActivity(MoveContent.class, i).setup().get();
		AppHost.waitFor("the note", () -> AppHost.screen(mc).contains(text) && AppHost.screen(mc).contains("来自"));
		return mc;
	}

	/** 分享 → 新浪微博: the picture handed to the Weibo share screen. */
	static String shareImage(MoveContent mc) {
		mc.findViewById(R.id.right_button).performClick();
		pick(0);
		pick(0);
		// Returns the share_image extra given to the Weibo share screen.
		return AppHost.follow(mc, WeiboShareActivity.class).getIntent().getStringExtra("share_image");
	}

	@Test
	public void noteFromAUserPageSharesItsPictureAndOpensItsAuthorOnATap() throws Exception {
		AppHost.boot();
		as("traveler");
		((AppContext) RuntimeEnvironment.getApplication()).initGlobalImageLoader(); // as MainActivity does
		// laowang's check-in at the inn (seed note 5): a location with a sign item
		MoveContent mc = fromUserPage("5", "laowang", "在东坡客栈签到，住宿八折");
		// a touch on the avatar that goes on as a scroll opens nothing; a tap opens laowang's page
		View avatar = mc.findViewById(R.id.moveUserPicture);
		long t = SystemClock.uptimeMillis();
		avatar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// DOWN followed by CANCEL is not a click, so nothing starts.
		avatar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		assertNull(shadowOf(mc).getNextStartedActivity());
		avatar.performClick();
		Intent author = shadowOf(mc).getNextStartedActivity();
		assertEquals(OtherUserActivity.class.getName(), author.getComponent().getClassName());
		// The author of note 5 has user id 3.
		assertEquals(3, author.getIntExtra("userId", 0));
		// shared, its picture is the sign item's; a location without one shares its map
		assertEquals(Infor.PIC_URL + "/image/7_c610x290.jpg", shareImage(mc));
		// A location with no sign item shares a map image centred on lon,lat, e.g. 120.15,30.25 at
		// zoom 14.
		String id = new JSONObject(DataInterface.requestToReleaseNoteContainLocation(TAG + " 湖边", 120.15, 30.25, -1)).getString("note_id");
		assertEquals(Infor.PIC_URL + "/img/map.png?center=120.15,30.25&zoom=14", shareImage(fromUserPage(id, "traveler", TAG + " 湖边")));
	}

	// ---- the attachments of a note and their viewers ----

	@Test
	public void attachmentsOpenTheirViewers() throws Exception {
		AppHost.boot();
		as("traveler");
		MainActivity main = main();
		// a link shows as text
		String link = "http://www.example.com/" + TAG;
		DataInterface.requestToReleaseNoteContainUrl(TAG + " link", link, -1);
		MoveContent mc = open(main, TAG + " link");
		// The link attachment shows as plain text in moveWeb.
		assertEquals(link, text(mc, R.id.moveWeb));
		// a note without a picture shares to WeChat moments too
		int shared = WXAPIFactory.sentRequests.size();
		mc.findViewById(R.id.right_button).performClick();
		pick(0);
		pick(3);
		// Moments sharing works without a picture too: exactly one more request is sent.
		assertEquals(shared + 1, WXAPIFactory.sentRequests.size());

		// a picture opens PictureBrowse with the uploaded picture; a tap closes it
		int image = DataInterface.requestToUploadImage(2, "c170x170", Collections.singletonMap("fileToUpload", picture("p.jpg", 400)));
		DataInterface.requestToReleaseNoteContainImage(TAG + " picture", image, -1);
		mc = open(main, TAG + " picture");
		mc.findViewById(R.id.movePicture).performClick();
		PictureBrowse browse = AppHost.follow(mc, PictureBrowse.class);
		ImageView picture = (ImageView) ((LinearLayout) browse.findViewById(R.id.piclayout)).getChildAt(0);
		// Width 400 is the uploaded file's, so the browser shows the full picture rather than the
		// 170 px thumbnail.
		AppHost.waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 400);
		long t = SystemClock.uptimeMillis();
		browse.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// DOWN and UP at one point count as a tap; the close happens on a delayed post, so a
		// second of main looper time passes before the check.
		browse.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(browse.isFinishing());

		// a location opens the map centred on the point, with its marker
		DataInterface.requestToReleaseNoteContainLocation(TAG + " here", 120.15, 30.25, -1);
		mc = open(main, TAG + " here");
		mc.findViewById(R.id.movePicture).performClick();
		MapView map = AppHost.follow(mc, MapBrowse.class).findViewById(R.id.bmapView);
		GeoPoint centre = ReflectionHelpers.getField(map, "center");
		// E6 values are degrees times 1,000,000: 30.25 gives 30250000, within 10.
		assertEquals(30250000, centre.getLatitudeE6(), 10);
		assertEquals(120150000, centre.getLongitudeE6(), 10);
		// One overlay: the marker at the point.
		assertEquals(1, map.getOverlays().size());

		// a voice plays from the server
		File mp3 = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "v.mp3");
		// A file of 1000 zero bytes stands for the recording; the stub server stores it as given.
		Files.write(mp3.toPath(), new byte[1000]);
		int voice = DataInterface.requestToUploadVoice(Collections.singletonMap("fileToUpload", mp3));
		DataInterface.requestToReleaseNoteContainVoice(TAG + " voice", voice, -1);
		mc = open(main, TAG + " voice");
		String url = Infor.PIC_URL + "/voice/" + voice + ".mp3";
		// ShadowMediaPlayer can only prepare a source it has media info for: here 5000 ms long
		// with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
		mc.findViewById(R.id.moveRecord).performClick();
		// PlayRecord is built from the intent MoveContent started, so it receives the same extras.
		ActivityController<PlayRecord> playC = Robolectric.buildActivity(PlayRecord.class, shadowOf(mc).getNextStartedActivity()).setup();
		PlayRecord play = playC.get();
		play.findViewById(R.id.StartBtn).performClick();
		AppHost.waitFor("a second played", () -> AppHost.screen(play).contains("00:01"));
		// The player is read from PlayRecord's mp field to check its source and state.
		ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(play, "mp"));
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// closed while it plays (turned, say), the player is released and the count stops
		playC.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		// flag false means the timer that updates the played time has stopped.
		assertFalse((Boolean) ReflectionHelpers.getField(play, "flag"));
	}

	// ---- publish ----

	@Test
	public void publishWithActivityAndLinkShowsInTheFeed() {
		AppHost.boot();
		as("traveler");
		MainActivity main = main();
		ReleaseNoteActivity rel = release(main);
		EditText content = rel.findViewById(R.id.note_content_text);
		content.setText("字".repeat(141));
		assertEquals("已经超出1个字", text(rel, R.id.current_note_content_text_length));
		// Over 140 characters the send button stops taking clicks.
		assertFalse(rel.findViewById(R.id.right_button).isClickable());
		String note = TAG + " 出发去黄山";
		content.setText(note);
		// The counter shows 140 minus the text length; TAG's length varies, so the number is
		// computed.
		assertEquals("还可以输入" + (140 - note.length()) + "个字", text(rel, R.id.current_note_content_text_length));

		// the activity, from the ones I take part in
		rel.findViewById(R.id.select_activity_btn).performClick();
		ActivityChooseActivity choose = AppHost.follow(rel, ActivityChooseActivity.class);
		ListView activities = choose.findViewById(R.id.listView);
		// The list offers the user's activities plus a 无 entry.
		AppHost.waitFor("my activities", () -> find(activities, "黄山摄影团") != null && find(activities, "无") != null);
		// on a screen that shows one row, scrolled down: the row tapped is the one checked
		activities.getLayoutParams().height = activities.getChildAt(0).getHeight();
		// Shrinking the list to one row's height and selecting position 1 leaves child 0 showing
		// position 1. Clicking it must check that same child, which tests position against child
		// index.
		activities.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		activities.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		activities.performItemClick(activities.getChildAt(0), 1, 0);
		assertEquals(View.VISIBLE, activities.getChildAt(0).findViewById(R.id.iv_pick).getVisibility());
		activities.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		View row = (View) find(activities, "黄山摄影团").getParent();
		// Scrolled back to the top, child index equals position, so indexOfChild gives the row's
		// position.
		activities.performItemClick(row, activities.indexOfChild(row), 0);
		choose.findViewById(R.id.right_button).performClick();
		back(rel, choose);
		// The confirmed choice reaches the publish screen only once back delivers the result.
		assertEquals("黄山摄影团", text(rel, R.id.activity_name));

		// the link, the one attachment
		rel.findViewById(R.id.get_url_btn).performClick();
		ShareWebActivity web = AppHost.follow(rel, ShareWebActivity.class);
		((EditText) web.findViewById(R.id.et_share)).setText("http://www.example.com/huangshan");
		// The link dialog's 确定 is found by its text in the decor view.
		find(web.getWindow().getDecorView(), "确定").performClick();
		back(rel, web);
		// A note has one attachment, so with a link set the picture button is disabled.
		assertFalse(rel.findViewById(R.id.get_picture_btn).isEnabled());

		// sent while I look at my tab: back on the notes tab the feed has it
		rel.findViewById(R.id.right_button).performClick();
		// Switching to the user tab while the notification shows checks that the send goes on with
		// the notes tab out of view.
		AppHost.waitFor("发送中", () -> notifications().size() == 1);
		main.findViewById(R.id.user_bg_radio_button).performClick();
		AppHost.waitFor("the note sent", () -> notifications().isEmpty());
		Map<String, String> sent = Backend.store().lastRequest("note/create");
		assertEquals(note, sent.get("note_text"));
		// an activity: model 1, operation 3, the activity's id
		assertEquals("1 3 1", sent.get("note_model_id") + " " + sent.get("note_operation_id") + " " + sent.get("item_id"));
		// The link goes in note_otherlink, beside the text rather than in it.
		assertEquals("http://www.example.com/huangshan", sent.get("note_otherlink"));
		main.findViewById(R.id.note_bg_radio_button).performClick();
		first(main, note);
		String screen = AppHost.screen(tab(main));
		// The feed row shows the text, the link under it and the activity's name in 《》.
		assertTrue(screen, screen.contains(note + "\nhttp://www.example.com/huangshan | 《黄山摄影团》"));
	}

	@Test
	public void pictureAndLocationGoToTheirFields() throws Exception {
		AppHost.boot();
		as("traveler");
		MainActivity main = main();
		ReleaseNoteActivity rel = release(main);
		albumPicture(rel, picture("album.jpg", 800));
		// A picture with no text fills in 分享图片, and the location button is disabled, since only
		// one attachment is allowed.
		assertEquals("分享图片", text(rel, R.id.note_content_text));
		assertFalse(rel.findViewById(R.id.get_location_btn).isEnabled());
		Map<String, String> sent = send(rel);
		assertEquals("分享图片", sent.get("note_text"));
		assertNull(sent.get("baidu_point"));
		byte[] stored = Backend.store().upload("image", Integer.parseInt(sent.get("note_image_id")));
		// The stored upload begins with the JPEG start marker FF D8, so the file reaches the
		// server as a JPEG.
		assertEquals(0xFFD8, ((stored[0] & 0xff) << 8) | (stored[1] & 0xff));
		MainActivity.leftButton.performClick();
		first(main, "分享图片");
		// A note with a picture shows it in its feed row.
		assertEquals(View.VISIBLE, list(main).getChildAt(0).findViewById(R.id.sendPicture).getVisibility());

		// no fix: 定位失败 and no attachment; with a fix the point is sent
		ReleaseNoteActivity rel2 = release(main);
		rel2.findViewById(R.id.get_location_btn).performClick();
		// With no last known location the publish screen reports 定位失败 and attaches nothing, so the
		// picture button stays enabled.
		AppHost.waitFor("定位失败", () -> "定位失败".equals(dialogMessage()));
		assertTrue(rel2.findViewById(R.id.get_picture_btn).isEnabled());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.25);
		fix.setLongitude(120.15);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		rel2.findViewById(R.id.get_location_btn).performClick();
		AppHost.waitFor("定位成功", () -> "定位成功".equals(dialogMessage()));
		// A successful fix fills in 我在这里 as the text.
		assertEquals("我在这里", text(rel2, R.id.note_content_text));
		sent = send(rel2);
		// The point is sent as longitude then latitude.
		assertEquals("120.15,30.25", sent.get("baidu_point"));
		assertNull(sent.get("note_image_id"));
	}

	// ---- the voice recorder ----

	@Test
	public void recordPlayBackAndPublishAVoice() throws Exception {
		AppHost.boot();
		as("traveler");
		MainActivity main = main();
		ReleaseNoteActivity rel = release(main);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // a 16 kHz microphone hearing a tone
			public int readInShortArray(short[] b, int off, int size, boolean blocking) {
				// Each sample is a sine of amplitude 8000 stepping 0.2 radians, so the recorder
				// hears sound rather than silence.
				for (int i = 0; i < size; i++)
					b[off + i] = (short) (8000 * Math.sin(i * 0.2));
				try {
					// Sleeps as long as the samples would last at 16,000 per second, e.g. 1600
					// samples take 100 ms, so the recorder's timer keeps pace with the audio.
					Thread.sleep(size * 1000L / 16000);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		rel.findViewById(R.id.get_voice_btn).performClick();
		RecordMp3 rec = AppHost.follow(rel, RecordMp3.class);
		View start = rec.findViewById(R.id.AudioStartBtn), stop = rec.findViewById(R.id.AudioStopBtn);
		try {
			start.performClick();
			AppHost.waitFor("recording", stop::isEnabled);
			rec.findViewById(R.id.left_button).performClick();
			// Going back while recording is refused with a toast, and the screen stays open.
			assertEquals("正在录音不能返回", ShadowToast.getTextOfLatestToast());
			assertFalse(rec.isFinishing());
			AppHost.waitFor("a second recorded", () -> text(rec, R.id.textview).equals("00:01"));
			stop.performClick();
		} finally {
			// The source is cleared even on failure, so later tests do not read this tone.
			ShadowAudioRecord.clearSource();
		}
		// The recorder's output path is read from its outfile field.
		String path = ReflectionHelpers.getField(rec, "outfile");
		byte[] mp3 = Files.readAllBytes(new File(path).toPath());
		assertTrue(mp3.length > 1000 && (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0); // MPEG frames

		// the same button now plays it back
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// After a recording, the start button plays it back; playback needs media info for the
		// file's path, registered just above.
		start.performClick();
		AppHost.waitFor("playing", stop::isEnabled);
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(rec, "mp")).isPlaying());
		stop.performClick();

		// 完成 hands the file to the note, which uploads it
		rec.findViewById(R.id.right_button).performClick();
		// 完成 finishes the recorder with the file's path as voicePath in the result.
		AppHost.waitFor("完成", rec::isFinishing);
		assertEquals(path, shadowOf(rec).getResultIntent().getStringExtra("voicePath"));
		back(rel, rec);
		// A voice with no text fills in 分享音频.
		assertEquals("分享音频", text(rel, R.id.note_content_text));
		Map<String, String> sent = send(rel);
		// The stored upload matches the recorded bytes exactly.
		assertArrayEquals(mp3, Backend.store().upload("voice", Integer.parseInt(sent.get("note_voice_id"))));
	}

	// ---- drafts ----

	@Test
	public void draftsAreSavedFailedEditedSentAndDeleted() throws Exception {
		AppHost.boot();
		as("traveler");
		MainActivity main = main();
		// Counting first makes the checks relative, whatever drafts earlier tests left.
		int before = DraftDao.queryCount();

		// back with text offers to save; 取消 keeps me writing, 保存到草稿箱 saves and closes
		ReleaseNoteActivity rel = release(main);
		((EditText) rel.findViewById(R.id.note_content_text)).setText(TAG + " 草稿一");
		// With text present, back opens the save popup instead of closing; the same popup view is
		// used again for the second back.
		rel.findViewById(R.id.left_button).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		find(popup, "取消").performClick();
		assertFalse(popup.isShown());
		assertFalse(rel.isFinishing());
		rel.findViewById(R.id.left_button).performClick();
		find(popup, "保存到草稿箱").performClick();
		assertTrue(rel.isFinishing());

		// a send that fails (my session has expired) keeps the note, with its picture, as 发送失败
		ReleaseNoteActivity rel2 = release(main);
		albumPicture(rel2, picture("draft.jpg", 200));
		((EditText) rel2.findViewById(R.id.note_content_text)).setText(TAG + " 草稿二");
		// A cookie for an expired session makes note/create fail; logging in again afterwards
		// restores a valid session.
		Infor.setCookie("brilazo_sid=expired");
		rel2.findViewById(R.id.right_button).performClick();
		// A failed send shows 发送失败 and keeps the note, with its picture, as a draft.
		AppHost.waitFor("发送失败", () -> notifications().size() == 1 && "发送失败".equals(notifications().get(0).tickerText.toString()));
		as("traveler");

		// my tab counts them; the box lists them newest first
		main.findViewById(R.id.user_bg_radio_button).performClick();
		Activity user = tab(main);
		// Two more than before: the saved draft and the failed one.
		assertEquals(before + 2 + "", text(user, R.id.draft_count_text));
		user.findViewById(R.id.draft_btn).performClick();
		ActivityController<DraftsBoxActivity> boxC = Robolectric.buildActivity(DraftsBoxActivity.class, shadowOf(user).getNextStartedActivity()).setup();
		DraftsBoxActivity box = boxC.get();
		ListView drafts = box.findViewById(R.id.drafts_list);
		String screen = AppHost.screen(box);
		// Newest first: 草稿二 sits above 草稿一.
		assertTrue(screen, screen.contains(TAG + " 草稿二 | ") && screen.indexOf("草稿二") < screen.indexOf("草稿一"));
		assertTrue(screen.contains("发送失败") && screen.contains("等待发送"));
		ImageView type = drafts.getChildAt(0).findViewById(R.id.draft_type_label);
		// The first row's type icon is the picture drawable, because that draft has a picture.
		assertEquals(R.drawable.pic, shadowOf(type.getDrawable()).getCreatedFromResId());
		String picturePath = DraftDao.queryAllDraft().get(0).getPictureUrl();
		// The newest draft's picture is kept in a file of its own; deleting the draft must remove
		// it.
		assertTrue(new File(picturePath).exists());

		// opened, edited and saved again it stays one draft, now the newest
		drafts.performItemClick(drafts.getChildAt(1), 1, 1);
		ReleaseNoteActivity edit = AppHost.follow(box, ReleaseNoteActivity.class);
		assertEquals(TAG + " 草稿一", text(edit, R.id.note_content_text));
		((EditText) edit.findViewById(R.id.note_content_text)).setText(TAG + " 草稿一改");
		// Back after an edit offers 保存修改, which updates the draft instead of adding one.
		edit.findViewById(R.id.left_button).performClick();
		find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "保存修改").performClick();
		boxC.pause().resume();
		assertEquals(before + 2, DraftDao.queryCount());
		// Resuming reloads the box, where the edited draft is now first and the count is
		// unchanged.
		AppHost.waitFor("the edited draft", () -> AppHost.screen(box).startsWith("返回 | 草稿箱 | 编辑 | " + TAG + " 草稿一改 | "));

		// opened and sent it leaves the box
		drafts.performItemClick(drafts.getChildAt(0), 0, 0);
		ReleaseNoteActivity resend = AppHost.follow(box, ReleaseNoteActivity.class);
		assertEquals(TAG + " 草稿一改", send(resend).get("note_text"));
		boxC.pause().resume();
		// A draft sent successfully is removed, so the count drops by one.
		assertEquals(before + 1, DraftDao.queryCount());

		// 编辑, check, 删除: the draft and its picture go
		box.findViewById(R.id.right_button).performClick();
		((CheckBox) drafts.getChildAt(0).findViewById(R.id.isDel)).setChecked(true);
		// 删除 works off the main thread: with the database held elsewhere, the click returns before anything goes
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		// An open transaction on the shared helper makes the background delete wait. The count
		// read on this thread still sees the draft, so the click returned before deleting.
		db.beginTransaction();
		try {
			box.findViewById(R.id.right_button).performClick();
			assertEquals(before + 1, DraftDao.queryCount());
		} finally {
			db.endTransaction();
		}
		AppHost.waitFor("deleted", () -> !AppHost.screen(box).contains(TAG));
		// Once the transaction ends, the delete runs: the draft row goes, and so does its picture
		// file.
		assertEquals(before, DraftDao.queryCount());
		assertFalse(new File(picturePath).exists());
	}

	// ---- the older publish screen ----

	/** The gallery's media provider: a picture's file is in its _data column, not its second one. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is queried; every query returns this one file as row
		 * 1.
		 */
		static File picture;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> all = Arrays.asList("_id", "_display_name", "_data");
			Object[] row = { 1, picture.getName(), picture.getPath() };
			// The cursor has the columns the caller asked for, each filled by name from the one
			// row, so the projection may name only _id, _display_name and _data.
			MatrixCursor c = new MatrixCursor(projection != null ? projection : all.toArray(new String[0]));
			Object[] out = new Object[c.getColumnCount()];
			for (int i = 0; i < out.length; i++)
				out[i] = row[all.indexOf(c.getColumnName(i))];
			c.addRow(out);
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void olderPublishScreenTakesGalleryPicturesKeepsTextAndSendsRecordings() throws Exception {
		AppHost.boot();
		as("traveler");
		// a picture from the gallery comes as a content URI: its file is copied and uploaded
		Gallery.picture = picture("gallery.jpg", 300);
		Robolectric.setupContentProvider(Gallery.class, "media");
		SendMoveMessage send = Robolectric.buildActivity(SendMoveMessage.class).setup().get();
		send.findViewById(R.id.takePhotoBtn).performClick();
		pick(1);
		shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The upload runs in the background; the image field holds the uploaded id once it
		// finishes.
		AppHost.waitFor("the upload", () -> !"".equals(ReflectionHelpers.getField(send, "image")));
		byte[] stored = Backend.store().upload("image", Integer.parseInt(ReflectionHelpers.getField(send, "image")));
		// Width 300 is the original picture's, so the file behind the content URI was copied and
		// uploaded whole.
		assertEquals(300, android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());

		// a post with a location that cannot be sent is kept as a draft, with the text typed
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.25);
		fix.setLongitude(120.15);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		SendMoveMessage here = Robolectric.buildActivity(SendMoveMessage.class).setup().get();
		((EditText) here.findViewById(R.id.editText)).setText("湖边小坐");
		here.findViewById(R.id.takeMapBtn).performClick();
		AppHost.waitFor("定位成功", () -> "定位成功".equals(dialogMessage()));
		String server = Infor.URL;
		// An address that refuses connections makes the send fail, and the finally block restores
		// the server for later tests.
		Infor.URL = "http://127.0.0.1:1/api2/"; // the server cannot be reached
		try {
			here.findViewById(R.id.right_button).performClick();
			AppHost.waitFor("发送失败", here::isFinishing);
		} finally {
			Infor.URL = server;
		}
		Draft kept = DraftDao.queryAllDraft().get(0);
		assertEquals("湖边小坐", kept.getContentText());
		// The newest draft keeps the typed text and the location's attachment type.
		assertEquals(2, kept.getAttachmentType());

		// a recording: the recorder hands back its file, which publishing uploads; an update notice
		// in answer offers the update
		SendMoveMessage voice = Robolectric.buildActivity(SendMoveMessage.class).setup().get();
		voice.findViewById(R.id.takeRecordBtn).performClick();
		Intent recorder = shadowOf(voice).getNextStartedActivity();
		assertEquals(RecordMp3.class.getName(), recorder.getComponent().getClassName());
		File mp3 = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "rec.mp3");
		byte[] sound = new byte[800];
		Arrays.fill(sound, (byte) 7);
		Files.write(mp3.toPath(), sound);
		// The recorder's result carries the file path as voicePath with a null voice extra; the
		// screen then fills in 分享音频.
		shadowOf(voice).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("voicePath", mp3.getPath()).putExtra("voice", (String) null));
		assertEquals("分享音频", text(voice, R.id.editText));
		// A newer version on the server makes the publish answer carry an optional update, shown
		// as a dialog titled 可选升级.
		Backend.store().setLatestVersion("1.6.0", false);
		try {
			voice.findViewById(R.id.right_button).performClick();
			AppHost.waitFor("可选升级", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "可选升级".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		} finally {
			// The version is reset in the finally block, so the next send and other tests get no
			// update notice.
			Backend.store().setLatestVersion("1.5.9", false);
		}
		voice.findViewById(R.id.right_button).performClick();
		AppHost.waitFor("sent", voice::isFinishing);
		// The second publish completes, and the uploaded voice matches the 800 bytes written.
		assertArrayEquals(sound, Backend.store().upload("voice", Integer.parseInt(Backend.store().lastRequest("note/create").get("note_voice_id"))));
	}
}
