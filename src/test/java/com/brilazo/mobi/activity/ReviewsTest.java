/*
 * Drives the reviews screens end to end under Robolectric: each test boots the app host and its
 * request Store, often logs in, opens the reviews tab of MainActivity and then reads, favourites,
 * downloads, shares or comments. Assertions read the Store's last recorded request for an API
 * path, the WebView's last loaded HTML, the latest toast or dialog, and files under the external
 * storage directory. Work runs in the background, so most steps click and then call
 * AppHost.waitFor on a visible effect. The static helpers at the end chain together: openFeed and
 * mode lead into openReview, while write, tapPart and reloaded drive the comment screen.
 */
package com.brilazo.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.beans.Comment;
import com.brilazo.collection.NetUtil;
import com.brilazo.common.image.Util;
import com.brilazo.host.AppHost;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.stub.server.Store;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reviews tab, reading a review, favourites, offline download, sharing, comments. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

	/**
	 * Covers the feed's three modes, paging in both directions, opening a review from the activity
	 * mode, and the refresh button in favourites mode.
	 */
	@Test
	public void feedSwitchesModesPagesAndOpensAReview() {
		// boot returns the Store, which records every request by path; lastRequest gives the
		// parameters of the newest one.
		Store store = AppHost.boot();
		AppHost.logIn("xiaohong", "654321");
		ReviewsActivity feed = openFeed();
		ListView list = feed.findViewById(R.id.travellist);
		View pull = feed.findViewById(R.id.travelrefreshview);
		// The feed's first load asks for type 0; the activity mode later asks for type 1.
		assertEquals("0", store.lastRequest("review/review_list").get("type"));
		assertEquals("千岛湖·石林", title(list, 0));
		// pull up at the end: the next page starts after the last row's review id
		pullUp(list, pull);
		// The first page holds 10 rows, so a count of 12 shows that the next page arrived and was
		// appended rather than put in place of the first.
		AppHost.waitFor("the second page", () -> list.getCount() == 12);
		// The tenth row's review id is 4, so the paging request carries prev_id=4.
		assertEquals("4", store.lastRequest("review/review_list").get("prev_id"));
		assertEquals("西湖三日游", title(list, 11));
		// pull down at the top: the first page again
		list.setSelection(0);
		// The main looper is idled after setSelection so the list lays out its top rows before the
		// drag.
		shadowOf(Looper.getMainLooper()).idle();
		// Dragging from near the top to near the bottom pulls down, which reloads from the start
		// with no prev_id.
		AppHost.drag(pull, 5, pull.getHeight() - 5);
		AppHost.waitFor("the first page again", () -> list.getCount() == 10);
		assertNull(store.lastRequest("review/review_list").get("prev_id"));

		mode(R.id.btn_popup_two);
		AppHost.waitFor("activity reviews", () -> list.getCount() == 1 && title(list, 0).equals("黄山看日出"));
		assertEquals("1", store.lastRequest("review/review_list").get("type"));
		// In the feed row the label has a space and an ASCII colon; the review screen in
		// favouritesAReviewOnce uses a full-width colon.
		assertTrue(AppHost.screen(feed).contains("所属活动 :《黄山摄影团》"));
		// tap returns the next started Intent, so the extras the feed passes to the review screen
		// can be checked.
		Intent open = tap(list, 0);
		assertEquals(TravelContent1.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("review_id"));
		assertEquals("黄山摄影团", open.getStringExtra("belong"));

		mode(R.id.btn_popup_three);
		AppHost.waitFor("favourites", () -> list.getCount() == 1 && title(list, 0).equals("西湖三日游"));
		// The map is kept so that the refresh can be detected as a new request.
		Map<String, String> favs = store.lastRequest("review/favs");
		MainActivity.leftButton.performClick(); // 刷新
		// The comparison is by reference, so it passes only once lastRequest returns a different
		// map from the one saved before the click.
		AppHost.waitFor("refreshed favourites", () -> store.lastRequest("review/favs") != favs && list.getCount() == 1);
		assertEquals("游记收藏", MainActivity.titleTextView.getText().toString());
	}

	/**
	 * Reads the favourited review: header, first page, paging into the next chapter, the chapter
	 * popup, text size, the page's script bridge and the author's avatar.
	 */
	@Test
	public void readsAReviewPageByPageAndChapterByChapter() throws Exception {
		AppHost.boot();
		AppHost.logIn("xiaohong", "654321");
		TravelContent1 tc = openReview(R.id.btn_popup_three, "西湖三日游");
		String screen = AppHost.screen(tc);
		// The header must show the title, the author, the signature and the comment and favourite
		// counts.
		for (String s : new String[] {"西湖三日游", "traveler", "在路上，看风景", "评论 | 1 | 收藏 | 1"})
			assertTrue(screen, screen.contains(s));
		String page = html(tc);
		// The picture's src is the bare file name saved on the SD card, and its onclick names the
		// big picture's server path; the quotes appear as &quot; inside the attribute.
		assertTrue(page, page.contains("清晨的断桥") && page.contains("src=\"duanqiao_c170x170.jpg\"")
				&& page.contains("showToast(&quot;/img/review/1/max_duanqiao.jpg&quot;)"));
		// the page and its picture are kept on the SD card
		assertTrue(sd("brilazo/review/1/1.html").isFile() && sd("brilazo/duanqiao_c170x170.jpg").isFile());

		// pulling up at the bottom: the next page, then the next chapter; a page that fails leaves paging working
		java.nio.file.Files.write(sd("brilazo/review/1/1/2.html").toPath(), "{\"error\":\"服务器错误\",\"error_text\":\"服务器错误\"}".getBytes("UTF-8"));
		// A drag from y 300 to y 100 pulls up at the bottom; this first pull meets the error reply
		// written to page 2's file and only shows its toast.
		AppHost.drag(tc.findViewById(R.id.travel_scrollview), 300, 100);
		AppHost.waitFor("the failed page", () -> "服务器错误".equals(ShadowToast.getTextOfLatestToast()));
		AppHost.drag(tc.findViewById(R.id.travel_scrollview), 300, 100);
		AppHost.waitFor("page 2", () -> html(tc).contains("午后在湖边"));
		// Page 2 is appended after page 1, and its note box calls showMoveToast with note id 2.
		assertTrue(html(tc).contains("清晨的断桥") && html(tc).contains("西湖边的下午，阳光正好") && html(tc).contains("showMoveToast(2)"));
		AppHost.drag(tc.findViewById(R.id.travel_scrollview), 300, 100);
		// A third pull past the last page of chapter 1 loads chapter 2.
		AppHost.waitFor("chapter 2", () -> html(tc).contains("灵隐寺香火很旺"));
		// the chapter popup
		tc.findViewById(R.id.img_travel_paragraph).performClick();
		chapterButton(tc.popupWindow, "第一天 断桥").performClick();
		// Choosing a chapter in the popup replaces the page, so chapter 2's text must be gone.
		AppHost.waitFor("chapter 1", () -> html(tc).contains("清晨的断桥") && !html(tc).contains("灵隐寺"));

		WebView web = tc.findViewById(R.id.wv_travel_content);
		tc.findViewById(R.id.img_travel_big).performClick();
		// The enlarge and shrink buttons step through LARGER, NORMAL and SMALLER one step per
		// click, starting from NORMAL.
		assertEquals(TextSize.LARGER, web.getSettings().getTextSize());
		tc.findViewById(R.id.img_travel_small).performClick();
		assertEquals(TextSize.NORMAL, web.getSettings().getTextSize());
		tc.findViewById(R.id.img_travel_small).performClick();
		assertEquals(TextSize.SMALLER, web.getSettings().getTextSize());
		// A change of text size keeps the loaded page.
		assertTrue(html(tc).contains("清晨的断桥"));

		// the page calls its bridge from the WebView's own thread
		TravelContent1.JavaScriptInterface bridge = (TravelContent1.JavaScriptInterface) shadowOf(web).getJavascriptInterface("MyContent");
		// The bridge method runs on another thread, as it does when the page calls it, so any work
		// on the UI must be posted by the activity.
		fromPage(() -> bridge.showToast("/img/review/1/max_duanqiao.jpg"));
		PictureBrowse picture = AppHost.follow(tc, PictureBrowse.class);
		assertEquals("/img/review/1/max_duanqiao.jpg", picture.getIntent().getStringExtra("picture"));
		fromPage(() -> bridge.showMoveToast("2"));
		Intent note = next(tc);
		assertEquals(MoveContent.class.getName(), note.getComponent().getClassName());
		// showMoveToast starts MoveContent with the note id as a string extra.
		assertEquals("2", note.getStringExtra("note_id"));
		// before 4.2 a page's script could reach the app through the bridge by reflection: none there
		int sdk = android.os.Build.VERSION.SDK_INT;
		// SDK_INT is set to 16 so that freshly created screens take their pre-4.2 path; the
		// finally block restores it because the field is static and other tests would see the
		// change.
		org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 16);
		try {
			// Both the current TravelContent1 and the older TravelContent are created from the
			// same intent, and neither may register MyContent.
			for (Activity a : new Activity[] {Robolectric.buildActivity(TravelContent1.class, tc.getIntent()).create().get(),
					Robolectric.buildActivity(TravelContent.class, tc.getIntent()).create().get()})
				assertNull(shadowOf((WebView) a.findViewById(R.id.wv_travel_content)).getJavascriptInterface("MyContent"));
		} finally {
			org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
		}
		// the author's avatar: another user's profile
		tc.findViewById(R.id.travel_user_img).performClick();
		Intent author = next(tc);
		assertEquals(OtherUserActivity.class.getName(), author.getComponent().getClassName());
		// The author's id reaches OtherUserActivity as an int extra, where -1 is the default.
		assertEquals(1, author.getIntExtra("userId", -1));
	}

	/**
	 * Favourites a review from the right-hand menu and checks that a second try is refused by the
	 * server's message.
	 */
	@Test
	public void favouritesAReviewOnce() {
		Store store = AppHost.boot();
		AppHost.logIn("laowang", "888888");
		TravelContent1 tc = openReview(R.id.btn_popup_two, "黄山看日出");
		assertTrue(AppHost.screen(tc).contains("所属活动：《黄山摄影团》"));
		menu(tc, 1); // 收藏
		AppHost.waitFor("收藏成功", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The favourite request carries the open review's id, 2.
		assertEquals("2", store.lastRequest("fav/review").get("review_id"));
		menu(tc, 1);
		AppHost.waitFor("a second try", () -> "您已收藏过该游记，请勿重复收藏".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Downloads a whole review, then reads it offline from the SD card.
	 */
	@Test
	public void downloadsAReviewAndReadsItOffline() throws Exception {
		Store store = AppHost.boot();
		AppHost.logIn("xiaohong", "654321");
		TravelContent1 tc = openReview(R.id.btn_popup_three, "西湖三日游");
		download(tc);
		// The looper is idled so the progress dialog is showing before it is fetched as the latest
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("下载中", shadowOf(progress).getTitle().toString());
		AppHost.waitFor("下载成功", () -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog must be dismissed once the success toast shows.
		assertFalse(progress.isShowing());
		assertEquals("1", store.lastRequest("review/review_down").get("review_id"));
		// every page of every chapter, the pictures the pages show and the big ones
		for (String f : new String[] {"review/1/1/1.html", "review/1/1/2.html", "review/1/2/1.html", "duanqiao_c170x170.jpg",
				"lingyin_c170x170.jpg", "review/1/1/duanqiao.jpg", "review/1/2/lingyin.jpg"})
			assertTrue(f, sd("brilazo/" + f).length() > 0);
		// Finishing the screen lets the same intent build a fresh one below.
		tc.finish();
		// marks the downloaded chapter, to tell it from the server's
		java.nio.file.Path ch2 = sd("brilazo/review/1/2/1.html").toPath();
		// Chapter 2's saved text is changed so the offline check can tell a read from the SD card
		// from a read from the server.
		java.nio.file.Files.write(ch2, new String(java.nio.file.Files.readAllBytes(ch2), "UTF-8").replace("香火很旺", "香火很旺（已下载）").getBytes("UTF-8"));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the new screen has to read from the SD card.
		shadowOf(cm).setActiveNetworkInfo(null);
		TravelContent1 offline = Robolectric.buildActivity(TravelContent1.class, tc.getIntent()).setup().get();
		AppHost.waitFor("the first page offline", () -> html(offline).contains("清晨的断桥"));
		offline.findViewById(R.id.img_travel_paragraph).performClick();
		chapterButton(offline.popupWindow, "第二天 灵隐").performClick();
		AppHost.waitFor("chapter 2 offline", () -> html(offline).contains("灵隐寺香火很旺（已下载）"));
		WebView web = offline.findViewById(R.id.wv_travel_content);
		TravelContent1.JavaScriptInterface bridge = (TravelContent1.JavaScriptInterface) shadowOf(web).getJavascriptInterface("MyContent");
		fromPage(() -> bridge.showToast("/img/review/1/max_lingyin.jpg"));
		String picture = next(offline).getStringExtra("picture");
		// Offline, the picture browser gets the local path of the big picture rather than its
		// server path.
		assertEquals(sd("brilazo/review/1/2/lingyin.jpg").getPath(), picture);
	}

	/**
	 * Checks that a download cancelled with the back key, or one that cannot save a chapter, ends
	 * with a toast and leaves no chapter behind.
	 */
	@Test
	public void aDownloadCancelledOrFailedSaysSo() throws Exception {
		Store store = AppHost.boot();
		AppHost.logIn("xiaohong", "654321");
		TravelContent1 tc = openReview(R.id.btn_popup_three, "西湖三日游");
		// the back key stops the download (the stand-in answers nothing until it is pressed)
		synchronized (store) {
			// While this block holds the store's lock the download's request gets no answer, so
			// the back key reaches the progress dialog while it is still up.
			download(tc);
			shadowOf(Looper.getMainLooper()).idle();
			ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		AppHost.waitFor("取消下载", () -> "取消下载".equals(ShadowToast.getTextOfLatestToast()));
		// A cancelled download must not have saved chapter 2's page.
		assertFalse(sd("brilazo/review/1/2/1.html").exists());
		// a chapter that cannot be saved (a file where its folder goes): no success, and the progress updates stop
		java.nio.file.Files.write(sd("brilazo/review/1/2").toPath(), new byte[0]);
		// Chapter 2's folder path is now taken by an empty file, so saving a page there fails.
		download(tc);
		AppHost.waitFor("连接失败", () -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
		// flag is read directly from the activity; it must be false once the failure toast shows.
		assertFalse(tc.flag);
	}

	/**
	 * Runs the older TravelContent screen through a broken saved first page, a failing next page
	 * and a download that cannot save.
	 */
	@Test
	public void olderReviewScreenReportsWhatFails() throws Exception {
		AppHost.boot();
		((AppContext) RuntimeEnvironment.getApplication()).initGlobalImageLoader(); // as the main screen does
		Intent open = new Intent(RuntimeEnvironment.getApplication(), TravelContent.class).putExtra("review_id", "1");
		// a first page without its chapters
		java.io.File first = sd("brilazo/review/1/1.html");
		first.getParentFile().mkdirs();
		// The saved first page has a review but no chapter list.
		java.nio.file.Files.write(first.toPath(), "{\"review\":{\"review_title\":\"西湖三日游\"}}".getBytes("UTF-8"));
		Robolectric.buildActivity(TravelContent.class, open).setup();
		AppHost.waitFor("连接错误", () -> "连接错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the error the broken first page file has been deleted.
		assertFalse(first.exists());
		// a next page that fails leaves paging working
		TravelContent old = Robolectric.buildActivity(TravelContent.class, open).setup().get();
		WebView web = old.findViewById(R.id.wv_travel_content);
		// The null check comes first because the WebView has no loaded data until the first page
		// arrives.
		AppHost.waitFor("the first page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("清晨的断桥"));
		java.nio.file.Files.write(sd("brilazo/review/1/1/2.html").toPath(), "{\"error\":\"服务器错误\",\"error_text\":\"服务器错误\"}".getBytes("UTF-8"));
		AppHost.drag(old.findViewById(R.id.travel_scrollview), 300, 100);
		AppHost.waitFor("the failed page", () -> "服务器错误".equals(ShadowToast.getTextOfLatestToast()));
		AppHost.drag(old.findViewById(R.id.travel_scrollview), 300, 100);
		// The second pull must still load page 2 after the failed one.
		AppHost.waitFor("page 2", () -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("午后在湖边"));
		// a download that cannot save a chapter
		java.nio.file.Files.write(sd("brilazo/review/1/2").toPath(), new byte[0]);
		// The folder path for chapter 2 is an empty file again, from the write just above.
		download(old);
		AppHost.waitFor("连接失败", () -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void olderCommentListNamesACommentWithoutItsUser() {
		AppHost.boot();
		// JSONParser accepts unquoted keys and values here, as in the rest of this document's
		// replies.
		Map<String, Object> row = JSONParser.JSONStringParser("{user_id:'1',addtime:'1370160000',comment_text:没有用户,user:[],client:{text:Android客户端},comments:[]}");
		// getView is called with no recycled view and no parent, so the adapter inflates a new
		// row.
		View v = new com.brilazo.Information.TravelCommentAdapter(RuntimeEnvironment.getApplication(), java.util.Collections.singletonList(row)).getView(0, null, null);
		assertEquals("默认名称", ((TextView) v.findViewById(R.id.travelUserTextView)).getText().toString());
		assertEquals("没有用户", ((TextView) v.findViewById(R.id.travelCommentText)).getText().toString());
	}

	/**
	 * Shares a review to WeChat and to Weibo, and also shares from a screen opened with only the
	 * review's id.
	 */
	@Test
	public void sharesAReviewToWeChatAndWeibo() {
		AppHost.boot();
		AppHost.logIn("xiaohong", "654321");
		TravelContent1 tc = openReview(R.id.btn_popup_two, "黄山看日出");
		// The cover's cache path is derived from the image cache folder and the share_image_url
		// extra; the test waits for that file so the WeChat request can carry a thumbnail.
		String thumb = Util.createFilePath(AppContext.mImageWorker.cacheDir, tc.getIntent().getStringExtra("share_image_url"));
		AppHost.waitFor("the cover in the picture cache", () -> new java.io.File(thumb).isFile());
		// sentRequests is static, so counting before the share ignores requests left by earlier
		// tests.
		int sent = WXAPIFactory.sentRequests.size();
		menu(tc, 0); // 分享
		shareTo(2); // 微信好友
		AppHost.waitFor("a WeChat request", () -> WXAPIFactory.sentRequests.size() == sent + 1);
		SendMessageToWX.Req req = WXAPIFactory.sentRequests.get(sent);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		// The shared link is Infor.PIC_URL followed by /review/ and the review id, 2.
		assertEquals(Infor.PIC_URL + "/review/2", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("黄山看日出", req.message.title);
		// The thumbnail bytes come from the cover waited for above, so the array must not be
		// empty.
		assertTrue(req.message.thumbData != null && req.message.thumbData.length > 0);

		menu(tc, 0);
		shareTo(0); // 新浪微博
		WeiboShareActivity weibo = AppHost.follow(tc, WeiboShareActivity.class);
		assertEquals(Infor.PIC_URL + "/review/2", weibo.getIntent().getStringExtra("share_url"));
		assertEquals("SinaWeibo", weibo.getIntent().getStringExtra("weibo_name"));
		assertTrue(AppHost.screen(weibo).contains("“黄山看日出”"));
		Platform sina = ShareSDK.getPlatform(weibo, "SinaWeibo");
		// The same right button authorises first when the platform is not yet valid, and a later
		// click shares.
		if (!sina.isValid()) { // first the account is authorised
			weibo.findViewById(R.id.right_button).performClick();
			AppHost.waitFor("授权成功", () -> "授权成功".equals(ShadowToast.getTextOfLatestToast()));
		}
		int shared = sina.shared.size();
		weibo.findViewById(R.id.right_button).performClick(); // 分享
		AppHost.waitFor("分享成功", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		// The shared text ends with the closing quote of the title, a space and the link.
		assertTrue(sina.shared.get(shared).text.endsWith("” " + Infor.PIC_URL + "/review/2"));

		// opened with the review's id alone, it shares the title it shows
		Intent byId = new Intent(RuntimeEnvironment.getApplication(), TravelContent1.class).putExtra("review_id", "2");
		// Only review_id is passed, so the share must take its title from the loaded review.
		TravelContent1 plain = Robolectric.buildActivity(TravelContent1.class, byId).setup().get();
		AppHost.waitFor("the review's page", () -> html(plain).contains("<p>"));
		menu(plain, 0);
		shareTo(0);
		// follow returns the started WeiboShareActivity, whose share_text must quote the loaded
		// title.
		assertTrue(AppHost.follow(plain, WeiboShareActivity.class).getIntent().getStringExtra("share_text").contains("“黄山看日出”"));
	}

	/**
	 * Comments on a review, replies to a comment, and opens profiles from comment avatars.
	 */
	@Test
	public void commentsOnAReviewAndRepliesToAComment() {
		Store store = AppHost.boot();
		AppHost.logIn("traveler", "123456");
		// This comment is posted as another user; the row lookup further down needs it to still be
		// there after the second boot and login.
		NetUtil.sendComment("comment/create", "2", "1", "2", "谢谢大家来看");
		AppHost.boot();
		AppHost.logIn("xiaohong", "654321");
		TravelContent1 tc = openReview(R.id.btn_popup_three, "西湖三日游");
		tc.findViewById(R.id.img_travel_comment).performClick();
		// The comment icon starts TravelComment3, and follow returns that activity once it is
		// running.
		TravelComment3 comments = AppHost.follow(tc, TravelComment3.class);
		ListView list = comments.findViewById(R.id.travel_comment_listview);
		AppHost.waitFor("the comments", () -> AppHost.screen(comments).contains("灵隐那段写得真好"));
		write(comments, "断桥的雾真美");
		AppHost.waitFor("the new comment", () -> reloaded(comments, "断桥的雾真美"));
		Map<String, String> sent = store.lastRequest("comment/create");
		// A comment on a review is sent with model id 2 and the review id (1) as the item.
		assertEquals("2|1|断桥的雾真美", sent.get("comment_model_id") + "|" + sent.get("item_id") + "|" + sent.get("comment_text"));

		// a tap on a comment's reply area answers that comment
		int pos = row(list, "灵隐那段写得真好");
		// The answered comment is read before the reply because the reply reloads the list.
		Comment answered = (Comment) list.getAdapter().getItem(pos);
		tapPart(list, pos, R.id.travelSendSencondComment);
		write(comments, "谢谢夸奖");
		AppHost.waitFor("the reply under the comment", () -> reloaded(comments, "谢谢夸奖"));
		sent = store.lastRequest("comment/create");
		// A reply is sent with model id 3 and the answered comment's id as the item.
		assertEquals("3|" + answered.getComment_id(), sent.get("comment_model_id") + "|" + sent.get("item_id"));
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

		// a tap on one's own avatar opens one's own tab
		pos = row(list, "灵隐那段写得真好");
		// The row is looked up again because the list reloaded after the reply.
		tapPart(list, pos, R.id.travelUserPicture);
		Intent mine = next(comments);
		assertEquals(MainActivity.class.getName(), mine.getComponent().getClassName());
		// The own avatar opens MainActivity with activity_selected_id 4 rather than a profile.
		assertEquals(4, mine.getIntExtra("activity_selected_id", -1));
		// and another user's avatar their profile
		pos = row(list, "谢谢大家来看");
		tapPart(list, pos, R.id.travelUserPicture);
		OtherUserActivity who = AppHost.follow(comments, OtherUserActivity.class);
		assertEquals(1, who.getIntent().getIntExtra("userId", -1));
	}

	/**
	 * Pages comments by the id of the last one shown, and checks where replies and plain comments
	 * go after the list reloads.
	 */
	@Test
	public void commentsPageByTheLastCommentShown() {
		Store store = AppHost.boot();
		AppHost.logIn("laowang", "888888");
		// Posting 55 comments on review 13 makes one full page of 50 and a second page of 5.
		for (int i = 1; i <= 55; i++)
			NetUtil.sendComment("comment/create", "2", "13", "2", "第" + i + "条");
		TravelContent1 tc = openReview(R.id.btn_popup_one, "千岛湖·石林");
		tc.findViewById(R.id.img_travel_comment).performClick();
		TravelComment3 comments = AppHost.follow(tc, TravelComment3.class);
		ListView list = comments.findViewById(R.id.travel_comment_listview);
		AppHost.waitFor("the first 50", () -> list.getCount() == 50);
		// The id of the 50th row must come back as prev_id in the next request.
		String last = ((Comment) list.getAdapter().getItem(49)).getComment_id();
		pullUp(list, comments.findViewById(R.id.travel_comment_refresh));
		// The clock is moved on a second so the delayed request is made.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the list waits a second before it asks
		AppHost.waitFor("the next page", () -> list.getCount() == 55);
		assertEquals(last, store.lastRequest("comment/get").get("prev_id"));
		java.util.Set<String> seen = new java.util.HashSet<>();
		for (int i = 0; i < 55; i++)
			assertTrue(seen.add(((Comment) list.getAdapter().getItem(i)).getComment_text()));
		// Rows are newest first, so the first comment written ends up at the bottom, position 54.
		assertEquals("第1条", ((Comment) list.getAdapter().getItem(54)).getComment_text());

		// a reply to the last one reloads the first 50; a comment written then is on the review
		list.setSelection(54);
		// The looper is idled so row 54 is laid out and getChildAt can reach it.
		shadowOf(Looper.getMainLooper()).idle();
		tapPart(list, 54, R.id.travelSendSencondComment);
		write(comments, "回复第一条");
		// A reply reloads only the first 50 rows and closes the edit box.
		AppHost.waitFor("the first 50 again", () -> list.getCount() == 50 && comments.findViewById(R.id.travelEditText).getVisibility() == View.GONE);
		write(comments, "再说一句");
		AppHost.waitFor("the comment", () -> "再说一句".equals(store.lastRequest("comment/create").get("comment_text")));
		// After the reply, a new comment goes to review 13 with model id 2 again.
		assertEquals("2|13", store.lastRequest("comment/create").get("comment_model_id") + "|" + store.lastRequest("comment/create").get("item_id"));
		// a reply begun and left for another row: 编辑 then comments on the review
		AppHost.waitFor("the list again", () -> comments.findViewById(R.id.travelEditText).getVisibility() == View.GONE);
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// A reply is started on row 0, then the next line's tap on row 1 abandons it.
		tapPart(list, 0, R.id.travelSendSencondComment);
		list.performItemClick(list.getChildAt(1), 1, 1);
		write(comments, "又一句");
		AppHost.waitFor("the comment", () -> "又一句".equals(store.lastRequest("comment/create").get("comment_text")));
		// The abandoned reply must not leak into the next comment, which goes to the review.
		assertEquals("2|13", store.lastRequest("comment/create").get("comment_model_id") + "|" + store.lastRequest("comment/create").get("item_id"));
	}

	/**
	 * Opens the author's profile from a review, lists their reviews and pages them.
	 */
	@Test
	public void listsAUsersReviewsFromTheirProfile() {
		Store store = AppHost.boot();
		AppHost.logIn("xiaohong", "654321");
		TravelContent1 tc = openReview(R.id.btn_popup_one, "千岛湖·石林");
		tc.findViewById(R.id.travel_user_img).performClick();
		OtherUserActivity profile = AppHost.follow(tc, OtherUserActivity.class);
		AppHost.waitFor("laowang's profile", () -> AppHost.screen(profile).contains("骑行三千里"));
		profile.findViewById(R.id.review_btn).performClick();
		UserReviewActivity reviews = AppHost.follow(profile, UserReviewActivity.class);
		ListView list = reviews.findViewById(R.id.travellistactivity);
		AppHost.waitFor("laowang's reviews", () -> list.getCount() == 10);
		// The request asks for the reviews of the profile's user, id 3.
		assertEquals("3", store.lastRequest("review/get_user_reviews").get("user_id"));
		pullUp(list, reviews.findViewById(R.id.travelrefresh));
		AppHost.waitFor("the next page", () -> list.getCount() == 11);
		// The last of the first 10 rows has review id 4, which is sent as prev_id.
		assertEquals("4", store.lastRequest("review/get_user_reviews").get("prev_id"));
		assertEquals("千岛湖骑行攻略", title(list, 10));
		Intent open = tap(list, 10);
		assertEquals(TravelContent1.class.getName(), open.getComponent().getClassName());
		assertEquals("3", open.getStringExtra("review_id"));
	}

	/**
	 * Builds the WebView page from a chapter's HTML and notes, and checks what a download would
	 * fetch.
	 */
	@Test
	public void htmlParseTurnsAChapterPageIntoTheWebViewPage() throws Exception {
		AppHost.boot();
		// The chapter has one review picture, whose title names its big version, and four note
		// placeholders written as /note/image?id=N.
		String chapter = "<p>开头</p><img src=\"/note/image?id=1\"><img src=\"/img/review/2/sunrise_c170x170.jpg\" title=\"/img/review/2/max_sunrise.jpg\">"
				+ "<img src=\"/note/image?id=2\"><img src=\"/note/image?id=3\"><img src=\"/note/image?id=4\">";
		JSONObject reply = new JSONObject("{review:{user_id:2,user_name:xiaohong,user_sign:'',user_sex_id:2,user_style_mobi_small:'',user_style_mobi_big:'',"
				+ "review_title:t,addtime:1370200000,avatar_id:2,review_image:''},chapter_list:{'10':第十章,'9':第九章},notes:{},"
				+ "chapter_count:2,chapter_page_num:1,chapter_page_count:3}").put("chapter_page", chapter);
		// The attachments are a web link, a map picture under PIC_URL, a saved image and a voice,
		// one per note.
		String[] attached = {"http://www.example.com/qiandaohu", Infor.PIC_URL + "/img/map.png?center=118.9,29.6", "/image/4_c458x285.jpg", "/voice/1.mp3"};
		for (int i = 1; i <= 4; i++)
			reply.getJSONObject("notes").put("" + i, new JSONObject("{addtime:1370160000,client:{text:Android客户端}}").put("note_id", i)
					.put("note_text", "动态" + i).put("note_attach_id", i).put("attachment", attached[i - 1]));
		// A true second argument hands getTravel the reply text itself; the false calls below hand
		// it a URL to fetch.
		com.brilazo.beans.TravelContent travel = NetUtil.getTravel(reply.toString(), true);
		// chapters in the order of their ids, as numbers
		assertEquals("9", travel.getChapterlist().get(0).getChapter_id());
		assertEquals("第十章", travel.getChapterlist().get(1).getChapter_name());

		String page = HtmlParse.parse("320", chapter, travel);
		org.jsoup.nodes.Document dom = org.jsoup.Jsoup.parse(page);
		org.jsoup.nodes.Element picture = dom.select("img[title]").first();
		assertEquals("sunrise_c170x170.jpg", picture.attr("src")); // read from the SD card, where it was saved
		assertTrue(sd("brilazo/sunrise_c170x170.jpg").length() > 0);
		assertEquals("window.MyContent.showToast(\"/img/review/2/max_sunrise.jpg\")", picture.attr("onclick"));
		// The width is the 320 passed to parse, and the height is 160.
		assertEquals("320|160", picture.attr("width") + "|" + picture.attr("height"));
		org.jsoup.select.Elements boxes = dom.select("div[onclick]");
		// Each of the four notes becomes one clickable box that calls showMoveToast with its id.
		assertEquals(4, boxes.size());
		assertEquals("window.MyContent.showMoveToast(1)", boxes.get(0).attr("onclick"));
		assertTrue(boxes.get(0).text(), boxes.get(0).text().startsWith("动态1 http://www.example.com/qiandaohu 来自 Android客户端"));
		// The map is shown from its server address, while the saved image is shown by its file
		// name on the SD card.
		assertEquals(attached[1], boxes.get(1).select("img").attr("src")); // the map by its own address
		assertEquals("4_c458x285.jpg", boxes.get(2).select("img").attr("src"));
		assertTrue(sd("brilazo/4_c458x285.jpg").length() > 0);
		// A voice note gets the precord.png asset; opening the asset throws if it does not exist.
		assertEquals("file:///android_asset/precord.png", boxes.get(3).select("img").attr("src")); // a voice
		RuntimeEnvironment.getApplication().getAssets().open("precord.png").close();
		// Elements.attr returns "" when nothing matches, so this passes only when no /note/image
		// source is left in the page.
		assertEquals("", dom.select("img[src*=/note/image]").attr("src"));

		// what a download fetches: the chapter's own pictures, small (as the page names them) and big
		assertEquals(1, HtmlParse.getImageNum(chapter));
		assertEquals(java.util.Arrays.asList(Infor.PIC_URL + "/img/review/2/sunrise_c170x170.jpg"), HtmlParse.getImageSrc(chapter, travel));
		// The big address drops the size suffix: sunrise_c170x170.jpg becomes sunrise.jpg.
		assertEquals(java.util.Arrays.asList(Infor.PIC_URL + "/img/review/2/sunrise.jpg"), HtmlParse.getBigImageSrc(chapter));
	}

	/**
	 * Parses error, update and page replies, comment lists with missing or null replies, and
	 * requests that get no answer.
	 */
	@Test
	public void reviewRepliesAsNetUtilReadsThem() throws Exception {
		AppHost.boot();
		// the server's error, a text; an update, a content object with its version and the notice the dialog shows
		com.brilazo.beans.TravelContent t = NetUtil.getTravel(NetUtil.getTravelUrl("review/get", "1", "1", "9"), false);
		assertTrue(t.isError() && !t.isContent());
		assertEquals("没有这一页", t.getError_text());
		t = NetUtil.getTravel(new JSONObject().put("error", "可选升级").put("error_text", "有新版本")
				.put("content", new JSONObject().put("version", "2.0")).toString(), true);
		assertTrue(t.isContent());
		// An update reply carries its version in content, with error and error_text kept as the
		// notice.
		assertEquals("2.0|可选升级|有新版本", t.getVersion() + "|" + t.getErrorstring() + "|" + t.getError_text());
		// a page: its chapter, page and count
		t = NetUtil.getTravel(NetUtil.getTravelUrl("review/get", "1", "1", "2"), false);
		// The read order is the page number, the page count and the chapter count.
		assertEquals("2|2|2", t.getChapter_page_num() + "|" + t.getChapter_page_count() + "|" + t.getChapter_count());
		assertTrue(t.getChapter_page().contains("午后在湖边"));
		assertEquals("2", t.getNote().get(0).getNoteId() + "");

		// a comment list where comments without replies carry no "comments", or null
		String comments = "{count:3,data:[{user_id:1,comment_id:3,addtime:1370160000,comment_text:a,user:[],client:null},"
				+ "{user_id:1,comment_id:2,addtime:1370160000,comment_text:b,user:[],client:null,comments:null},"
				+ "{user_id:1,comment_id:1,addtime:1370160000,comment_text:c,user:[],client:null,comments:[]}]}";
		// Port 0 lets the system pick a free port on the loopback address, and every path gets the
		// same comment list.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> {
			byte[] b = comments.getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		String url = "http://" + java.net.InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/comment/get";
		try {
			// All three rows parse, whether comments is absent, null or an empty array.
			assertEquals(3, NetUtil.getJson(url, "1").size());
		} finally {
			server.stop(0);
		}
		// requests nobody answers: no comments, an empty page and no favourite text, not a crash
		assertEquals(0, NetUtil.getJson(url, "1").size());
		assertNull(NetUtil.getTravel(url, false).getReview_title());
		String api = Infor.URL;
		// Infor.URL is static and points at the stopped server only inside this try; the finally
		// block puts it back for later tests.
		Infor.URL = url.replace("comment/get", "");
		try {
			assertEquals("", NetUtil.FavouriteTravel("1"));
		} finally {
			Infor.URL = api;
		}

		// the screen: a review that is not there
		Intent gone = new Intent(RuntimeEnvironment.getApplication(), TravelContent1.class).putExtra("review_id", "999");
		// Review 999 does not exist, so the screen reports it with a toast.
		Robolectric.buildActivity(TravelContent1.class, gone).setup();
		AppHost.waitFor("游记不存在", () -> "游记不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Without a login the favourites mode is hidden, and commenting or the right button on a
	 * review leads to the login screen.
	 */
	@Test
	public void loggedOutTheFeedHasNoFavouritesAndAReviewAsksForALogin() {
		AppHost.boot();
		ReviewsActivity feed = openFeed();
		MainActivity.layout.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The favourites mode button is GONE, not just disabled.
		assertEquals(View.GONE, popup.getContentView().findViewById(R.id.btn_popup_three).getVisibility());
		assertEquals("登录", MainActivity.rightButton.getText().toString());
		popup.dismiss();
		ListView list = feed.findViewById(R.id.travellist);
		list.performItemClick(list.getChildAt(0), 0, 0);
		TravelContent1 tc = AppHost.follow(feed, TravelContent1.class);
		AppHost.waitFor("the page", () -> html(tc).contains("<p>"));
		assertEquals("登录", ((TextView) tc.findViewById(R.id.right_button)).getText().toString());
		tc.findViewById(R.id.img_travel_comment).performClick();
		// Both the comment icon and the right button start the login screen instead of acting.
		assertEquals(login.class.getName(), next(tc).getComponent().getClassName());
		tc.findViewById(R.id.right_button).performClick();
		assertEquals(login.class.getName(), next(tc).getComponent().getClassName());
	}

	// ---- helpers ----

	/** Opens the edit box with 编辑 where it shows (a tap on a reply area opens it too), types and sends. */
	static void write(TravelComment3 comments, String text) {
		// The edit box can already be open after a tap on a reply area, and clicking edit again
		// then is not wanted.
		View edit = comments.findViewById(R.id.travelEditButton);
		if (edit.getVisibility() == View.VISIBLE)
			edit.performClick();
		((EditText) comments.findViewById(R.id.travelEditText)).setText(text);
		comments.findViewById(R.id.travelCommentButton).performClick();
	}

	/** The list has reloaded (which closes the edit box) and shows the text. */
	static boolean reloaded(TravelComment3 comments, String text) {
		// The edit box is hidden again once the list reloads, so both checks together show that a
		// send finished.
		return comments.findViewById(R.id.travelEditText).getVisibility() == View.GONE && AppHost.screen(comments).contains(text);
	}

	static int row(ListView list, String text) {
		// Finds a row by its comment text and fails the test when no row matches.
		for (int i = 0; i < list.getCount(); i++)
			if (text.equals(((Comment) list.getAdapter().getItem(i)).getComment_text()))
				return i;
		throw new AssertionError("no comment " + text);
	}

	/** A finger on a part of a row (the adapter marks the row on touch down), then the row's tap. */
	static void tapPart(ListView list, int pos, int part) {
		// getChildAt counts visible rows only, so the adapter position is offset by the first
		// visible one.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		// The touch down at (1, 1) on the part is what the adapter uses to remember which part of
		// the row was pressed before the item click.
		row.findViewById(part).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		list.performItemClick(row, pos, pos);
	}

	/** Scrolls a list to its end and pulls it up there. */
	static void pullUp(ListView list, View pull) {
		// The looper is idled after setSelection so the last row is laid out before the pull.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Dragging from near the bottom to near the top is a pull up.
		AppHost.drag(pull, pull.getHeight() - 5, 5);
	}

	/** 下载 and its 确定. */
	static void download(Activity reading) {
		// The download icon asks first, and the positive button of that dialog starts the
		// download.
		reading.findViewById(R.id.img_travel_download).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The right title button's dialog: 0 分享, 1 收藏. */
	static void menu(TravelContent1 tc, int item) {
		// The right button opens a list dialog, and shareTo clicks an item in it.
		tc.findViewById(R.id.right_button).performClick();
		shareTo(item);
	}

	/** An item of the latest dialog; in the share dialog 0 新浪微博, 1 腾讯微博, 2 微信好友, 3 微信朋友圈. */
	static void shareTo(int item) {
		// Items are clicked by visible child index, so the index must be on screen in the dialog's
		// list.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getListView().performItemClick(d.getListView().getChildAt(item), item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ReviewsActivity openFeed() {
		// MainActivity hosts its tabs through a LocalActivityManager, so the feed is its current
		// activity after the reviews tab is clicked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.review_bg_radio_button).performClick();
		ReviewsActivity feed = (ReviewsActivity) main.getLocalActivityManager().getCurrentActivity();
		ListView list = feed.findViewById(R.id.travellist);
		AppHost.waitFor("the reviews feed", () -> list.getCount() > 0);
		return feed;
	}

	/** Picks a mode in the title popup. */
	static void mode(int button) {
		// The title bar layout opens the mode popup, which is the application's latest popup
		// window.
		MainActivity.layout.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
	}

	/** Opens the review with this title from the feed in the given mode. */
	static TravelContent1 openReview(int mode, String title) {
		// The test waits for the first row to carry the title because the list keeps the old rows
		// until the new mode's reply arrives.
		ReviewsActivity feed = openFeed();
		ListView list = feed.findViewById(R.id.travellist);
		mode(mode);
		AppHost.waitFor(title, () -> list.getCount() > 0 && title(list, 0).equals(title));
		list.performItemClick(list.getChildAt(0), 0, 0);
		TravelContent1 tc = AppHost.follow(feed, TravelContent1.class);
		// A paragraph in the loaded HTML shows the review page has been rendered.
		AppHost.waitFor("the review's page", () -> html(tc).contains("<p>"));
		return tc;
	}

	static String title(ListView list, int pos) {
		// Returns "" when there is no adapter yet or too few rows, so waitFor conditions can poll
		// it without throwing.
		return list.getAdapter() == null || list.getCount() <= pos ? "" : ((com.brilazo.beans.Review) list.getAdapter().getItem(pos)).getReviewTitle();
	}

	static Intent tap(ListView list, int pos) {
		// Like tapPart, the visible child is found by subtracting the first visible position.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		return next((Activity) list.getContext());
	}

	static Intent next(Activity a) {
		// A one-slot array lets the lambda keep the Intent it found, since a plain local would
		// have to be effectively final.
		Intent[] i = new Intent[1];
		// Screens started from the activity or through the application context are both found,
		// checking the activity first.
		AppHost.waitFor("a started screen", () -> (i[0] = shadowOf(a).getNextStartedActivity()) != null
				|| (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0];
	}

	static String html(TravelContent1 tc) {
		WebView web = tc.findViewById(R.id.wv_travel_content);
		// Returns "" until the WebView has loaded any data.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	static java.io.File sd(String path) {
		// Paths are relative to the external storage directory, where the app saves its pages and
		// pictures.
		return new java.io.File(android.os.Environment.getExternalStorageDirectory(), path);
	}

	static Button chapterButton(PopupWindow popup, String name) {
		// Only Button children of the popup's layout are checked, and they are matched by exact
		// text.
		ViewGroup layout = popup.getContentView().findViewById(R.id.layout);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof Button && ((Button) layout.getChildAt(i)).getText().toString().equals(name))
				return (Button) layout.getChildAt(i);
		throw new AssertionError("no chapter " + name);
	}

	static void fromPage(Runnable call) {
		// The call runs on its own thread, as the page's script would call the bridge, and join
		// waits so later assertions see its effects.
		Thread t = new Thread(call);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			// An interruption is turned into a test failure rather than being ignored.
			throw new AssertionError(e);
		}
	}
}
