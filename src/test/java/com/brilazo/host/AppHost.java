/*
 * Gathers what the tests share. boot readies the server and device state and returns the Store
 * that tests inspect. logIn, waitFor and follow act as the user and wait for work that other
 * threads post to the main looper. drag and screen feed in touch input and read back the visible
 * text. Every wait goes through waitFor.
 */
package com.brilazo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilazo.Information.Infor;
import com.brilazo.collection.Login;
import com.brilazo.mobi.AppContext;
import com.brilazo.mobi.activity.login;
import com.brilazo.stub.server.Backend;
import com.brilazo.stub.server.Store;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host part of the tests and of the start: what Android and the device give the app (the backend
 * stand-in on the network, a mounted SD card), running the work the app hands to other threads
 * to its end, and following the screens it opens.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Starts the backend stand-in (once per JVM) and mounts the SD card; the app starts logged out. */
	public static Store boot() {
		Store store = Backend.store();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app keeps its session in static fields, which outlive one test's application.
		Infor.clearnUserInfo();
		return store;
	}

	/** Logs in through the app's own login call, as the login screen does. */
	public static void logIn(String name, String password) {
		// The password is hashed with login.MD5 and the session is saved in the SetCookie
		// preferences, the file the tests read after a login through the screen.
		new Login(AppContext.myApplication).login(name, login.MD5(password),
				AppContext.myApplication.getSharedPreferences("SetCookie", Context.MODE_PRIVATE));
		// The failure message is the error_text the login left in Infor.
		if (!Infor.isIslogin())
			throw new AssertionError("login failed: " + Infor.getError_text());
	}

	/** Runs the main looper (where other threads post their results) until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the main looper's pending messages first, so the condition sees what other
			// threads have posted.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Gives up after 20 seconds; between checks it sleeps 20 ms so background threads get
			// to run.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the given activity has started another one and starts it as Android does. */
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// A one-element array lets the lambda hand the found intent back out.
		Intent[] next = new Intent[1];
		waitFor(expected.getSimpleName(), () -> {
			next[0] = shadowOf(from).getNextStartedActivity();
			if (next[0] == null)
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next[0] != null;
		});
		if (!expected.getName().equals(next[0].getComponent().getClassName()))
			throw new AssertionError("expected " + expected.getName() + " but " + next[0].getComponent().getClassName() + " was started");
		// setup drives the new activity through create, start and resume with the found intent, as
		// Android would.
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}

	/** A finger dragged over the view from fromY to toY (the view's own coordinates), in ten moves. */
	public static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a person sees on the screen, in layout order. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A hidden view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				sb.append(sb.length() == 0 ? "" : " | ").append(text.toString().trim());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}
}
