// Backend stand-in for the outside web APIs the travel app calls: Sina Weibo (oauth2/access_token,
// 2/users/show.json, 2/short_url/shorten.json) and Tencent Weibo (cgi-bin/oauth2/access_token, api/user/info).
package com.brilazo.stub.server;

import com.brilazo.stub.server.Store.Token;

import org.json.JSONArray;

import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OutsideApi {
	static void register(Backend b) {
		Store s = b.store;
		b.route("/oauth2/access_token", r -> {
			Token t = issue(s, s.weiboAccounts, r.p("uid"), "2.00");
			return Store.json("access_token", t.token, "uid", t.uid, "expires_in", 157679999, "remind_in", 157679999, "screen_name", t.name);
		});
		b.route("/2/users/show.json", r -> {
			Token t = valid(s, s.weiboAccounts, r.p("access_token"));
			if (t == null)
				return Store.json("error", "invalid_access_token", "error_code", 21332, "request", "/2/users/show.json");
			return Store.json("id", t.uid, "idstr", t.uid, "screen_name", t.name, "name", t.name,
					"avatar_large", Store.SITE + "/img/user_img/mobi_small/1.png");
		});
		b.route("/2/short_url/shorten.json", r -> {
			// url_long runs up to the next parameter the app adds (decoded where it was sent encoded).
			int at = r.rawQuery.indexOf("url_long=");
			if (at < 0)
				return Store.json("error", "miss required parameter (url_long)", "error_code", 10016);
			String longUrl = r.rawQuery.substring(at + 9);
			Matcher m = Pattern.compile("&(source|_client_id|_version|client_id|access_token)=").matcher(longUrl);
			if (m.find())
				longUrl = longUrl.substring(0, m.start());
			if (longUrl.contains("%"))
				longUrl = Http.decode(longUrl);
			String code = s.shortUrls.computeIfAbsent(longUrl, k -> Integer.toString(36 * 36 * 36 + s.shortUrls.size(), 36));
			return Store.json("urls", new JSONArray().put(Store.json("url_short", "http://t.cn/" + code, "url_long", longUrl, "type", 0, "result", "true")));
		});
		b.route("/cgi-bin/oauth2/access_token", r -> {
			Token t = issue(s, s.tencentAccounts, r.p("openid"), "");
			return Store.json("access_token", t.token, "openid", t.uid, "expires_in", 1209600, "refresh_token", UUID.randomUUID().toString().replace("-", ""),
					"nick", t.name, "name", t.name);
		});
		b.route("/api/user/info", r -> {
			Token t = valid(s, s.tencentAccounts, r.p("access_token"));
			if (t == null)
				return Store.json("errcode", 36, "ret", 3, "msg", "access_token is invalid", "data", null);
			return Store.json("errcode", 0, "ret", 0, "msg", "ok", "data", Store.json("nick", t.name, "name", t.name, "openid", t.uid, "head", ""));
		});
	}

	/** A new token for the account with this id, or for the provider's first seeded account. */
	private static Token issue(Store s, Map<String, String> accounts, String id, String prefix) {
		Token t = new Token();
		// Unlike Weibo's real OAuth2 access_token exchange, which takes an authorization code and
		// app credentials and itself reports the uid, this stub checks no code: the token goes to
		// the seeded account whose id the caller passes (uid or openid), or else to the first
		// seeded account.
		t.uid = id != null && accounts.containsKey(id) ? id : accounts.keySet().iterator().next();
		t.name = accounts.get(t.uid);
		t.token = prefix + UUID.randomUUID().toString().replace("-", "");
		s.tokens.put(t.token, t);
		return t;
	}

	private static Token valid(Store s, Map<String, String> accounts, String token) {
		Token t = token == null ? null : s.tokens.get(token);
		return t == null || t.revoked || !accounts.containsKey(t.uid) ? null : t;
	}
}
