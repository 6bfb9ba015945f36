// Backend stand-in for the travel app's server: notes, reviews and what hangs on them (note/*, review/*,
// comment/*, fav/*, image/upload, voice/upload, travel/participants).
package com.brilazo.stub.server;

import com.brilazo.stub.server.Store.Comment;
import com.brilazo.stub.server.Store.Note;
import com.brilazo.stub.server.Store.Review;
import com.brilazo.stub.server.Store.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.function.Predicate;

final class FeedApi {
	static void register(Backend b) {
		Store s = b.store;
		b.route("note/get_all", r -> notes(b, r, n -> true));
		b.route("note/get_relation", r -> {
			User me = b.me(r);
			return me == null ? Backend.notLoggedIn() : notes(b, r, n -> n.userId == me.id || s.isFollowing(me.id, n.userId));
		});
		b.route("note/favs", r -> {
			User me = b.me(r);
			return me == null ? Backend.notLoggedIn() : notes(b, r, n -> s.favs.contains("note:" + me.id + ":" + n.id));
		});
		b.route("note/get_own", r -> {
			User me = b.me(r);
			return me == null ? Backend.notLoggedIn() : notes(b, r, n -> n.userId == me.id);
		});
		b.route("note/get_by_user", r -> {
			User me = b.me(r);
			int id = r.i("user_id", me == null ? 0 : me.id);
			return notes(b, r, n -> n.userId == id);
		});
		b.route("note/get", r -> {
			Note n = s.notes.get(r.i("note_id", 0));
			return n == null ? Backend.error("动态不存在") : s.note(n, b.me(r));
		});
		b.route("note/create", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			Note n = new Note();
			n.userId = me.id;
			n.text = r.p("note_text") == null ? "" : r.p("note_text");
			if (s.travels.containsKey(r.i("item_id", 0)))
				n.itemId = r.i("item_id", 0);
			// The one attachment field becomes note_attach_id: link 1, location 2, image 3, voice 4.
			String link = r.p("note_otherlink"), point = r.p("baidu_point");
			if (link != null && !link.isEmpty()) {
				n.link = link;
			} else if (point != null && point.contains(",")) {
				n.lon = Double.valueOf(point.split(",")[0].trim());
				n.lat = Double.valueOf(point.split(",")[1].trim());
			} else if (r.p("note_image_id") != null) {
				n.imageId = r.i("note_image_id", 0);
				if (!s.images.containsKey(n.imageId))
					return Backend.error("图片不存在");
			} else if (r.p("note_voice_id") != null) {
				n.voiceId = r.i("note_voice_id", 0);
				if (!s.voices.containsKey(n.voiceId))
					return Backend.error("语音不存在");
			}
			if (n.text.trim().isEmpty() && n.attachId() == 0)
				return Backend.error("内容不能为空");
			n.clientId = Math.max(1, Math.min(3, r.i("client_id", 2)));
			n.clientVersion = r.p("client_version") != null ? r.p("client_version") : String.valueOf(r.p("_version"));
			n.addtime = Store.now();
			n.id = Store.next(s.notes);
			s.notes.put(n.id, n);
			return Backend.ok("发布成功", "note_id", n.id);
		});
		b.route("image/upload", r -> upload(b, r, true));
		b.route("voice/upload", r -> upload(b, r, false));
		b.route("comment/get", r -> {
			User me = b.me(r);
			int model = r.i("comment_model_id", 0), item = r.i("item_id", 0), prev = r.i("prev_id", 0), cols = r.i("cols", 10);
			boolean second = "1".equals(r.p("second"));
			List<Comment> roots = Backend.where(s.comments.descendingMap().values(), c -> c.model == model && c.itemId == item);
			JSONArray data = new JSONArray();
			for (Comment c : roots)
				if ((prev <= 0 || c.id < prev) && data.length() < cols)
					data.put(s.comment(c, me, second));
			return Store.json("count", roots.size(), "data", data);
		});
		b.route("comment/create", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			Comment c = new Comment();
			c.model = r.i("comment_model_id", 0);
			c.itemId = r.i("item_id", 0);
			Integer owner = c.model == 1 && s.notes.containsKey(c.itemId) ? (Integer) s.notes.get(c.itemId).userId
					: c.model == 2 && s.reviews.containsKey(c.itemId) ? (Integer) s.reviews.get(c.itemId).userId
					: c.model == 3 && s.comments.containsKey(c.itemId) ? (Integer) s.comments.get(c.itemId).userId : null;
			if (owner == null)
				return Backend.error("评论对象不存在");
			c.text = r.p("comment_text") == null ? "" : r.p("comment_text").trim();
			if (c.text.isEmpty())
				return Backend.error("请输入评论内容");
			c.userId = me.id;
			c.clientId = Math.max(1, Math.min(3, r.i("client_id", 2)));
			c.addtime = Store.now();
			c.id = Store.next(s.comments);
			s.comments.put(c.id, c);
			if (owner != me.id)
				s.unread(owner)[0]++;
			return Backend.ok("评论成功", "return", s.comment(c, me, false));
		});
		b.route("fav/note", r -> fav(b, r, "note", s.notes.containsKey(r.i("note_id", 0)), r.i("note_id", 0), "您已收藏过该动态"));
		b.route("fav/review", r -> fav(b, r, "review", s.reviews.containsKey(r.i("review_id", 0)), r.i("review_id", 0), "您已收藏过该游记，请勿重复收藏"));
		b.route("travel/participants", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			return Backend.page(Backend.where(s.travels.values(), t -> t.participants.contains(me.id)), t -> t.id, s::travel, r, 100);
		});
		b.route("review/review_list", r -> {
			boolean activity = "1".equals(r.p("type"));
			int user = r.i("user_id", 0);
			return reviews(b, r, v -> (v.travelId > 0) == activity && (user <= 0 || v.userId == user));
		});
		b.route("review/favs", r -> {
			User me = b.me(r);
			return me == null ? Backend.notLoggedIn() : reviews(b, r, v -> s.favs.contains("review:" + me.id + ":" + v.id));
		});
		b.route("review/get_user_reviews", r -> {
			User me = b.me(r);
			int user = r.i("user_id", me == null ? 0 : me.id);
			return reviews(b, r, v -> v.userId == user);
		});
		b.route("review/get", r -> {
			Review v = s.reviews.get(r.i("review_id", 0));
			JSONObject page = v == null ? null : s.reviewPage(v, r.i("chapter_id", v.chapterNames.firstKey()), r.i("page_num", 1));
			return page != null ? page : Backend.error(v == null ? "游记不存在" : "没有这一页");
		});
		b.route("review/review_down", r -> {
			Review v = s.reviews.get(r.i("review_id", 0));
			if (v == null)
				return Backend.error("游记不存在");
			JSONObject chapters = new JSONObject();
			for (int chapter : v.chapterNames.keySet()) {
				JSONObject pages = new JSONObject();
				for (int p = 1; p <= v.pages.get(chapter).size(); p++)
					pages.put(p + "", s.reviewPage(v, chapter, p));
				chapters.put(chapter + "", pages);
			}
			return Store.json("chapter", chapters);
		});
	}

	private static Object notes(Backend b, Http.Req r, Predicate<Note> which) {
		User me = b.me(r);
		return Backend.page(Backend.where(b.store.notes.values(), which), n -> n.id, n -> b.store.note(n, me), r, 10);
	}

	private static Object reviews(Backend b, Http.Req r, Predicate<Review> which) {
		User me = b.me(r);
		return Backend.page(Backend.where(b.store.reviews.values(), which), v -> v.id, v -> b.store.review(v, me), r, 10);
	}

	private static Object fav(Backend b, Http.Req r, String kind, boolean exists, int id, String again) {
		User me = b.me(r);
		if (me == null)
			return Backend.notLoggedIn();
		if (!exists)
			return Backend.error(kind.equals("note") ? "动态不存在" : "游记不存在");
		if (!b.store.favs.add(kind + ":" + me.id + ":" + id))
			return Backend.error(again);
		return Backend.ok("收藏成功");
	}

	/**
	 * Stores the uploaded file (the part named by upload_field, else fileToUpload) as an image or a voice. An
	 * older client gets the update notice instead, as at login/check_login.
	 */
	private static Object upload(Backend b, Http.Req r, boolean image) {
		JSONObject update = AccountApi.updateNotice(b.store, r);
		if (update != null)
			return update;
		if (b.me(r) == null)
			return Backend.notLoggedIn();
		String field = r.p("upload_field") != null ? r.p("upload_field") : "fileToUpload";
		byte[] file = r.files.containsKey(field) ? r.files.get(field) : r.files.isEmpty() ? null : r.files.values().iterator().next();
		if (file == null || file.length == 0)
			return Backend.error("没有上传文件");
		java.util.TreeMap<Integer, byte[]> into = image ? b.store.images : b.store.voices;
		int id = Store.next(into);
		into.put(id, file);
		if (!image)
			return Store.json("voice_id", id, "voice_path", "/voice/" + id + ".mp3");
		String size = r.p("size_type") != null ? r.p("size_type") : "c170x170";
		return Store.json("image_id", id, "image_path", "/image/" + id + "?size_type=" + size);
	}
}
