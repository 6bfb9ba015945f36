// Stand-in for ShareSDK's PlatformDb: a platform's authorization (token, the user's id on the
// platform, its lifetime in seconds and the time it ends in milliseconds), kept in
// SharedPreferences so that every screen and a later start see the same account.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
	private static final String KEY_TOKEN = "token";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	private final SharedPreferences prefs;

	PlatformDb(Context context, String platformName) {
		prefs = context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
	}

	public String getToken() {
		return prefs.getString(KEY_TOKEN, null);
	}

	public void putToken(String token) {
		prefs.edit().putString(KEY_TOKEN, token).commit();
	}

	public String getUserId() {
		return prefs.getString(KEY_USER_ID, null);
	}

	public void putUserId(String userId) {
		prefs.edit().putString(KEY_USER_ID, userId).commit();
	}

	/** Seconds the token lives, counted from the time it is put here. */
	public long getExpiresIn() {
		return prefs.getLong(KEY_EXPIRES_IN, 0);
	}

	public void putExpiresIn(long expiresIn) {
		prefs.edit().putLong(KEY_EXPIRES_IN, expiresIn)
				.putLong(KEY_EXPIRES_TIME, System.currentTimeMillis() + expiresIn * 1000L).commit();
	}

	/** The time (ms) the token stops being valid. */
	public long getExpiresTime() {
		return prefs.getLong(KEY_EXPIRES_TIME, 0);
	}

	boolean isValid() {
		String token = getToken();
		return token != null && token.length() > 0 && getExpiresTime() > System.currentTimeMillis();
	}

	void removeAccount() {
		prefs.edit().clear().commit();
	}
}
