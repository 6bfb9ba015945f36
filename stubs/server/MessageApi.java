// Backend stand-in for the travel app's server: messages and notices (notice/get and the notice action URLs,
// message/*) and merchant discounts (sign/scan, sign/confirm, sign/busy).
package com.brilazo.stub.server;

import com.brilazo.stub.server.Store.Comment;
import com.brilazo.stub.server.Store.Message;
import com.brilazo.stub.server.Store.Notice;
import com.brilazo.stub.server.Store.Sign;
import com.brilazo.stub.server.Store.SignCode;
import com.brilazo.stub.server.Store.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MessageApi {
	static void register(Backend b) {
		Store s = b.store;
		b.route("notice/get", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			if (r.p("prev_id") == null)
				s.unread(me.id)[1] = 0;
			return Backend.page(Backend.where(s.notices.values(), n -> n.userId == me.id), n -> n.id, n -> notice(s, n), r, 10);
		});
		// The absolute URLs of a notice's buttons land here (BaseAPI.HTTPGet with the session cookie).
		b.route("notice/act", r -> {
			User me = b.me(r);
			Notice n = s.notices.get(r.i("notice_id", 0));
			if (me == null)
				return Backend.notLoggedIn();
			if (n == null || n.userId != me.id)
				return Backend.error("通知不存在");
			if (n.done)
				return Backend.error("该通知已处理");
			n.done = true;
			if (!"agree".equals(r.p("act")))
				return Backend.ok("已忽略");
			s.travels.get(n.travelId).participants.add(n.model == 1 ? n.who : me.id);
			return Backend.ok(n.model == 1 ? "已批准" : "已加入活动");
		});
		// One row per conversation (its newest message), paged by row offset: prev_id is the number of rows already shown.
		b.route("message/message_list", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			int offset = r.i("prev_id", 0), cols = r.i("cols", 10);
			if (offset == 0)
				s.unread(me.id)[2] = 0;
			Map<Integer, Message> latest = new LinkedHashMap<>();
			for (Message m : s.messages.descendingMap().values())
				if (m.from == me.id || m.to == me.id)
					latest.putIfAbsent(m.from == me.id ? m.to : m.from, m);
			List<Integer> partners = new ArrayList<>(latest.keySet());
			JSONArray data = new JSONArray();
			for (int i = offset; i < Math.min(partners.size(), offset + cols); i++) {
				JSONObject row = message(s, latest.get(partners.get(i)), me);
				row.put("user_id", me.id + "");
				row.put("dialog_user_id", partners.get(i) + "");
				data.put(row);
			}
			return Store.json("count", data.length() == 0 ? 0 : partners.size(), "data", data);
		});
		b.route("message/message_dialog", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			int other = r.i("dialog_id", 0);
			return Backend.page(Backend.where(s.messages.values(), m -> (m.from == me.id && m.to == other) || (m.from == other && m.to == me.id)),
					m -> m.id, m -> message(s, m, me), r, 10);
		});
		b.route("message/comment_on_my", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			if (r.p("prev_id") == null)
				s.unread(me.id)[0] = 0;
			List<Comment> mine = Backend.where(s.comments.values(), c -> c.userId != me.id
					&& ((c.model == 1 && s.notes.get(c.itemId).userId == me.id) || (c.model == 2 && s.reviews.get(c.itemId).userId == me.id)));
			return Backend.page(mine, c -> c.id, c -> c.model == 1
					? Store.json("comment_id", c.id, "user", s.user(s.users.get(c.userId), me), "addtime", c.addtime, "comment_text", c.text,
							"note", Store.json("note_id", c.itemId, "note_text", s.notes.get(c.itemId).text))
					: Store.json("comment_id", c.id, "user", s.user(s.users.get(c.userId), me), "addtime", c.addtime, "comment_text", c.text,
							"review", Store.json("review_id", c.itemId, "review_title", s.reviews.get(c.itemId).title)), r, 10);
		});
		b.route("message/send", r -> {
			User me = b.me(r), to = s.byName(String.valueOf(r.p("to_user_name")).trim());
			if (me == null)
				return Backend.notLoggedIn();
			if (to == null || to == me)
				return Backend.error(to == null ? "用户不存在" : "不能给自己发私信");
			String text = r.p("message_text") == null ? "" : r.p("message_text").trim();
			if (text.isEmpty())
				return Backend.error("请输入私信内容");
			Message m = new Message();
			m.id = Store.next(s.messages);
			m.from = me.id;
			m.to = to.id;
			m.text = text;
			m.addtime = Store.now();
			s.messages.put(m.id, m);
			s.unread(to.id)[2]++;
			return Backend.ok("发送成功");
		});
		b.route("sign/scan", r -> {
			String code = String.valueOf(r.p("code")).trim();
			SignCode c = s.signCodes.get(code);
			if (c == null) // a scanned URL ending in the code
				c = s.signCodes.get(code.replaceAll(".*[/=]", ""));
			if (c == null)
				return Backend.error("无效的二维码");
			return Store.json("success", Store.json("busy_user_name", c.merchant, "busy_user_id", c.busyUserId, "sign_busy_id", c.signBusyId,
					"discount_text", c.discountText, "remarks", c.remarks), "text", "扫描成功");
		});
		// A discount can be used once per day per user.
		b.route("sign/confirm", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			SignCode c = null;
			for (SignCode x : s.signCodes.values())
				if (x.signBusyId == r.i("sign_busy_id", 0))
					c = x;
			if (c == null)
				return Backend.error("优惠不存在");
			for (Sign x : s.signs.values())
				if (x.userId == me.id && x.code == c && x.day.equals(LocalDate.now()))
					return Backend.error("今天已经使用过该优惠");
			Sign sign = new Sign();
			sign.id = Store.next(s.signs);
			sign.userId = me.id;
			sign.code = c;
			sign.time = Store.now();
			sign.day = LocalDate.now();
			s.signs.put(sign.id, sign);
			return Backend.ok("使用成功");
		});
		b.route("sign/busy", r -> {
			User me = b.me(r);
			int id = r.i("user_id", me == null ? 0 : me.id);
			return Backend.page(Backend.where(s.signs.values(), x -> x.userId == id), x -> x.id,
					x -> Store.json("sign_id", x.id, "busy_user", Store.json("busy_user_id", x.code.busyUserId, "busy_user_name", x.code.merchant,
							"avatar_id", x.code.avatarId), "confirm_time", x.time, "discount_text", x.code.discountText, "remarks", x.code.remarks), r, 10);
		});
	}

	private static JSONObject notice(Store s, Notice n) {
		User who = s.users.get(n.who);
		String act = Store.SITE + "/api2/notice/act?notice_id=" + n.id + "&act=";
		JSONObject button = new JSONObject();
		try {
			button.put(n.model == 1 ? "批准" : "加入", act + "agree");
			button.put("忽略", act + "ignore");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return Store.json("notice_id", n.id, "notice_model_id", n.model, "addtime", n.addtime, "status", n.done ? 1 : 0,
				"who", Store.json("user_id", who.id, "user_name", who.name, "user_sex_id", who.sex, "avatar_id", who.avatarId,
						"avatar_s", "/image/" + who.avatarId + "?size_type=c50x50"),
				"which", Store.json("travel_id", n.travelId, "title", s.travels.get(n.travelId).title), "button", button);
	}

	/** A message as the viewer sees it: status 1 sent by the viewer, 2 received. */
	private static JSONObject message(Store s, Message m, User me) {
		User other = s.users.get(m.from == me.id ? m.to : m.from);
		return Store.json("message_id", m.id, "status", m.from == me.id ? 1 : 2, "message_text", m.text, "addtime", m.addtime,
				"dialog_user", s.user(other, me), "user", s.user(me, me));
	}
}
