// Stand-in for ShareSDK's Platform (Sina Weibo and Tencent Weibo as the app uses them).
// - authorize() asks the provider stand-in for a token (POST to the provider's OAuth2
//   access_token URL, a JSON reply), keeps it in the PlatformDb and reports action 1.
// - share() with a valid token keeps the ShareParams in the public list `shared` and reports
//   action 9.
// - listFriend() (action 2, Sina's `users`) and customerProtocol() for Tencent's
//   friends/fanslist (`data` with `info` and `nextstartpos`) answer from the friends a test gives
//   the platform with addFriend, each friend a HashMap in the platform's own shape.
// Like the SDK, which waits for the network, every answer comes on a worker thread once the
// caller's current step on the main thread is over. Errors carry the provider's JSON error body
// in their message.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Platform {
	private static final int ACTION_AUTHORIZING = 1;
	private static final int ACTION_GETTING_FRIEND_LIST = 2;
	private static final int ACTION_SHARE = 9;

	public static class ShareParams {
		public String text;
		public String imagePath;
	}

	/** Everything shared through this platform, oldest first. */
	public final List<ShareParams> shared = Collections.synchronizedList(new ArrayList<ShareParams>());

	final Context context;
	private final String name;
	private final int id;
	private final String tokenUrl;
	private final String userIdKey;
	private final PlatformDb db;
	private final ArrayList<HashMap<String, Object>> friends = new ArrayList<HashMap<String, Object>>();
	private volatile PlatformActionListener listener;

	Platform(Context context, String name, int id, String tokenUrl, String userIdKey) {
		this.context = context;
		this.name = name;
		this.id = id;
		this.tokenUrl = tokenUrl;
		this.userIdKey = userIdKey;
		this.db = new PlatformDb(context, name);
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public boolean isValid() {
		return db.isValid();
	}

	public void removeAccount() {
		db.removeAccount();
	}

	/** Gives the platform's user a friend, in the shape the platform's friend lists carry. */
	public void addFriend(HashMap<String, Object> friend) {
		synchronized (friends) {
			friends.add(friend);
		}
	}

	public void authorize() {
		// The real SDK shows the provider's authorization page and calls onCancel when the user
		// leaves it; this stub shows no page and never calls onCancel.
		later(new Runnable() {
			public void run() {
				JSONObject reply;
				try {
					reply = new JSONObject(post(tokenUrl, "grant_type=authorization_code"));
				} catch (IOException e) {
					error(ACTION_AUTHORIZING, failure(e.toString()));
					return;
				} catch (JSONException e) {
					error(ACTION_AUTHORIZING, failure(e.toString()));
					return;
				}
				String token = reply.optString("access_token");
				if (token.length() == 0) {
					error(ACTION_AUTHORIZING, new Throwable(reply.toString()));
					return;
				}
				db.putToken(token);
				db.putUserId(reply.optString(userIdKey));
				db.putExpiresIn(reply.optLong("expires_in"));
				complete(ACTION_AUTHORIZING, toMap(reply));
			}
		});
	}

	public void share(final ShareParams params) {
		final boolean valid = isValid();
		if (valid) {
			// Unlike the real SDK, which posts the text and image to the provider, this stub sends
			// nothing and only keeps the params in shared. The id it reports is the list's size,
			// not a post id from the provider.
			shared.add(params);
		}
		final int number = shared.size();
		later(new Runnable() {
			public void run() {
				if (!valid) {
					error(ACTION_SHARE, tokenFailure());
					return;
				}
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("id", number);
				res.put("text", params.text);
				complete(ACTION_SHARE, res);
			}
		});
	}

	/** Pages count from 0. */
	public void listFriend(final int count, final int page, String account) {
		later(new Runnable() {
			public void run() {
				if (!isValid()) {
					error(ACTION_GETTING_FRIEND_LIST, tokenFailure());
					return;
				}
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("users", friends(page * count, count));
				complete(ACTION_GETTING_FRIEND_LIST, res);
			}
		});
	}

	/** Answers Tencent's friends/fanslist (params startindex, reqnum); other calls fail. */
	public void customerProtocol(final String url, String method, final short action,
			final HashMap<String, Object> params, HashMap<String, String> files) {
		later(new Runnable() {
			public void run() {
				// The real SDK sends any such request to the url with the given method, params and
				// files. This stub ignores method and files, answers only this one url and fails
				// every other.
				if (!url.endsWith("/api/friends/fanslist")) {
					error(action, failure("unsupported call " + url));
					return;
				}
				if (!isValid()) {
					error(action, tokenFailure());
					return;
				}
				int start = Integer.parseInt(String.valueOf(params.get("startindex")));
				int count = Integer.parseInt(String.valueOf(params.get("reqnum")));
				ArrayList<HashMap<String, Object>> info = friends(start, count);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("info", info);
				data.put("nextstartpos", Integer.valueOf(start + info.size()));
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("data", data);
				complete(action, res);
			}
		});
	}

	private ArrayList<HashMap<String, Object>> friends(int start, int count) {
		synchronized (friends) {
			int from = Math.min(Math.max(start, 0), friends.size());
			int to = Math.min(from + count, friends.size());
			return new ArrayList<HashMap<String, Object>>(friends.subList(from, to));
		}
	}

	private void later(final Runnable work) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new Thread(work).start();
			}
		});
	}

	private void complete(int action, HashMap<String, Object> res) {
		PlatformActionListener l = listener;
		if (l != null) {
			l.onComplete(this, action, res);
		}
	}

	private void error(int action, Throwable throwable) {
		PlatformActionListener l = listener;
		if (l != null) {
			l.onError(this, action, throwable);
		}
	}

	/** The error the provider gives for a missing or expired token. */
	private Throwable tokenFailure() {
		if (id == 1) {
			return new Throwable("{\"error\":\"invalid_access_token\",\"error_code\":21332}");
		}
		return new Throwable("{\"errcode\":36,\"msg\":\"access_token is invalid\"}");
	}

	/** Any other failure, in the provider's error shape. */
	private Throwable failure(String text) {
		if (id == 1) {
			return new Throwable("{\"error\":" + JSONObject.quote(text) + ",\"error_code\":-1}");
		}
		return new Throwable("{\"errcode\":-1,\"msg\":" + JSONObject.quote(text) + "}");
	}

	private static String post(String url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static HashMap<String, Object> toMap(JSONObject object) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.opt(key)));
		}
		return map;
	}

	private static Object toValue(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.opt(i)));
			}
			return list;
		}
		return value;
	}
}
