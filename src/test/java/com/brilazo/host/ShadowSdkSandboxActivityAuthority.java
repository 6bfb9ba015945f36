/*
 * Replaces the SDK sandbox check with one that always answers no, so MainActivity's tabs can start
 * under Robolectric.
 */
package com.brilazo.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric's ActivityThread has no system context, so Android 15's check whether an
 * activity belongs to the SDK sandbox fails for activities started through LocalActivityManager
 * (MainActivity's tabs). No activity of this app runs in the SDK sandbox.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	/**
	 * Returning false for every intent lets LocalActivityManager start the tab activities as
	 * ordinary activities.
	 */
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
