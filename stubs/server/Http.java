// Backend stand-in for the travel app's server: HTTP plumbing (query strings, form-urlencoded and
// multipart bodies, cookies, replies) shared by the handlers on http :80 and https :443.
package com.brilazo.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {
	static final String SESSION_COOKIE = "brilazo_sid";

	/** One request as the handlers see it: query and body fields merged (body wins). */
	static final class Req {
		String method, path, rawQuery;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		final Map<String, String> cookies = new HashMap<>();
		/** Set by a handler to open a session on the reply. */
		String setCookie;
		/** Whether it came over https. */
		boolean secure;

		String p(String key) {
			return params.get(key);
		}

		int i(String key, int def) {
			try {
				return Integer.parseInt(params.get(key).trim());
			} catch (Exception e) {
				return def;
			}
		}
	}

	/** A non-JSON reply: pictures, voice, or a status other than 200. */
	static final class Raw {
		final int status;
		final String type;
		final byte[] body;

		Raw(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.secure = ex instanceof HttpsExchange;
		// The raw request target: the app sends values unencoded and paths with "//".
		String target = ex.getRequestURI().toString();
		int q = target.indexOf('?');
		r.path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
		r.rawQuery = q < 0 ? "" : target.substring(q + 1);
		pairs(r.rawQuery, r.params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (m.find())
				multipart(body, m.group(1), r);
		} else if (body.length > 0) {
			pairs(new String(body, StandardCharsets.UTF_8), r.params);
		}
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String header : cookies)
				for (String c : header.split(";")) {
					int eq = c.indexOf('=');
					if (eq > 0)
						r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
				}
		return r;
	}

	static void pairs(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k).trim(), decode(v));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s; // sent unencoded with a stray '%'
		}
	}

	private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

	static void multipart(byte[] b, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-')
				break;
			start += 2;
			int next = indexOf(b, delim, start);
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(b, headEnd + 4, next - 2);
			Matcher name = NAME.matcher(head);
			if (name.find()) {
				if (FILENAME.matcher(head).find())
					r.files.put(name.group(1).trim(), content);
				else
					r.params.put(name.group(1).trim(), new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer: for (int i = from; i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static void reply(HttpExchange ex, Req r, Object out) throws IOException {
		Raw raw = out instanceof Raw ? (Raw) out
				: new Raw(200, "application/json; charset=utf-8", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", raw.type);
		if (r != null && r.setCookie != null)
			ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + r.setCookie + "; Path=/");
		ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(raw.body);
		}
	}
}
