// Backend stand-in for the travel app's server: the in-memory store, seeded from stubs/server/seed.json,
// images/ and www/, and the JSON views of its records in the shapes the app reads.
package com.brilazo.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Store {
	/** The base of absolute URLs this server hands out (Infor.PIC_URL). */
	static final String SITE = "http://travelapp.example";
	static final String[] CLIENTS = {"", "网页版", "Android客户端", "iPhone客户端"};

	static final class User {
		int id, sex, avatarId, cover, provinceId, cityId;
		String name, md5, tel, sign = "", pageTitle = "";
		long addtime;
	}

	static final class Note {
		int id, userId, itemId, imageId, voiceId, clientId = 2;
		String text = "", link, clientVersion = "";
		Double lon, lat;
		long addtime;
		JSONObject operation, signItem;

		/** Server attachment code: 1 link, 2 location, 3 image, 4 voice, 0 none. */
		int attachId() {
			return link != null ? 1 : lon != null ? 2 : imageId > 0 ? 3 : voiceId > 0 ? 4 : 0;
		}
	}

	static final class Comment {
		int id, model, itemId, userId, clientId = 2;
		String text;
		long addtime;
	}

	static final class Review {
		int id, userId, imageId, travelId;
		String title, description;
		long addtime;
		final TreeMap<Integer, String> chapterNames = new TreeMap<>();
		final Map<Integer, List<String>> pages = new HashMap<>();
	}

	static final class Travel {
		int id, userId;
		String title, description;
		final Set<Integer> participants = new LinkedHashSet<>();
	}

	static final class Message {
		int id, from, to;
		String text;
		long addtime;
	}

	static final class Notice {
		int id, userId, model, who, travelId;
		long addtime;
		boolean done;
	}

	static final class SignCode {
		int signBusyId, busyUserId, avatarId;
		String merchant, code, discountText, remarks;
	}

	static final class Sign {
		int id, userId;
		SignCode code;
		long time;
		LocalDate day;
	}

	static final class Token {
		String token, uid, name;
		boolean revoked;
	}

	// ---- settings and records a test may read or change ----
	/** The newest client version; a client with an older _version is told to update. */
	public volatile String latestVersion = "1.5.9";
	/** Whether the update to latestVersion is forced (402) rather than optional (401). */
	public volatile boolean forceUpdate;
	final Set<String> ignoredVersions = new HashSet<>();
	final Map<String, String> smsCodes = new HashMap<>();
	final Set<String> verifiedTels = new HashSet<>();
	final List<Http.Req> requests = new ArrayList<>();

	// ---- data ----
	final TreeMap<Integer, User> users = new TreeMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	final Map<Integer, String> deviceTokens = new HashMap<>();
	final TreeMap<Integer, int[]> follows = new TreeMap<>(); // relation id -> {fan, followed}
	final TreeMap<Integer, Note> notes = new TreeMap<>();
	final TreeMap<Integer, Comment> comments = new TreeMap<>();
	final Set<String> favs = new HashSet<>(); // "note:<user>:<id>", "review:<user>:<id>"
	final TreeMap<Integer, Review> reviews = new TreeMap<>();
	final TreeMap<Integer, Travel> travels = new TreeMap<>();
	final TreeMap<Integer, Message> messages = new TreeMap<>();
	final TreeMap<Integer, Notice> notices = new TreeMap<>();
	final Map<Integer, int[]> unread = new HashMap<>(); // user -> {comment, notice, message}
	final Map<String, SignCode> signCodes = new HashMap<>();
	final TreeMap<Integer, Sign> signs = new TreeMap<>();
	final JSONObject provinces = new JSONObject();
	final TreeMap<Integer, byte[]> images = new TreeMap<>();
	final TreeMap<Integer, byte[]> voices = new TreeMap<>();
	final Map<String, Token> tokens = new HashMap<>(); // issued by the Weibo and Tencent stand-ins
	final Map<String, String> weiboAccounts = new java.util.LinkedHashMap<>(), tencentAccounts = new java.util.LinkedHashMap<>();
	final Map<String, JSONObject> openTokens = new HashMap<>(); // "<user>:<open_type_id>"
	final Map<String, String> shortUrls = new HashMap<>();
	final File dir;

	Store(File dir) throws Exception {
		this.dir = dir;
		JSONObject s = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
		for (JSONObject o : objects(s.getJSONArray("users"))) {
			User u = new User();
			u.id = o.getInt("id");
			u.name = o.getString("name");
			u.md5 = o.getString("password_md5");
			u.sex = o.getInt("sex");
			u.tel = o.getString("tel");
			u.avatarId = o.getInt("avatar_id");
			u.cover = o.getInt("cover");
			u.sign = o.getString("sign");
			u.pageTitle = o.getString("page_title");
			u.provinceId = o.getInt("province_id");
			u.cityId = o.getInt("city_id");
			u.addtime = o.getLong("addtime");
			users.put(u.id, u);
		}
		JSONArray fs = s.getJSONArray("follows");
		for (int i = 0; i < fs.length(); i++)
			follows.put(i + 1, new int[] {fs.getJSONArray(i).getInt(0), fs.getJSONArray(i).getInt(1)});
		for (JSONObject o : objects(s.getJSONArray("provinces"))) {
			JSONObject cities = new JSONObject();
			for (Iterator<String> it = o.getJSONObject("cities").keys(); it.hasNext();) {
				String id = it.next();
				cities.put(id, json("id", id, "city", o.getJSONObject("cities").getString(id)));
			}
			provinces.put(o.getString("id"), json("id", o.getString("id"), "state", o.getString("state"), "cities", cities));
		}
		for (JSONObject o : objects(s.getJSONArray("travels"))) {
			Travel t = new Travel();
			t.id = o.getInt("id");
			t.userId = o.getInt("user_id");
			t.title = o.getString("title");
			t.description = o.getString("description");
			for (int i = 0; i < o.getJSONArray("participants").length(); i++)
				t.participants.add(o.getJSONArray("participants").getInt(i));
			travels.put(t.id, t);
		}
		for (JSONObject o : objects(s.getJSONArray("reviews"))) {
			Review r = new Review();
			r.id = o.getInt("id");
			r.userId = o.getInt("user_id");
			r.title = o.getString("title");
			r.description = o.getString("description");
			r.imageId = o.getInt("image_id");
			r.travelId = o.getInt("travel_id");
			r.addtime = o.getLong("addtime");
			for (JSONObject c : objects(o.getJSONArray("chapters"))) {
				r.chapterNames.put(c.getInt("id"), c.getString("name"));
				List<String> pages = new ArrayList<>();
				for (int i = 0; i < c.getJSONArray("pages").length(); i++)
					pages.add(c.getJSONArray("pages").getString(i));
				r.pages.put(c.getInt("id"), pages);
			}
			reviews.put(r.id, r);
		}
		for (JSONObject o : objects(s.getJSONArray("notes"))) {
			Note n = new Note();
			n.id = o.getInt("id");
			n.userId = o.getInt("user_id");
			n.text = o.getString("text");
			n.itemId = o.optInt("item_id");
			n.imageId = o.optInt("image_id");
			n.link = o.has("link") ? o.getString("link") : null;
			n.lon = o.has("lon") ? o.getDouble("lon") : null;
			n.lat = o.has("lat") ? o.getDouble("lat") : null;
			n.addtime = o.getLong("addtime");
			n.operation = o.optJSONObject("operation");
			n.signItem = o.optJSONObject("sign_item");
			notes.put(n.id, n);
		}
		for (JSONObject o : objects(s.getJSONArray("comments"))) {
			Comment c = new Comment();
			c.id = o.getInt("id");
			c.model = o.getInt("model");
			c.itemId = o.getInt("item_id");
			c.userId = o.getInt("user_id");
			c.text = o.getString("text");
			c.addtime = o.getLong("addtime");
			comments.put(c.id, c);
		}
		JSONArray fv = s.getJSONArray("favs");
		for (int i = 0; i < fv.length(); i++)
			favs.add(fv.getJSONArray(i).getString(0) + ":" + fv.getJSONArray(i).getInt(1) + ":" + fv.getJSONArray(i).getInt(2));
		for (JSONObject o : objects(s.getJSONArray("messages"))) {
			Message m = new Message();
			m.id = o.getInt("id");
			m.from = o.getInt("from");
			m.to = o.getInt("to");
			m.text = o.getString("text");
			m.addtime = o.getLong("addtime");
			messages.put(m.id, m);
		}
		for (JSONObject o : objects(s.getJSONArray("notices"))) {
			Notice n = new Notice();
			n.id = o.getInt("id");
			n.userId = o.getInt("user_id");
			n.model = o.getInt("model");
			n.who = o.getInt("who");
			n.travelId = o.getInt("travel_id");
			n.addtime = o.getLong("addtime");
			notices.put(n.id, n);
			unread(n.userId)[1]++;
		}
		for (JSONObject m : objects(s.getJSONArray("merchants")))
			for (JSONObject o : objects(m.getJSONArray("codes"))) {
				SignCode c = new SignCode();
				c.signBusyId = o.getInt("sign_busy_id");
				c.busyUserId = m.getInt("busy_user_id");
				c.merchant = m.getString("name");
				c.avatarId = m.getInt("avatar_id");
				c.code = o.getString("code");
				c.discountText = o.getString("discount_text");
				c.remarks = o.isNull("remarks") ? null : o.getString("remarks");
				signCodes.put(c.code, c);
			}
		for (JSONObject o : objects(s.getJSONArray("weibo")))
			weiboAccounts.put(o.getString("uid"), o.getString("screen_name"));
		for (JSONObject o : objects(s.getJSONArray("tencent")))
			tencentAccounts.put(o.getString("openid"), o.getString("nick"));
		for (File f : new File(dir, "images").listFiles())
			images.put(Integer.parseInt(f.getName().replaceAll("\\..*", "")), Files.readAllBytes(f.toPath()));
	}

	private static List<JSONObject> objects(JSONArray a) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	/** A JSON object from key/value pairs; numbers become strings and Java null becomes JSON null. */
	static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				Object v = kv[i + 1];
				o.put((String) kv[i], v == null ? JSONObject.NULL : v instanceof Number ? String.valueOf(v) : v);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	static int next(TreeMap<Integer, ?> m) {
		return m.isEmpty() ? 1 : m.lastKey() + 1;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	int[] unread(int user) {
		return unread.computeIfAbsent(user, k -> new int[3]);
	}

	User byName(String name) {
		for (User u : users.values())
			if (u.name.equals(name))
				return u;
		return null;
	}

	boolean isFollowing(int fan, int user) {
		for (int[] f : follows.values())
			if (f[0] == fan && f[1] == user)
				return true;
		return false;
	}

	int count(Iterable<?> items, java.util.function.Predicate<Object> p) {
		int n = 0;
		for (Object o : items)
			if (p.test(o))
				n++;
		return n;
	}

	String provinceName(int id) {
		JSONObject p = provinces.optJSONObject(id + "");
		return p == null ? "" : p.optString("state");
	}

	String cityName(int province, int city) {
		JSONObject p = provinces.optJSONObject(province + "");
		return p == null ? "" : p.optJSONObject("cities").has(city + "") ? p.optJSONObject("cities").optJSONObject(city + "").optString("city") : "";
	}

	// ---- JSON views ----

	JSONObject user(User u, User viewer) {
		String province = provinceName(u.provinceId), city = cityName(u.provinceId, u.cityId);
		String avatar = "/image/" + u.avatarId + "?size_type=";
		return json("user_id", u.id, "user_name", u.name, "user_show_name", u.name, "user_sex_id", u.sex, "avatar_id", u.avatarId,
				"avatar_s", avatar + "c50x50", "avatar_m", avatar + "c85x85", "avatar_b", avatar + "c150x150", "avatar_c", avatar + "c65x65",
				"user_sign", u.sign, "url", "/user/" + u.id, "addtime", u.addtime, "busy_user_id", null,
				"user_style_mobi_big", "/img/user_img/mobi_big/" + u.cover + ".jpg", "user_style_mobi_small", "/img/user_img/mobi_small/" + u.cover + ".png",
				"is_follow", String.valueOf(viewer != null && isFollowing(viewer.id, u.id)),
				"fans_count", count(follows.values(), f -> ((int[]) f)[1] == u.id),
				"follow_count", count(follows.values(), f -> ((int[]) f)[0] == u.id),
				"note_count", count(notes.values(), n -> ((Note) n).userId == u.id),
				"review_count", count(reviews.values(), r -> ((Review) r).userId == u.id),
				"travel_count", count(travels.values(), t -> ((Travel) t).participants.contains(u.id)),
				"province_id", u.provinceId, "city_id", u.cityId, "province", province, "city", city,
				"user_detail", json("page_title", u.pageTitle, "summary", u.sign, "province", province, "city", city,
						"province_id", u.provinceId, "city_id", u.cityId, "from", (province + " " + city).trim()));
	}

	JSONObject note(Note n, User viewer) {
		int attach = n.attachId();
		String attachment = null, big = null, r610 = null, source = null;
		if (attach == 1) {
			attachment = n.link;
		} else if (attach == 2) {
			attachment = SITE + "/img/map.png?center=" + n.lon + "," + n.lat + "&zoom=14";
		} else if (attach == 3) {
			attachment = "/image/" + n.imageId + "_c458x285.jpg";
			big = "/image/" + n.imageId + "_c610x380.jpg";
			r610 = "/image/" + n.imageId + "_r610.jpg";
			source = "/image/" + n.imageId + ".jpg";
		} else if (attach == 4) {
			attachment = "/voice/" + n.voiceId + ".mp3";
		}
		JSONObject operation = n.operation;
		Travel t = travels.get(n.itemId);
		if (operation == null)
			operation = t != null ? json("say", "参加了活动", "title", t.title, "belong", null, "prev", "《", "back", "》", "url", "/travel/" + t.id)
					: json("say", "说", "title", "", "belong", null, "prev", null, "back", null, "url", null);
		int commentCount = count(comments.values(), c -> ((Comment) c).model == 1 && ((Comment) c).itemId == n.id);
		int favCount = count(favs, f -> ((String) f).startsWith("note:") && ((String) f).endsWith(":" + n.id));
		return json("note_id", n.id, "note_text", n.text, "note_model_id", t != null ? 1 : 2, "note_operation_id", t != null ? 3 : 1,
				"item_id", t != null ? t.id : null, "note_otherlink", n.link, "gps_x", n.lon, "gps_y", n.lat, "baidu_x", n.lon, "baidu_y", n.lat,
				"note_voice_id", n.voiceId > 0 ? n.voiceId : null, "note_image_id", n.imageId > 0 ? n.imageId : null,
				"busy_user_id", null, "client_id", n.clientId, "client_version", n.clientVersion, "sign_type_id", n.signItem != null ? 1 : 0,
				"sign_item_id", null, "addtime", n.addtime, "user_id", n.userId, "belong_user_id", null,
				"note_attach_id", attach == 0 ? null : attach, "attachment", attachment, "attachment_big", big,
				"attachment_r610", r610, "attachment_source", source, "url", "/note/" + n.id,
				"comment_count", commentCount, "fav_count", favCount, "is_permission", "1", "is_remove", "0",
				"user", user(users.get(n.userId), viewer), "client", json("text", CLIENTS[n.clientId]),
				"sign_item", n.signItem != null ? n.signItem : new JSONArray(), "operation", operation);
	}

	String reviewImage(Review r) {
		return r.imageId > 0 ? "/image/" + r.imageId + "_c610x220.jpg" : "/default/review/610x290.jpg";
	}

	JSONObject review(Review r, User viewer) {
		Travel t = travels.get(r.travelId);
		return json("review_id", r.id, "review_title", r.title, "review_description", r.description, "review_image_id", r.imageId,
				"review_image", reviewImage(r), "addtime", r.addtime, "status", "1", "url", "/review/" + r.id,
				"commend_count", count(comments.values(), c -> ((Comment) c).model == 2 && ((Comment) c).itemId == r.id),
				"fav_count", count(favs, f -> ((String) f).startsWith("review:") && ((String) f).endsWith(":" + r.id)),
				"chapter_count", r.chapterNames.size(), "travel_title", t != null ? t.title : null, "travel_type_id", t != null ? "1" : null,
				"user", user(users.get(r.userId), viewer), "travel", t != null ? travel(t) : new JSONArray());
	}

	JSONObject travel(Travel t) {
		return json("travel_id", t.id, "travel_title", t.title, "travel_description", t.description, "user_id", t.userId,
				"url", "/travel/" + t.id, "joined_user_count", t.participants.size());
	}

	private static final Pattern NOTE_IMAGE = Pattern.compile("/note/image\\?id=(\\d+)");

	/** One page of a review as review/get answers it, or null when the review, chapter or page does not exist. */
	JSONObject reviewPage(Review r, int chapter, int page) {
		List<String> pages = r.pages.get(chapter);
		if (pages == null || page < 1 || page > pages.size())
			return null;
		User u = users.get(r.userId);
		String html = pages.get(page - 1);
		JSONObject chapters = new JSONObject(), notesOut = new JSONObject();
		try {
			for (Map.Entry<Integer, String> c : r.chapterNames.entrySet())
				chapters.put(c.getKey() + "", c.getValue());
			Matcher m = NOTE_IMAGE.matcher(html);
			while (m.find()) {
				Note n = notes.get(Integer.parseInt(m.group(1)));
				if (n != null) {
					JSONObject full = note(n, null);
					notesOut.put(n.id + "", json("note_id", n.id, "addtime", n.addtime, "note_text", n.text,
							"note_attach_id", full.get("note_attach_id"), "attachment", full.get("attachment"), "client", full.get("client")));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return json("review", json("review_id", r.id, "user_id", u.id, "user_name", u.name, "user_sign", u.sign, "user_sex_id", u.sex,
				"user_style_mobi_small", "/img/user_img/mobi_small/" + u.cover + ".png", "user_style_mobi_big", "/img/user_img/mobi_big/" + u.cover + ".jpg",
				"review_title", r.title, "addtime", r.addtime, "avatar_id", u.avatarId, "review_image", reviewImage(r)),
				"chapter_list", chapters, "notes", notesOut.length() == 0 ? null : notesOut, "chapter_page", html,
				"chapter_count", r.chapterNames.size(), "current_chapter_id", chapter, "chapter_page_num", page, "chapter_page_count", pages.size());
	}

	JSONObject comment(Comment c, User viewer, boolean replies) {
		Object sub = new JSONArray();
		if (replies) {
			JSONObject rs = new JSONObject();
			for (Comment r : comments.values())
				if (r.model == 3 && r.itemId == c.id)
					try {
						rs.put(r.id + "", comment(r, viewer, false));
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
			if (rs.length() > 0)
				sub = rs;
		}
		return json("comment_id", c.id, "comment_model_id", c.model, "item_id", c.itemId, "user_id", c.userId, "addtime", c.addtime,
				"comment_text", c.text, "user", user(users.get(c.userId), viewer), "client", json("text", CLIENTS[c.clientId]), "comments", sub);
	}

	JSONObject sysMessages(User u) {
		int[] n = unread(u.id);
		return json("comment", n[0], "notice", n[1], "message", n[2]);
	}

	// ---- for tests ----

	/** The verification code the server would have texted to this phone number, or null. */
	public synchronized String codeFor(String tel) {
		return smsCodes.get(tel);
	}

	/** Makes the server announce a newer client version, optional or forced. */
	public synchronized void setLatestVersion(String version, boolean forced) {
		latestVersion = version;
		forceUpdate = forced;
	}

	/** Revokes an access token issued by the Weibo or Tencent stand-in; the user-info APIs then reject it. */
	public synchronized void revokeToken(String accessToken) {
		Token t = tokens.get(accessToken);
		if (t != null)
			t.revoked = true;
	}

	/** The fields (query and body) of the latest request to a path such as "note/create" or "/2/users/show.json", or null. */
	public synchronized Map<String, String> lastRequest(String path) {
		Http.Req r = last(path);
		return r == null ? null : r.params;
	}

	/** Whether the latest request to a path came over https. */
	public synchronized boolean lastRequestSecure(String path) {
		Http.Req r = last(path);
		return r != null && r.secure;
	}

	private Http.Req last(String path) {
		for (int i = requests.size() - 1; i >= 0; i--)
			if (requests.get(i).path.equals(path.startsWith("/") ? path : "/api2/" + path))
				return requests.get(i);
		return null;
	}

	/** The custom message the server has JPush send to a user's device: their unread counts, as sys_messages. */
	public synchronized String pushFor(String userName) {
		return sysMessages(byName(userName)).toString();
	}

	/** The bytes of an uploaded (or seeded) image or voice, or null. */
	public synchronized byte[] upload(String kind, int id) {
		return kind.equals("voice") ? voices.get(id) : images.get(id);
	}
}
