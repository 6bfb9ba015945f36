// Backend stand-in for the travel app's server: accounts and people (login/*, join/*, client/version_ignore,
// push/device_token, user/*, my/edit, open/*, area/provinces).
package com.brilazo.stub.server;

import com.brilazo.stub.server.Store.User;

import org.json.JSONObject;

import java.util.List;
import java.util.Random;
import java.util.UUID;

final class AccountApi {
	private static final Random RANDOM = new Random();

	static void register(Backend b) {
		Store s = b.store;
		b.route("login/check_login", r -> {
			JSONObject update = updateNotice(s, r);
			if (update != null)
				return update;
			User me = b.me(r);
			return me == null ? Backend.notLoggedIn() : Store.json("sys_messages", s.sysMessages(me));
		});
		b.route("login/create_session", r -> {
			User u = s.byName(r.p("user_name"));
			if (u == null || !u.md5.equalsIgnoreCase(String.valueOf(r.p("password"))))
				return Store.json("error", "登录失败", "error_text", "用户名或密码错误");
			r.setCookie = UUID.randomUUID().toString().replace("-", "");
			s.sessions.put(r.setCookie, u.id);
			if (r.p("device_token") != null)
				s.deviceTokens.put(u.id, r.p("device_token"));
			return Store.json("user_id", u.id, "user_name", u.name, "sys_messages", s.sysMessages(u));
		});
		b.route("login/destroy_session", r -> {
			if (b.me(r) == null)
				return Backend.notLoggedIn();
			s.sessions.remove(r.cookies.get(Http.SESSION_COOKIE));
			return Backend.ok("退出成功");
		});
		b.route("join/check_user", r -> {
			String name = r.p("user_name");
			if (name == null || name.trim().isEmpty())
				return Backend.error("请输入用户名");
			return s.byName(name.trim()) != null ? Backend.error("用户名已存在") : Backend.ok("用户名可用");
		});
		b.route("join/send_code", r -> {
			String tel = String.valueOf(r.p("tel")).trim();
			if (!tel.matches("1\\d{10}"))
				return Backend.error("手机号码格式不正确");
			if (byTel(s, tel) != null)
				return Backend.error("该手机号已注册");
			s.smsCodes.put(tel, String.format("%06d", RANDOM.nextInt(1000000)));
			return Backend.ok("验证码已发送");
		});
		b.route("join/check_code", r -> {
			String tel = String.valueOf(r.p("tel")).trim(), code = s.smsCodes.get(tel);
			if (code == null || !code.equals(String.valueOf(r.p("code")).trim()))
				return Backend.error("验证码错误");
			s.verifiedTels.add(tel);
			return Backend.ok("验证成功");
		});
		b.route("join/regist", r -> {
			String name = String.valueOf(r.p("user_name")).trim(), tel = String.valueOf(r.p("tel")).trim(), password = r.p("password");
			if (name.isEmpty() || s.byName(name) != null)
				return Backend.error(name.isEmpty() ? "请输入用户名" : "用户名已存在");
			if (!s.verifiedTels.contains(tel))
				return Backend.error("手机号未验证");
			if (password == null || password.isEmpty())
				return Backend.error("请输入密码");
			User u = new User();
			u.id = Store.next(s.users);
			u.name = name;
			u.md5 = password.toLowerCase();
			u.sex = "2".equals(r.p("sex")) ? 2 : 1;
			u.tel = tel;
			u.cover = 1;
			u.addtime = Store.now();
			s.users.put(u.id, u);
			s.verifiedTels.remove(tel);
			s.smsCodes.remove(tel);
			return Backend.ok("注册成功", "user_id", u.id);
		});
		b.route("client/version_ignore", r -> {
			s.ignoredVersions.add(String.valueOf(r.p("version")));
			return Backend.ok("已忽略该版本");
		});
		b.route("push/device_token", r -> {
			User me = b.me(r);
			s.deviceTokens.put(me == null ? 0 : me.id, r.p("device_token"));
			return Backend.ok("");
		});
		b.route("user/get", r -> {
			User me = b.me(r), u = s.users.get(r.i("user_id", me == null ? 0 : me.id));
			return u == null ? Backend.error("用户不存在") : s.user(u, me);
		});
		b.route("my/edit", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			if (r.p("page_title") != null)
				me.pageTitle = r.p("page_title");
			if (r.p("user_sign") != null)
				me.sign = r.p("user_sign");
			me.avatarId = r.i("avatar_id", me.avatarId);
			me.provinceId = r.i("province_id", me.provinceId);
			me.cityId = r.i("city_id", me.cityId);
			return Backend.ok("修改成功");
		});
		b.route("user/change_cover", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			int cover = Integer.parseInt("0" + String.valueOf(r.p("cover")).replaceAll("\\D", ""));
			if (cover < 1 || cover > 12)
				return Backend.error("封面不存在");
			me.cover = cover;
			return Backend.ok("封面已更换");
		});
		b.route("user/get_fans", r -> fansOrFollows(b, r, true));
		b.route("user/get_follows", r -> fansOrFollows(b, r, false));
		b.route("user/follow", r -> {
			User me = b.me(r), u = s.users.get(r.i("user_id", 0));
			if (me == null)
				return Backend.notLoggedIn();
			if (u == null || u == me)
				return Backend.error(u == null ? "用户不存在" : "不能关注自己");
			if (s.isFollowing(me.id, u.id))
				return Backend.error("您已关注过该用户");
			s.follows.put(Store.next(s.follows), new int[] {me.id, u.id});
			return Backend.ok("关注成功");
		});
		b.route("user/un_follow", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			int id = r.i("user_id", 0);
			if (!s.follows.values().removeIf(f -> f[0] == me.id && f[1] == id))
				return Backend.error("您还没有关注该用户");
			return Backend.ok("取消关注成功");
		});
		b.route("user/search", r -> {
			User me = b.me(r);
			String keyword = String.valueOf(r.p("keyword")).trim().toLowerCase();
			List<User> found = Backend.where(s.users.values(), u -> u != me && !keyword.isEmpty() && u.name.toLowerCase().contains(keyword));
			return Backend.page(found, u -> u.id, u -> s.user(u, me), r, 100);
		});
		b.route("user/tel_freind", r -> {
			User me = b.me(r);
			JSONObject data = new JSONObject();
			for (String tel : String.valueOf(r.p("tels")).split(",")) {
				User u = byTel(s, tel);
				if (u != null && u != me)
					data.put(tel, Store.json("user", s.user(u, me)));
			}
			return Store.json("count", data.length(), "data", data);
		});
		b.route("open/set_token", r -> {
			User me = b.me(r);
			if (me == null)
				return Backend.notLoggedIn();
			s.openTokens.put(me.id + ":" + r.p("open_type_id"), Store.json("open_type_id", r.p("open_type_id"), "open_token", r.p("open_token"),
					"open_user_id", r.p("open_user_id"), "open_expires_in", r.p("open_expires_in"), "open_create_at", r.p("open_create_at")));
			return Backend.ok("绑定成功");
		});
		b.route("open/get_token", r -> {
			User me = b.me(r);
			JSONObject t = s.openTokens.get(r.i("user_id", me == null ? 0 : me.id) + ":" + r.p("open_type_id"));
			return t == null ? Backend.error("未绑定") : t;
		});
		b.route("area/provinces", r -> s.provinces);
	}

	/** The update notice for a client older than the latest version, unless it ignored that optional update. */
	static JSONObject updateNotice(Store s, Http.Req r) {
		String version = r.p("_version");
		if (version == null || compare(version, s.latestVersion) >= 0 || (!s.forceUpdate && s.ignoredVersions.contains(s.latestVersion)))
			return null;
		return Store.json("error", s.forceUpdate ? "必须升级" : "可选升级", "error_code", s.forceUpdate ? 402 : 401,
				"error_text", "有新版本，请升级", "content", Store.json("version", s.latestVersion));
	}

	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0, i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/** The user with this phone number; the app may send it with spaces, dashes or +86. */
	private static User byTel(Store s, String tel) {
		String digits = tel.replaceAll("\\D", "");
		if (digits.length() > 11)
			digits = digits.substring(digits.length() - 11);
		for (User u : s.users.values())
			if (!digits.isEmpty() && digits.equals(u.tel))
				return u;
		return null;
	}

	/** Fans rows {user_fans_id, fans:{user}} or follow rows {user_fans_id, user:{user}}, keyed by the follow's id. */
	private static Object fansOrFollows(Backend b, Http.Req r, boolean fans) {
		Store s = b.store;
		User me = b.me(r);
		int id = r.i("user_id", me == null ? 0 : me.id);
		List<Integer> rows = Backend.where(s.follows.keySet(), k -> s.follows.get(k)[fans ? 1 : 0] == id);
		return Backend.page(rows, k -> k, k -> Store.json("user_fans_id", k, fans ? "fans" : "user", s.user(s.users.get(s.follows.get(k)[fans ? 0 : 1]), me)), r, 10);
	}
}
