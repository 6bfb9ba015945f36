/*
 * Robolectric tests that drive the app's account screens and network helpers against the server
 * that AppHost.boot returns. Each test boots afresh in setUp, acts through real views and button
 * clicks, and uses AppHost.waitFor to wait for replies that other threads post back. What the user
 * sees is read from the latest dialog, toast or started activity. Helpers at the end type text,
 * submit the login form, switch tabs and cut the network. messageTo gives a user an unread message
 * before a test logs in.
 */
package com.brilazo.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.brilazo.Information.DataInterface;
import com.brilazo.Information.Infor;
import com.brilazo.collection.BaseAPI;
import com.brilazo.collection.HttpUtil;
import com.brilazo.host.AppHost;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.R;
import com.brilazo.stub.server.Store;
import com.brilazo.Zxing.Demo.CaptureActivity;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Read through lastRequest, lastRequestSecure and codeFor, and changed with setLatestVersion.
	 * The server lives for the whole JVM, so any change must be undone.
	 */
	private Store store;

	@Before
	public void setUp() {
		store = AppHost.boot();
	}

	@Test
	public void startsFromTheLauncherToTheMainTabs() {
		// An unread message makes the login carry message_count to MainActivity.
		messageTo("traveler");
		AppHost.logIn("traveler", "123456");
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Two seconds of looper time let the welcome screen start MainLogin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		MainActivity main = AppHost.follow(AppHost.follow(welcome, MainLogin.class), MainActivity.class);
		assertTrue(welcome.isFinishing());
		assertTrue(main.getIntent().getIntExtra("message_count", 0) > 0);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof NoteActivity);
		// After a second of looper time the message tab shows the point that marks unread
		// messages.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(R.drawable.nav_btn_bg_with_point, background(main, R.id.message_bg_radio_button));
		// logged in, the main screen hands the device token to the server
		AppHost.waitFor("the device token", () -> store.lastRequest("push/device_token") != null);
		assertEquals(JPushInterface.getUdid(main), store.lastRequest("push/device_token").get("device_token"));

		tab(main, R.id.review_bg_radio_button);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ReviewsActivity);
		tab(main, R.id.message_bg_radio_button);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MessageActivity2);
		// Opening the message tab drops the unread point.
		assertEquals(R.drawable.nav_btn_bg_selector, background(main, R.id.message_bg_radio_button));
		tab(main, R.id.user_bg_radio_button);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof UserActivity);
		// Each other tab loads its activity into the LocalActivityManager; the scan tab instead
		// starts CaptureActivity as a separate activity.
		tab(main, R.id.scan_bg_radio_button);
		assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Back from another tab returns to the notes tab; back on the notes tab asks before
		// quitting.
		back(main);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof NoteActivity);
		// The notes tab is the checked one again.
		checked(main, R.id.note_bg_radio_button);
		tab(main, R.id.review_bg_radio_button);
		tab(main, R.id.note_bg_radio_button);
		back(main);
		assertEquals("确定要退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void theLauncherAsksForTheCardAndTheNetwork() {
		// Without an SD card the launcher stops at a dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("未检测到内存卡，程序即将退出", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		welcome.finish();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the card but no active network, it asks for network settings and starts nothing.
		noNetwork();
		welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("请设置网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(welcome).getNextStartedActivity());
		// with no view focused, hiding the keyboard does nothing
		((BaseActivity) welcome).hideSoftInput();
	}

	@Test
	public void logsInAndRefusesBadInput() {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		// A blank password counts as empty, fewer than six characters are refused, and the wrong
		// password is refused by the server.
		assertEquals("用户名不能为空！", submit(screen, "", "123456"));
		assertEquals("密码不能为空！", submit(screen, "traveler", " "));
		assertEquals("密码至少是6位！", submit(screen, "traveler", "12345"));
		assertEquals("用户名或密码错误", submit(screen, "traveler", "1234567"));
		// A refused login leaves no session behind.
		assertFalse(Infor.isIslogin());
		assertEquals("", Infor.getCookie());

		messageTo("traveler");
		submit(screen, "traveler", "123456");
		MainActivity main = AppHost.follow(screen, MainActivity.class);
		// A successful login goes straight to MainActivity with the unread count.
		assertTrue(main.getIntent().getIntExtra("message_count", 0) > 0);
		// the session is kept where the app reads it at the next start
		SharedPreferences prefs = AppContext.myApplication.getSharedPreferences("SetCookie", Context.MODE_PRIVATE);
		assertTrue(prefs.getString("cookie", "").startsWith("brilazo_sid="));
		assertEquals("1", prefs.getString("userId", ""));
		assertEquals("traveler", prefs.getString("userName", ""));
		assertEquals(prefs.getString("cookie", ""), Infor.getCookie());

		// started from another screen, it just goes back there
		Intent fromScreen = new Intent(RuntimeEnvironment.getApplication(), login.class).putExtra("toMainActivity", true);
		screen = Robolectric.buildActivity(login.class, fromScreen).setup().get();
		submit(screen, "xiaohong", "654321");
		// A final copy so the lambda can refer to it.
		login done = screen;
		AppHost.waitFor("the login", done::isFinishing);
		assertNull(shadowOf(done).getNextStartedActivity());

		noNetwork();
		screen = Robolectric.buildActivity(login.class).setup().get();
		// With no network, the login ends in a toast.
		submit(screen, "traveler", "123456");
		assertEquals("请检测网络是否连接正常", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registersByPhone() {
		Random random = new Random();
		// Random numbers keep the phone and the name new on a server that outlives one test: "13"
		// plus nine digits gives an eleven-digit phone.
		String tel = "13" + (100000000 + random.nextInt(899999999));
		String name = "u" + (1000000 + random.nextInt(8999999));
		CheckcodeActivity check = Robolectric.buildActivity(CheckcodeActivity.class).setup().get();
		type(check, R.id.register_phonenumEditText, tel);
		check.findViewById(R.id.register_sendcodeBtn).performClick();
		AppHost.waitFor("the code", () -> "请在下面输入验证码".equals(latestDialog()));
		// A wrong code is refused with a toast.
		type(check, R.id.register_codeEditText, "x");
		check.findViewById(R.id.btn_check).performClick();
		AppHost.waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// codeFor gives the code the server sent to this phone.
		type(check, R.id.register_codeEditText, store.codeFor(tel));
		check.findViewById(R.id.btn_check).performClick();
		RegisterActivity register = AppHost.follow(check, RegisterActivity.class);

		EditText user = type(register, R.id.register_username, "traveler");
		// Gaining and then losing focus triggers the name check.
		user.getOnFocusChangeListener().onFocusChange(user, true);
		user.getOnFocusChangeListener().onFocusChange(user, false);
		AppHost.waitFor("the name check", () -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
		type(register, R.id.register_password, "secret1");
		type(register, R.id.register_passwordagain, "secret1");
		register.findViewById(R.id.right_button).performClick();
		// A name already known to be taken is refused at once with a dialog, without waiting for
		// the server.
		assertEquals("请输入其他的用户名", latestDialog());
		// sent while still in the name field, the server refuses it
		user.getOnFocusChangeListener().onFocusChange(user, true);
		// The count, not the text, tells a new toast apart, since the refusal repeats the earlier
		// text.
		int toasts = ShadowToast.shownToastCount();
		register.findViewById(R.id.right_button).performClick();
		AppHost.waitFor("the refusal", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals("用户名已存在", ShadowToast.getTextOfLatestToast());
		// a refused registration leaves the next name check a name check
		type(register, R.id.register_username, name);
		user.getOnFocusChangeListener().onFocusChange(user, false);
		// A free name is answered with 用户名可用 and starts nothing.
		AppHost.waitFor("the name check", () -> "用户名可用".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(register).getNextStartedActivity());
		type(register, R.id.register_passwordagain, "secret2");
		register.findViewById(R.id.right_button).performClick();
		// Mismatched passwords are refused with a dialog.
		assertEquals("两次输入的密码不同", latestDialog());
		type(register, R.id.register_passwordagain, "secret1");
		((RadioButton) register.findViewById(R.id.radio_female)).setChecked(true);
		register.findViewById(R.id.right_button).performClick();
		RegistersucceedActivity done = AppHost.follow(register, RegistersucceedActivity.class);
		// The female button is sent as sex 2.
		assertEquals("2", store.lastRequest("join/regist").get("sex"));

		// The success screen's button leads to MainActivity, logged in as the new user.
		done.findViewById(R.id.register_succeedBtn).performClick();
		AppHost.follow(done, MainActivity.class);
		assertTrue(Infor.isIslogin());
		assertEquals(name, Infor.getUserName());
	}

	@Test
	public void offersTheUpdateTheServerAnnounces() {
		// The finally block restores 1.5.9 so later tests on the same server get no update offer.
		try {
			store.setLatestVersion("1.6.0", false);
			MainLogin start = Robolectric.buildActivity(MainLogin.class).setup().get();
			UpdateDialogActivity ignored = AppHost.follow(start, UpdateDialogActivity.class);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("可选升级", shadowOf(dialog).getTitle());
			// The negative button ignores an optional update: the version is reported and the
			// dialog activity finishes.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			AppHost.waitFor("the ignore", () -> ignored.isFinishing() && store.lastRequest("client/version_ignore") != null);
			// The ignore request names the version the server offered.
			assertEquals("1.6.0", store.lastRequest("client/version_ignore").get("version"));
			// once ignored, the start goes on
			start = Robolectric.buildActivity(MainLogin.class).setup().get();
			AppHost.follow(start, MainActivity.class);

			store.setLatestVersion("1.7.0", true);
			// a reply through HttpUtil carries the notice as error_code 402
			assertNull(HttpUtil.requestByGet("http://travelnotes.example/api2/login/check_login", null, 0));
			Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			UpdateDialogActivity update = Robolectric.buildActivity(UpdateDialogActivity.class, shown).setup().get();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("必须升级", shadowOf(dialog).getTitle());
			assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			// A forced update leaves only 确定 and hides the other button.
			assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
			// isForce marks the dialog as a forced update.
			assertTrue(update.isForce);
			// the download opens over https in the browser the device has
			ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
			IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
			web.addCategory(Intent.CATEGORY_DEFAULT);
			web.addDataScheme("http");
			web.addDataScheme("https");
			// Registering a browser for http and https lets resolveActivity find a target for the
			// download link.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			MainActivity main = AppHost.follow(update, MainActivity.class);
			// Leaving the dialog opens MainActivity, which then starts the download view.
			Intent download = shadowOf(main).getNextStartedActivity();
			assertEquals("https://app-download.example/app/android", download.getDataString());
			// The download link resolves to the registered browser.
			assertEquals(browser.getClassName(), main.getPackageManager().resolveActivity(download, 0).activityInfo.name);
		} finally {
			store.setLatestVersion("1.5.9", false);
		}
	}

	@Test
	public void theRequestHelperAnswersEachCallerItsOwnRequest() {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		List<Integer> taken = new ArrayList<Integer>(), free = new ArrayList<Integer>();
		BaseAPI api = new BaseAPI(screen);
		// Two requests to the same path run at once, and each handler must get the answer for its
		// own name: 2 for the taken name, 1 for the free one.
		api.getJSONMap("join/check_user", Collections.singletonMap("user_name", "traveler"), "post", answers(taken), false);
		api.getJSONMap("join/check_user", Collections.singletonMap("user_name", "nobody1"), "post", answers(free), false);
		AppHost.waitFor("both answers", () -> taken.size() + free.size() == 2);
		assertEquals("[2]", taken.toString());
		assertEquals("[1]", free.toString());

		// ignoring an update with the server out of reach closes the wait (the ignore has no handler)
		String url = Infor.URL;
		// Port 1 makes the server unreachable; Infor.URL is static, so the finally block puts it
		// back.
		Infor.URL = "http://travelapp.example:1/api2/";
		try {
			// chooseDialog shows the dialog that a reply carrying the error 可选升级 produces.
			api.chooseDialog(JSONParser.JSONStringParser("{\"error\":\"可选升级\",\"error_text\":\"有新版本\",\"content\":{\"version\":\"1.6.0\"}}"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
			AppHost.waitFor("the failure", () -> "连接错误".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(wait.isShowing());
		} finally {
			Infor.URL = url;
		}
	}

	@Test
	public void theNetworkHelpersSendWhatTheyAreGiven() throws Exception {
		AppHost.logIn("traveler", "123456");
		// a Weibo token goes to the server and comes back over https
		DataInterface.requestToSendPlatformToken("2.00abc", System.currentTimeMillis() + 3600000, 3600, DataInterface.SINA_PLATFORM_TYPE, "5001");
		assertTrue(store.lastRequestSecure("open/set_token"));
		// Reading the token back shows that it was stored under the Sina platform type.
		assertEquals("2.00abc", DataInterface.requestToGetPlatformToken(DataInterface.SINA_PLATFORM_TYPE).token);
		assertTrue(store.lastRequestSecure("open/get_token"));
		// a GET value arrives whole, '&' and all
		DataInterface.requestToTurnShortUrl("http://invite.example/join?invite_id=1&from=sms");
		// The & is encoded, so url_long is not cut off at invite_id=1.
		assertEquals("http://invite.example/join?invite_id=1&from=sms", store.lastRequest("/2/short_url/shorten.json").get("url_long"));
		// a form field in Chinese arrives as written
		UploadUtil.sendHttpClientPOSTRequest("http://upload.example/api/voice/upload", Collections.singletonMap("note_text", "西湖边"), "", Infor.getCookie());
		assertEquals("西湖边", store.lastRequest("/api/voice/upload").get("note_text"));
		// an upload whose file is gone fails as a failure
		assertNull(HttpUtil.requestByPost("http://travelnotes.example/api2/image/upload", null, Collections.singletonMap("fileToUpload", new File("gone.jpg")), 1));
	}

	@Test
	public void theImageLoaderLoadsAPictureAndAnswersForOneItCannotName() {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		List<Bitmap> loaded = new ArrayList<Bitmap>();
		AsyncImageLoader loader = new AsyncImageLoader(screen);
		// loadDrawable answers null at once and hands the bitmap to the callback later.
		assertNull(loader.loadDrawable(Infor.PIC_URL + "/img/review/1/duanqiao.jpg", loaded::add, false));
		AppHost.waitFor("the picture", () -> loaded.size() == 1);
		assertNotNull(loaded.get(0));
		assertNull(loader.loadDrawable(Infor.PIC_URL + "/img/user_img/mobi_small/1", loaded::add, false));
		AppHost.waitFor("the answer", () -> loaded.size() == 2);
		// An image it cannot load is still answered, with null.
		assertNull(loaded.get(1));
	}

	/** A handler that notes the kind (what) of each answer. */
	private static Handler answers(List<Integer> into) {
		// Bound to the main looper, so the idling in AppHost.waitFor delivers the answers.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only msg.what is kept: the kind of each request's answer.
				into.add(msg.what);
			}
		};
	}

	/** Another user sends the given one a private message, so that it has an unread count. */
	private static void messageTo(String name) {
		// The sender logs in for the send, and the session is cleared afterwards so the test
		// starts logged out.
		AppHost.logIn("laowang", "888888");
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("from_user_name", "laowang");
		message.put("to_user_name", name);
		message.put("message_text", "hello");
		assertNotNull(HttpUtil.requestByPost("http://travelnotes.example/api2/message/send", message, null, 0));
		Infor.clearnUserInfo();
	}

	private static String submit(login screen, String name, String password) {
		type(screen, R.id.user_name, name);
		type(screen, R.id.pass_word, password);
		// The dialog shown before the click tells a new answer apart from an old one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.findViewById(R.id.login_button).performClick();
		// the progress dialog 正在登录 comes first; the answer is the dialog after it
		AppHost.waitFor("an answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				|| shadowOf(screen).peekNextStartedActivity() != null || screen.isFinishing()
				|| ShadowToast.getLatestToast() != null);
		// Null when the answer was a started activity, a finish or a toast rather than a dialog.
		return ShadowAlertDialog.getLatestAlertDialog() != before ? latestDialog() : null;
	}

	private static String latestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static EditText type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		// Returns the field so that a test can drive its focus listener.
		edit.setText(text);
		return edit;
	}

	/** Taps a tab: it alone shows as the current one. */
	private static void tab(MainActivity main, int id) {
		main.findViewById(id).performClick();
		// Idling runs anything the click posted before the check.
		shadowOf(Looper.getMainLooper()).idle();
		checked(main, id);
	}

	private static void checked(MainActivity main, int id) {
		for (int button : new int[] {R.id.note_bg_radio_button, R.id.review_bg_radio_button, R.id.scan_bg_radio_button,
				R.id.message_bg_radio_button, R.id.user_bg_radio_button})
			assertEquals(button == id, ((RadioButton) main.findViewById(button)).isChecked());
	}

	private static void back(Activity activity) {
		// Only the key-down event is sent, then the looper runs what it posted.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int background(Activity activity, int id) {
		// The resource the background drawable was built from, compared against drawable ids.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network info is how the app sees a missing connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}
}
