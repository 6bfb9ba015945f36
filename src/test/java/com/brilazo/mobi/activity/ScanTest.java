/*
 * Robolectric tests that drive the scanning flow from start to finish. A MainActivity tab opens
 * CaptureActivity, and a made-up camera frame carrying a QR code is fed to its preview callback.
 * AppHost.follow then walks to whatever activity the app starts next. Confirmation is driven by
 * touch drags on the sliding button, and results are read from AppHost.screen text and from the
 * requests recorded by Backend. Every test calls AppHost.boot before anything else.
 */
package com.brilazo.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brilazo.Information.Infor;
import com.brilazo.Zxing.Demo.CaptureActivity;
import com.brilazo.collection.Scan;
import com.brilazo.host.AppHost;
import com.brilazo.mobi.R;
import com.brilazo.stub.server.Backend;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Scanning a merchant's QR code, confirming the discount, the history. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/** The scan tab of a new MainActivity, and the scanner it opens. */
	private static CaptureActivity openScanner() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.scan_bg_radio_button).performClick();
		return AppHost.follow(main, CaptureActivity.class);
	}

	/** Holds a QR code with the text before the camera: one NV21 preview frame. */
	private static void show(CaptureActivity scanner, String text) throws Exception {
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// side is three quarters of the shorter edge, which leaves a white margin around the code:
		// a 640x480 preview gives side = 480 * 3 / 4 = 360.
		int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes, so 640x480 needs
		// 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		// Luma 255 makes the whole frame white before the code's modules are drawn.
		Arrays.fill(frame, 0, w * h, (byte) 255);
		// Chroma 128 is neutral, so the frame carries no colour, only brightness.
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		// Dark modules become luma 0, shifted to centre the code: with 640x480 and side 360, row
		// offset (480-360)/2 = 60 and column offset (640-360)/2 = 140.
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				if (code.get(x, y))
					frame[((h - side) / 2 + y) * w + (w - side) / 2 + x] = 0;
		((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame);
	}

	/** Drags a finger along the sliding button from one fraction of its width to another. */
	private static void slide(Activity activity, float from, float to) {
		View button = activity.findViewById(R.id.slidingbutton);
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		// Every event uses the button's vertical middle, so only the horizontal position changes;
		// x is the button's screen left plus a fraction of its width.
		float y = at[1] + button.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		int steps = 10;
		// One down event, ten moves 20 ms apart on a straight line, then an up event 20 ms after
		// the last move; 0.05 to 1 advances 0.095 of the width per step.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + from * button.getWidth(), y, 0));
		for (int i = 1; i <= steps; i++)
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
					at[0] + (from + (to - from) * i / steps) * button.getWidth(), y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, at[0] + to * button.getWidth(), y, 0));
		// Running the main looper lets work posted by the touch handling, such as starting an
		// activity, finish before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives the class name of the next started activity, or null if none; Robolectric removes it
	 * from its queue, so each call sees a later one.
	 */
	private static String nextStarted(Activity activity) {
		android.content.Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void scanShowsTheDiscountOrTheServersError() throws Exception {
		AppHost.boot();
		CaptureActivity scanner = openScanner();
		show(scanner, "BRZ-1001");
		ScanConfirmActivity confirm = AppHost.follow(scanner, ScanConfirmActivity.class);
		String screen = AppHost.screen(confirm);
		// Passing screen as the message prints the whole screen text if the check fails.
		assertTrue(screen, screen.contains("东坡客栈 | 住宿8折  晚餐减免20元 | 备注:节假日除外"));
		// logged out: the login screen opens first, and the slide does nothing
		assertEquals(login.class.getName(), nextStarted(confirm));
		slide(confirm, 0.05f, 1f);
		// The confirm screen is still open, so the slide confirmed nothing while logged out.
		assertFalse(confirm.isFinishing());
		// 返回 goes back to scanning; an unknown code shows the server's text
		confirm.findViewById(R.id.left_button).performClick();
		scanner = AppHost.follow(confirm, CaptureActivity.class);
		show(scanner, "NO-SUCH-SHOP");
		ScanFalseActivity fail = AppHost.follow(scanner, ScanFalseActivity.class);
		assertTrue(AppHost.screen(fail).contains("打卡失败 | 无效的二维码"));
	}

	@Test
	public void slidingAllTheWayConfirmsOncePerDay() throws Exception {
		AppHost.boot();
		AppHost.logIn("xiaohong", "654321");
		CaptureActivity scanner = openScanner();
		show(scanner, "BRZ-1002");
		ScanConfirmActivity confirm = AppHost.follow(scanner, ScanConfirmActivity.class);
		assertTrue(AppHost.screen(confirm).contains("千岛湖单车行 | 租车9折"));
		// Logged in, so no login screen is started.
		assertNull(nextStarted(confirm));
		// the slide rule: a drag that starts off the handle, or stops short of the end, sends nothing
		slide(confirm, 0.5f, 1f);
		slide(confirm, 0.05f, 0.8f);
		assertFalse(confirm.isFinishing());
		assertNull(nextStarted(confirm));
		slide(confirm, 0.05f, 1f);
		ScanSuccessActivity success = AppHost.follow(confirm, ScanSuccessActivity.class);
		// The recorded sign/confirm request for code BRZ-1002 must carry business id "2".
		assertEquals("2", Backend.store().lastRequest("sign/confirm").get("sign_busy_id"));
		String now = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		assertTrue(AppHost.screen(success).contains("打卡成功"));
		assertTrue(AppHost.screen(success).contains(now));
		// the same discount again today: the server refuses it
		scanner = openScanner();
		show(scanner, "BRZ-1002");
		confirm = AppHost.follow(scanner, ScanConfirmActivity.class);
		slide(confirm, 0.05f, 1f);
		ScanFalseActivity fail = AppHost.follow(confirm, ScanFalseActivity.class);
		assertTrue(AppHost.screen(fail).contains("今天已经使用过该优惠"));
		fail.findViewById(R.id.left_button).performClick();
		AppHost.follow(fail, CaptureActivity.class);
	}

	@Test
	public void historyListsMyConfirmedDiscounts() throws Exception {
		AppHost.boot();
		AppHost.logIn("laowang", "888888");
		// A one-element array lets the Handler set a flag that the lambda below can read, since
		// captured locals must be effectively final.
		boolean[] done = new boolean[1];
		// Posts a confirmation straight through Scan, without any slide, so the history has an
		// entry; any reply message sets the flag.
		new Scan(Robolectric.setupActivity(Activity.class), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				done[0] = true;
			}
		}).confirm("1", "2", false);
		AppHost.waitFor("the confirmation", () -> done[0]);
		CaptureActivity scanner = openScanner();
		scanner.findViewById(R.id.right_button).performClick();
		ScanHistoryActivity history = AppHost.follow(scanner, ScanHistoryActivity.class);
		// The history fills in later, so the test waits until the entry appears before reading the
		// screen.
		AppHost.waitFor("the history", () -> AppHost.screen(history).contains("东坡客栈"));
		String time = new SimpleDateFormat("MM/dd").format(new Date());
		String screen = AppHost.screen(history);
		assertTrue(screen, screen.contains("商家 | 东坡客栈 | " + time));
		assertTrue(screen, screen.contains("住宿8折  晚餐减免20元 | 注:节假日除外"));
		// Only discounts confirmed here may appear, and the other shop was never confirmed in this
		// test.
		assertFalse(screen, screen.contains("千岛湖单车行"));
	}

	@Test
	public void discountText() {
		// Each line reads name@rate:amount. Rate 8 gives "8折", rate 0 with amount 20 gives
		// "减免20元", and rate 0 with no amount gives the bare name. A line without @ is dropped, and
		// every part ends with two spaces.
		assertEquals("住宿8折  晚餐减免20元  ", Infor.getRegularInfo("住宿@8:\n晚餐@0:20").toString());
		assertEquals("门票减免5.5元  ", Infor.getRegularInfo("门票@:5.5\n没有折扣的一行").toString());
		assertEquals("会员  租车9折  ", Infor.getRegularInfo("会员@0:\n租车@9:").toString());
	}
}
