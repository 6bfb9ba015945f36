// Stand-in for the JPush SDK's JPushInterface: gives the device a stable id (kept in
// SharedPreferences) and keeps the alias and tags the app sets. A push reaches the app as the
// broadcast the JPush service sends, with the actions and extra below; a test sends it in the
// service's place.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;
import java.util.UUID;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	private static final String PREFS = "jpush_stand_in";
	private static final String KEY_UDID = "udid";

	private static boolean debugMode;
	private static String alias;
	private static Set<String> tags;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/** Registers the device: from here on it has its id. */
	public static void init(Context context) {
		// Unlike the real SDK, whose init starts its push service and connects to the JPush
		// server, this stub only creates and stores a local id.
		getUdid(context);
	}

	public static String getUdid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		synchronized (JPushInterface.class) {
			String udid = prefs.getString(KEY_UDID, null);
			if (udid == null) {
				udid = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(KEY_UDID, udid).commit();
			}
			return udid;
		}
	}

	/** A null alias or null tags leave the alias or the tags as they were. */
	public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags) {
		if (newAlias != null) {
			alias = newAlias;
		}
		if (newTags != null) {
			tags = newTags;
		}
		if (debugMode) {
			Log.i("JPush", "alias=" + alias + " tags=" + tags);
		}
	}
}
