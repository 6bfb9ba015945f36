// Stand-in for ShareSDK's entry class: hands out the two platforms the app uses, "SinaWeibo"
// (id 1) and "TencentWeibo" (id 2), one instance per name for the running application.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	/** The real SDK reads its configuration here; the stand-in's platforms need none. */
	public static void initSDK(Context context) {
	}

	public static void initSDK(Context context, boolean enableStatistics) {
	}

	/** null for a platform name the stand-in does not have. */
	public static Platform getPlatform(Context context, String name) {
		Context application = context.getApplicationContext();
		synchronized (platforms) {
			Platform platform = platforms.get(name);
			// A new application (a new run) gets new platforms over its own storage.
			if (platform == null || platform.context != application) {
				if ("SinaWeibo".equals(name)) {
					platform = new Platform(application, name, 1,
							"https://api.weibo.com/oauth2/access_token", "uid");
				} else if ("TencentWeibo".equals(name)) {
					platform = new Platform(application, name, 2,
							"https://open.t.qq.com/cgi-bin/oauth2/access_token", "openid");
				} else {
					return null;
				}
				platforms.put(name, platform);
			}
			return platform;
		}
	}
}
