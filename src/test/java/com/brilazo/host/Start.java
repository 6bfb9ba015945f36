/*
 * Runs one start-up path as a single test: boot, the launcher WelcomeActivity, then MainLogin and
 * MainActivity in turn, printing each screen's visible text.
 */
package com.brilazo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brilazo.mobi.activity.MainActivity;
import com.brilazo.mobi.activity.MainLogin;
import com.brilazo.mobi.activity.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android does: the backend stand-in comes up, the device has its SD card
 * and network, the launcher activity opens and each screen it leads to is followed; what each
 * screen shows is printed. Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		AppHost.boot();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		print(welcome);
		// Moves the looper clock on two seconds so the welcome screen's delayed step runs and
		// starts MainLogin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Activity mainLogin = AppHost.follow(welcome, MainLogin.class);
		print(mainLogin);
		Activity main = AppHost.follow(mainLogin, MainActivity.class);
		// The feed is loaded by other threads, so the test waits until an entry's 来自 text is on
		// screen.
		AppHost.waitFor("the notes feed", () -> AppHost.screen(main).contains("来自"));
		print(main);
	}

	private static void print(Activity activity) {
		System.out.println("[" + activity.getClass().getSimpleName() + "] " + AppHost.screen(activity));
	}
}
