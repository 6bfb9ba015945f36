/*
 * Drives the settings screen that MainActivity's user tab opens, and checks both what it shows and
 * the requests the server's Store records for it (my/edit, image/upload, picture size_type, login
 * state). start boots the host, rebuilds the ApplicationData singleton, registers the Media
 * provider and notes the threads already alive, so that settle can tell the app's own later work
 * apart. defaultQuality puts the picture-quality settings back after each test. The helpers below
 * write pictures and sized files to disk, drag wheels with touch events, and pass activity results
 * back through the shadow. tapOffline takes the server down around a single tap.
 */
package com.brilazo.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.brilazo.Information.ApplicationData;
import com.brilazo.Information.Infor;
import com.brilazo.adapters.NoteAdapter;
import com.brilazo.beans.Note;
import com.brilazo.host.AppHost;
import com.brilazo.mobi.R;
import com.brilazo.stub.server.Backend;
import com.brilazo.stub.server.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Settings, reached from my tab's 设置 button: my data, picture quality, cache, version, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The server's record of requests, uploads and join codes, as returned by AppHost.boot; read
	 * through lastRequest, upload and codeFor.
	 */
	private Store store;
	/**
	 * Built lazily by openSettings and reused for the rest of the test, so cache can settle the
	 * feed first and then open settings on the same MainActivity; tests restart it to see what the
	 * profile or feed shows after settings close.
	 */
	private ActivityController<MainActivity> mc;
	/**
	 * The latest start-for-result taken from a shadow; answer hands its intent back to
	 * receiveResult, which matches the result to the request by that intent, so this must be the
	 * intent the screen actually started.
	 */
	private ShadowActivity.IntentForResult asked;
	/**
	 * Resolves content Uris under the "media" authority back to file paths, for camera targets and
	 * album picks alike.
	 */
	private Media media;
	/**
	 * Threads alive right after setup; settle waits only for threads that are not in this set.
	 */
	private Set<Thread> earlier;

	@Before
	public void start() {
		store = AppHost.boot();
		// As at a process start: AppContext.onCreate makes the settings object for this application.
		ApplicationData.userApplicationDataInstance = null;
		ApplicationData.initUserApplicationData(RuntimeEnvironment.getApplication());
		media = Robolectric.setupContentProvider(Media.class, "media");
		// Taken after boot and provider setup, so threads those start never count as the app's
		// pending work.
		earlier = Thread.getAllStackTraces().keySet();
	}

	@After
	public void defaultQuality() {
		// Runs after every test and leaves both automatic choices off and both qualities low,
		// because pictureQuality and albumAvatarAtHighUploadQuality change this shared singleton.
		ApplicationData data = ApplicationData.userApplicationDataInstance;
		data.setDownloadPicAutoQuality(false);
		data.setUploadPicAutoQuality(false);
		data.setDownloadPicQuality(ApplicationData.DOWNLOAD_LOW_QUALITY);
		data.setUploadPicQuality(ApplicationData.UPLOAD_LOW_QUALITY);
	}

	@Test
	public void myData() throws Exception {
		// A fresh account, so the edits below change no seeded user that other tests read.
		String name = newAccount();
		SettingActivity s = openSettings();
		s.findViewById(R.id.user_data_btn).performClick();
		// The user's data loads on a worker thread; the edit buttons need it before they are
		// tapped.
		settle();

		s.findViewById(R.id.home_page_name_btn).performClick();
		EditMainActivity title = open(s, EditMainActivity.class);
		// 21 characters, one over the limit: the editor shows the overflow text, and its 完成 button
		// must leave it open.
		type(title, "一二三四五六七八九十一二三四五六七八九十一");
		assertTrue(AppHost.screen(title).contains("已经超出1个字"));
		title.findViewById(R.id.right_button).performClick();
		assertFalse(title.isFinishing());
		// An empty title is sent back; page_title later arrives as the name plus 的主页, so empty
		// falls back to that default.
		type(title, "");
		answer(s, title);

		s.findViewById(R.id.personal_signature_btn).performClick();
		EditNameActivity sign = open(s, EditNameActivity.class);
		// The surrounding spaces are trimmed: user_sign arrives as 一路向西.
		type(sign, " 一路向西 ");
		answer(s, sign);

		s.findViewById(R.id.address_btn).performClick();
		settle();
		// Province two items on (安徽), then city one item on (合肥); these become province_id 3 and
		// city_id 6 below.
		drag(s.provinceView, 2);
		drag(s.cityView, 1);
		assertTrue(AppHost.screen(s).contains(name + "的主页 | 所在地 | 安徽 合肥 | 个性签名 | 一路向西"));

		s.findViewById(R.id.user_pic_btn).performClick();
		popup(R.id.btn_photo);
		asked = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		// The capture intent's EXTRA_OUTPUT is a content Uri that Media made; the picture is
		// written to its file before the result arrives, and the null data matches a camera that
		// only fills that output.
		picture(media.path(asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 1300, 650);
		shadowOf(s).receiveResult(asked.intent, Activity.RESULT_OK, null);
		settle();
		// The avatar upload is sent with model_id 4.
		assertEquals("4", store.lastRequest("image/upload").get("model_id"));

		s.findViewById(R.id.right_button).performClick();
		settle();
		Map<String, String> edit = store.lastRequest("my/edit");
		assertEquals(name + "的主页", edit.get("page_title"));
		assertEquals("一路向西", edit.get("user_sign"));
		assertEquals("3", edit.get("province_id"));
		assertEquals("6", edit.get("city_id"));
		// At the default low upload quality the 1300-wide picture is stored 650 wide, while the
		// 500- and 600-wide pictures in other tests keep their width.
		assertEquals(650, stored(edit).getWidth());
		// The screen fetches the new avatar in the c170x170 size.
		assertEquals("c170x170", store.lastRequest("/image/" + edit.get("avatar_id")).get("size_type"));

		s.findViewById(R.id.left_button).performClick();
		assertTrue(s.isFinishing());
		// Settings finished; restarting MainActivity makes the user tab reload and show the saved
		// values.
		mc.restart().resume();
		AppHost.waitFor("my profile", () -> AppHost.screen(mc.get()).contains(name + "的主页 | 安徽 合肥 | 一路向西"));
	}

	@Test
	public void albumAvatarAtHighUploadQuality() throws Exception {
		newAccount();
		SettingActivity s = openSettings();
		s.findViewById(R.id.pic_upload_quality_btn).performClick();
		s.findViewById(R.id.upload_high_quality_btn).performClick();
		s.findViewById(R.id.left_button).performClick();
		// Going back from the sub-page leaves the main settings list showing 高 for upload quality.
		assertTrue(AppHost.screen(s).contains("图片上传质量 | 高"));
		s.findViewById(R.id.user_data_btn).performClick();
		settle();
		s.findViewById(R.id.user_pic_btn).performClick();
		popup(R.id.btn_gallery);
		asked = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
		String path = Environment.getExternalStorageDirectory() + "/DCIM/trip.jpg";
		picture(path, 2000, 1000);
		// The album answers with a Media Uri whose row gives the path in _data, the second column
		// of Media.query.
		shadowOf(s).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(media.add(path)));
		settle();
		s.findViewById(R.id.right_button).performClick();
		settle();
		// At high upload quality a 2000-wide picture is stored 1024 wide.
		assertEquals(1024, stored(store.lastRequest("my/edit")).getWidth());

		// A gallery app's own provider gives the path in its _data column, which need not be the second.
		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "gallery");
		String lake = Environment.getExternalStorageDirectory() + "/Pictures/lake.jpg";
		picture(lake, 600, 300);
		s.findViewById(R.id.user_data_btn).performClick();
		settle();
		s.findViewById(R.id.user_pic_btn).performClick();
		popup(R.id.btn_gallery);
		asked = shadowOf(s).getNextStartedActivityForResult();
		// Gallery's row puts _data third, so this pick only works if the app finds the column by
		// its name.
		shadowOf(s).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(gallery.add(lake)));
		settle();
		s.findViewById(R.id.right_button).performClick();
		settle();
		// 600 wide is under the high limit and stays 600.
		assertEquals(600, stored(store.lastRequest("my/edit")).getWidth());
	}

	@Test
	public void cameraAvatarAfterTheScreenIsMadeAnew() throws Exception {
		newAccount();
		SettingActivity s = openSettings();
		s.findViewById(R.id.user_pic_btn).performClick();
		popup(R.id.btn_photo);
		asked = shadowOf(s).getNextStartedActivityForResult();
		// While the camera is in front, Android destroys the screen and makes it anew from its saved state.
		Bundle saved = new Bundle();
		// The state is saved while the camera is in front and a new instance is built from it; the
		// result then goes to that new instance, so the picture's target must survive through the
		// Bundle.
		s.onSaveInstanceState(saved);
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class, s.getIntent()).setup(saved).get();
		// The file is written only after the screen is rebuilt, as the camera would write it.
		picture(media.path(asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 500, 250);
		shadowOf(again).receiveResult(asked.intent, Activity.RESULT_OK, null);
		settle();
		again.findViewById(R.id.user_data_btn).performClick();
		settle();
		again.findViewById(R.id.right_button).performClick();
		settle();
		// A 500-wide picture keeps its width at low quality.
		assertEquals(500, stored(store.lastRequest("my/edit")).getWidth());
	}

	@Test
	public void provinceAndCityWheels() throws Exception {
		newAccount();
		SettingActivity s = openSettings();
		s.findViewById(R.id.user_data_btn).performClick();
		settle();
		s.findViewById(R.id.address_btn).performClick();
		settle();
		TextView address = s.findViewById(R.id.address_text);
		// One province on gives 浙江; the city wheel starts again at its first city, 杭州.
		drag(s.provinceView, 1);
		assertEquals("浙江 杭州", address.getText().toString());
		// Two cities on from 杭州 gives 淳安.
		drag(s.cityView, 2);
		assertEquals("浙江 淳安", address.getText().toString());
		// Back to the first province: 北京 shows with no city, and the city wheel returns to 0.
		drag(s.provinceView, -1);
		assertEquals("北京", address.getText().toString());
		assertEquals(0, s.cityView.getCurrentItem());
		drag(s.provinceView, 2);
		// A five-item drag leaves the city wheel on 合肥, the same city that one step reaches in
		// myData.
		drag(s.cityView, 5);
		assertEquals("安徽 合肥", address.getText().toString());
		s.findViewById(R.id.right_button).performClick();
		settle();
		// The wheel positions map to province_id 3 and city_id 6.
		assertEquals("3", store.lastRequest("my/edit").get("province_id"));
		assertEquals("6", store.lastRequest("my/edit").get("city_id"));

		// Opened again, the wheels stand on the saved province and city, and list each province once.
		s.findViewById(R.id.user_data_btn).performClick();
		settle();
		s.findViewById(R.id.address_btn).performClick();
		settle();
		assertEquals(2, s.provinceView.getCurrentItem());
		assertEquals(1, s.cityView.getCurrentItem());
		// From 安徽 at index 2, six more items reaches 上海.
		drag(s.provinceView, 6);
		assertEquals("上海", address.getText().toString());
	}

	@Test
	public void addressWithTheNetworkDown() throws Exception {
		newAccount();
		SettingActivity s = openSettings();
		s.findViewById(R.id.user_data_btn).performClick();
		// Taken before settle, because the data load closes this wait dialog.
		Dialog wait = ShadowDialog.getLatestDialog();
		settle();
		// No provinces come: the wait dialog and the address popup close again.
		tapOffline(s.findViewById(R.id.address_btn));
		assertFalse(wait.isShowing());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// No user comes: with no address to start from, the address button does nothing.
		s.findViewById(R.id.left_button).performClick();
		// The user load fails here, so the screen is left with no address to start the wheels
		// from.
		tapOffline(s.findViewById(R.id.user_data_btn));
		s.findViewById(R.id.address_btn).performClick();
		settle();
		assertFalse(wait.isShowing());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	@Config(qualifiers = "h3000dp")
	public void pictureQuality() throws Exception {
		AppHost.logIn("traveler", "123456");
		SettingActivity s = openSettings();
		s.findViewById(R.id.pic_download_quality_btn).performClick();
		s.findViewById(R.id.download_moderate_quality_btn).performClick();
		// Choosing moderate moves the tick: low's marker is hidden and moderate's is shown.
		assertEquals(View.GONE, s.findViewById(R.id.download_low_quality_selected).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.download_moderate_quality_selected).getVisibility());
		s.findViewById(R.id.left_button).performClick();
		assertTrue(AppHost.screen(s).contains("图片下载质量 | 中 | 图片上传质量 | 低"));

		// On WiFi the automatic options raise both sizes to high.
		ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected WiFi network as the active one, which the automatic options check.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		s.findViewById(R.id.pic_download_quality_btn).performClick();
		s.findViewById(R.id.download_high_quality_with_wifi_btn).performClick();
		s.findViewById(R.id.left_button).performClick();
		s.findViewById(R.id.pic_upload_quality_btn).performClick();
		s.findViewById(R.id.upload_high_quality_with_wifi_btn).performClick();
		// On the upload page the automatic WiFi option carries the tick.
		assertEquals(View.VISIBLE, s.findViewById(R.id.upload_high_quality_with_wifi_selected).getVisibility());
		s.findViewById(R.id.left_button).performClick();
		assertTrue(AppHost.screen(s).contains("图片下载质量 | 高 | 图片上传质量 | 高"));

		// The notes feed then asks the server for its pictures in the high size.
		s.findViewById(R.id.left_button).performClick();
		// Back on MainActivity, the notes tab loads the feed with the download quality now in
		// force.
		mc.restart().resume();
		mc.get().findViewById(R.id.note_bg_radio_button).performClick();
		// c610x380 is the size the feed asks for once download quality is high.
		AppHost.waitFor("a feed picture in c610x380", () -> feedPictureSizes(mc.get()).contains("c610x380"));
	}

	@Test
	@Config(qualifiers = "h3000dp")
	public void cache() throws Exception {
		AppHost.logIn("traveler", "123456");
		// The path is read before clearing, so the test can check afterwards that the folder is
		// gone.
		String http = ApplicationData.userApplicationDataInstance.getHttpCacheDirPath();
		// MainActivity is built and settled first so the feed fills the HTTP cache; openSettings
		// then reuses this controller.
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		SettingActivity s = openSettings();
		settle();
		TextView shown = s.findViewById(R.id.cache_size_text);
		// Something like 0.0123M: under a megabyte but not zero, because the feed's pictures are
		// cached.
		AppHost.waitFor("the size of the feed's cached pictures", () -> shown.getText().toString().matches("0\\.0*[1-9]\\d*M"));

		s.findViewById(R.id.clearn_cache_btn).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("是否清除缓存"));
		// Confirming clears both folders, shows 0M and a success toast.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor("the cleared cache", () -> shown.getText().toString().equals("0M"));
		assertEquals("清空缓存成功", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(http).exists());
		assertFalse(new File(ApplicationData.userApplicationDataInstance.getWebViewCacheDirPath()).exists());

		// Both folders count, with all their subfolders; megabytes show to three decimals.
		ApplicationData data = ApplicationData.userApplicationDataInstance;
		// 1048576 + 524288 bytes = 1572864 bytes, that is 1.5 MB, shown as 1.5M with no trailing
		// zeros.
		file(data.getHttpCacheDirPath() + "/thumbs/a", 1048576);
		file(data.getWebViewCacheDirPath() + "/b.jpg", 524288);
		// Opening a sub-page and going back makes the main list count the cache again.
		s.findViewById(R.id.pic_upload_quality_btn).performClick();
		s.findViewById(R.id.left_button).performClick();
		AppHost.waitFor("1.5M", () -> shown.getText().toString().equals("1.5M"));
		// A nested file in the WebView folder: 1573864 / 1048576 = 1.500954, rounded to 1.501M.
		file(data.getWebViewCacheDirPath() + "/review/1/c.html", 1000);
		s.findViewById(R.id.pic_upload_quality_btn).performClick();
		s.findViewById(R.id.left_button).performClick();
		AppHost.waitFor("1.501M", () -> shown.getText().toString().equals("1.501M"));
	}

	@Test
	public void version() throws Exception {
		AppHost.logIn("traveler", "123456");
		SettingActivity s = openSettings();
		String name = s.getPackageManager().getPackageInfo(s.getPackageName(), 0).versionName;
		// The screen shows the package's versionName, which here is 1.5.9.
		assertEquals("1.5.9", name);
		assertTrue(AppHost.screen(s).contains("版本号 | " + name));
	}

	@Test
	public void logOut() throws Exception {
		AppHost.logIn("traveler", "123456");
		// The session cookie is kept, so the server can be asked with it after the logout.
		String cookie = Infor.getCookie();
		Platform sina = ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), "SinaWeibo");
		Platform tencent = ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), "TencentWeibo");
		sina.authorize();
		tencent.authorize();
		// Both share platforms are authorized first, so the logout has to clear them.
		AppHost.waitFor("both accounts", () -> sina.isValid() && tencent.isValid());
		SettingActivity s = openSettings();
		s.findViewById(R.id.logout_btn).performClick();
		// Logging out goes back to MainActivity, shows 退出成功 and finishes settings.
		MainActivity main = AppHost.follow(s, MainActivity.class);
		assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
		assertTrue(s.isFinishing());
		assertFalse(sina.isValid() || tencent.isValid());
		// The saved cookie is removed from the SetCookie preferences.
		assertFalse(s.getSharedPreferences("SetCookie", Context.MODE_PRIVATE).contains("cookie"));
		// The old cookie now reports 未登录, so the logout ended the session on the server as well.
		assertTrue(request("login/check_login", cookie).contains("未登录"));
		main.findViewById(R.id.user_bg_radio_button).performClick();
		// With no session the user tab's right button offers 登录.
		assertEquals("登录", MainActivity.rightButton.getText().toString());
	}

	@Test
	public void logOutWithTheNetworkDown() throws Exception {
		AppHost.logIn("traveler", "123456");
		SettingActivity s = openSettings();
		// Even when the server call fails, the app returns to MainActivity, shows 退出失败 and drops
		// the local cookie.
		tapOffline(s.findViewById(R.id.logout_btn));
		AppHost.follow(s, MainActivity.class);
		assertEquals("退出失败", ShadowToast.getTextOfLatestToast());
		assertFalse(s.getSharedPreferences("SetCookie", Context.MODE_PRIVATE).contains("cookie"));
	}

	// ---- helpers ----

	/** Opens MainActivity, my tab, and its 设置 button; MainActivity goes to the background. */
	private SettingActivity openSettings() {
		// Built once per test, so later calls go through the same MainActivity.
		if (mc == null)
			mc = Robolectric.buildActivity(MainActivity.class).setup();
		mc.get().findViewById(R.id.user_bg_radio_button).performClick();
		// On the user tab, MainActivity's static right button opens settings.
		MainActivity.rightButton.performClick();
		SettingActivity s = AppHost.follow(mc.get(), SettingActivity.class);
		// Paused and stopped as if settings covered it; tests bring it back with
		// restart().resume().
		mc.pause().stop();
		return s;
	}

	/** Waits until the app's worker threads and picture loads of this test have ended and the screen has shown their results. */
	private void settle() {
		// The work is done once the AsyncTask pool has nothing active or queued and no com.brilazo
		// thread started since setup is still alive; only then is the main looper idled, so the
		// results those threads posted reach the screen.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		AppHost.waitFor("the app's work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && Thread.getAllStackTraces()
				.keySet().stream().noneMatch(t -> !earlier.contains(t) && t.getClass().getName().startsWith("com.brilazo.")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view while the network is down: the backend stand-in stops for the work it starts, then binds again. */
	private void tapOffline(View view) throws Exception {
		try {
			// The request names this process, which the server stops serving.
			new URL("http://travelapp.example/_backend/stop?pid=" + ProcessHandle.current().pid()).openStream().close();
		} catch (IOException e) {
			// it may stop before it answers
		}
		// Waits until a connection to the server's port is refused, so the tap below really meets
		// a dead network.
		AppHost.waitFor("the network to fail", () -> {
			try (Socket s = new Socket("travelapp.example", 80)) {
				return false;
			} catch (Exception e) {
				return true;
			}
		});
		try {
			view.performClick();
			settle();
		} finally {
			// Started again even when the tap or settle throws, so later steps and tests have a
			// server.
			Backend.start();
		}
	}

	private static void popup(int button) {
		// The popup the last tap opened must be showing before one of its buttons is tapped.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		p.getContentView().findViewById(button).performClick();
	}

	private static void type(Activity editor, String text) {
		((EditText) editor.findViewById(R.id.et_content)).setText(text);
	}

	/** Moves a wheel by a number of items with a slow drag of the finger (upwards for later items). */
	private static void drag(View wheel, int items) {
		// Treats an item as 36dp tall and moves a quarter item at a time; at density 1 that is 9
		// px, so 2 items means 8 moves up, 72 px in all. A negative count moves down.
		int step = (int) (36 * wheel.getResources().getDisplayMetrics().density) / 4, y = 300;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= Math.abs(items) * 4; i++)
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, 50, y -= Integer.signum(items) * step, 0));
		// Lifted 500 ms after the last move, which comes at items × 4 × 500 = items × 2000 ms.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + Math.abs(items) * 2000 + 500, MotionEvent.ACTION_UP, 50, y, 0));
		// One second lets the wheel settle on an item and report it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The activity that `from` started for a result, as Android starts it. */
	private <T extends Activity> T open(Activity from, Class<T> cls) {
		// Also stores the request in asked, which answer needs later.
		asked = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), asked.intent.getComponent().getClassName());
		// Built from the very intent that was started, so its extras match what a real start would
		// give.
		return Robolectric.buildActivity(cls, asked.intent).setup().get();
	}

	/** Taps 完成 and hands the editor's result back to the screen that asked for it. */
	private void answer(Activity from, Activity editor) {
		// 完成 must finish the editor; its result code and data then go to the screen that asked for
		// them.
		editor.findViewById(R.id.right_button).performClick();
		assertTrue(editor.isFinishing());
		shadowOf(from).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** The camera or the album: a JPEG picture of the given size at path. */
	private static void picture(String path, int width, int height) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(path)) {
			// A blank ARGB bitmap of the exact size, saved as JPEG at quality 90; the parent
			// folders are made first.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The avatar picture the server stored for a my/edit request. */
	private Bitmap stored(Map<String, String> edit) {
		// avatar_id from the my/edit request names an upload in the Store's image group; it is
		// decoded so its width can be checked.
		byte[] b = store.upload("image", Integer.parseInt(edit.get("avatar_id")));
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/** The size_type the server last saw for each picture of the feed's notes. */
	private List<String> feedPictureSizes(MainActivity main) {
		List<String> sizes = new ArrayList<>();
		// The feed's ListView is the first one inside the tab activity that MainActivity hosts.
		ListView list = find(main.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), ListView.class);
		ListAdapter a = list == null ? null : list.getAdapter();
		// A list with headers wraps its adapter, so the NoteAdapter underneath is taken out of it.
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		if (a instanceof NoteAdapter)
			for (Note n : ((NoteAdapter) a).notes) {
				// Only notes with attach id 3 carry a picture; a note whose picture has not been
				// requested yet adds nothing.
				Map<String, String> r = n.getNoteAttachId() == 3 ? store.lastRequest("/image/" + n.getNoteImageId()) : null;
				if (r != null)
					sizes.add(r.get("size_type"));
			}
		// Empty while the list or its NoteAdapter is missing, so waitFor keeps polling.
		return sizes;
	}

	/**
	 * Depth-first search that includes v itself; returns the first match, or null.
	 */
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void file(String path, int bytes) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
			// setLength sets the exact size in bytes that the cache counter should find.
			f.setLength(bytes);
		}
	}

	/** Registers a fresh account through the server's join calls and logs in, so edits touch no seeded user. */
	private String newAccount() throws Exception {
		// The last eight digits of nanoTime; for k = 1234 the phone is 13900001234 and the name
		// set1234.
		long k = System.nanoTime() % 100000000L;
		String name = "set" + k, tel = String.format("139%08d", k);
		request("join/send_code?tel=" + tel, null);
		// The verification code is read from the Store, then sent back, as a user would type it.
		request("join/check_code?tel=" + tel + "&code=" + store.codeFor(tel), null);
		// The password is sent hashed with the app's own login.MD5, as the app's login expects.
		request("join/regist?user_name=" + name + "&tel=" + tel + "&sex=1&password=" + login.MD5("123456"), null);
		AppHost.logIn(name, "123456");
		return name;
	}

	private static String request(String pathAndQuery, String cookie) throws Exception {
		// A plain GET to the server, with the cookie only when one is given; HttpURLConnection
		// throws on an error status, and the body is read as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL("http://travelapp.example/api2/" + pathAndQuery).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A gallery app's own provider: its rows give the picture's name before its path. */
	public static class Gallery extends Media {
		@Override
		Uri add(String path) {
			paths.add(path);
			return Uri.parse("content://gallery/picture/" + paths.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "_display_name", "_data"});
			// One row for any query, with _data in the third column.
			c.addRow(new Object[] {uri.getLastPathSegment(), new File(path(uri)).getName(), path(uri)});
			return c;
		}
	}

	/**
	 * The device's media store, the host's part: it turns the camera's file Uri into a content Uri
	 * over the same file (as Android does for apps of this age) and answers an album pick's row with
	 * the columns of MediaStore's images table (_id, _data, ...).
	 */
	public static class Media extends ContentProvider {
		/**
		 * The item at index i is the file behind Uri id i + 1.
		 */
		final List<String> paths = new ArrayList<>();

		Uri add(String path) {
			paths.add(path);
			return Uri.parse("content://media/external/images/media/" + paths.size());
		}

		String path(Uri uri) {
			// Turns the Uri's last segment back into a path; for .../media/3 that is paths.get(2).
			return paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers any query with one row for the Uri, whatever the projection or selection.
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "_data", "mime_type"});
			c.addRow(new Object[] {uri.getLastPathSegment(), path(uri), "image/jpeg"});
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
