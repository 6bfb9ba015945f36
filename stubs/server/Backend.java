// Backend stand-in for the travel app's server (and the Weibo/Tencent web APIs it calls): starts it on
// http :80 and https :443 at the address travelapp.example resolves to, routes every path to its handler
// and serves the uploaded and seeded pictures and voices.
package com.brilazo.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
	interface Api {
		Object call(Http.Req r) throws Exception;
	}

	private static final String HOST = "travelapp.example", STOP = "/_backend/stop";
	private static Backend running;

	public final Store store;
	final Map<String, Api> routes = new HashMap<>();
	private HttpServer[] servers;

	private Backend(Store store) {
		this.store = store;
		AccountApi.register(this);
		FeedApi.register(this);
		MessageApi.register(this);
		OutsideApi.register(this);
	}

	/**
	 * Starts the stand-in once and returns it; later calls return the running one. The seed is read
	 * from stubs/server under the working directory. A copy of this class in another class loader
	 * of this JVM (another Robolectric sandbox) that holds the ports is asked to stop, and this one
	 * serves from then on with its own store.
	 */
	public static synchronized Backend start() {
		try {
			if (running == null)
				running = new Backend(new Store(new File("stubs/server")));
			if (running.servers == null) {
				try {
					running.bind();
				} catch (BindException e) {
					HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + STOP + "?pid=" + ProcessHandle.current().pid()).openConnection();
					c.getResponseCode();
					Thread.sleep(500);
					running.bind();
				}
			}
			return running;
		} catch (Exception e) {
			throw new IllegalStateException("the backend stand-in did not start", e);
		}
	}

	/** The store of the running stand-in. */
	public static Store store() {
		return start().store;
	}

	private void bind() throws Exception {
		InetAddress address;
		try {
			address = InetAddress.getByName(HOST);
		} catch (Exception e) {
			address = InetAddress.getLoopbackAddress();
		}
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(new File(store.dir, "keystore.jks"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
		HttpsServer https;
		try {
			https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		} catch (BindException e) {
			http.stop(0);
			throw e;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer[] both = {http, https};
		for (HttpServer s : both) {
			s.createContext("/", this::handle);
			s.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread t = new Thread(task, "backend-stand-in");
				t.setDaemon(true);
				return t;
			}));
		}
		// Started from a daemon thread, so the dispatcher threads (which inherit it) never keep the JVM alive.
		Thread starter = new Thread(() -> {
			http.start();
			https.start();
		});
		starter.setDaemon(true);
		starter.start();
		starter.join();
		servers = both;
	}

	private void handle(HttpExchange ex) {
		Http.Req r = null;
		Object out;
		try {
			r = Http.read(ex);
			if (r.path.equals(STOP) && r.i("pid", 0) == ProcessHandle.current().pid()) {
				HttpServer[] mine = servers;
				servers = null;
				new Thread(() -> {
					for (HttpServer s : mine)
						s.stop(0);
				}).start();
				out = ok("stopped");
			} else {
				synchronized (store) {
					store.requests.add(r);
					out = dispatch(r);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = new Http.Raw(500, "application/json; charset=utf-8", error("服务器错误").toString().getBytes(StandardCharsets.UTF_8));
		}
		try {
			Http.reply(ex, r, out);
		} catch (Exception e) {
			ex.close();
		}
	}

	private Object dispatch(Http.Req r) throws Exception {
		String path = r.path;
		Api api = routes.get(path.startsWith("/api2/") ? path.substring(6).replaceAll("/$", "") : path);
		if (api != null)
			return api.call(r);
		if (path.startsWith("/api2/"))
			return new Http.Raw(404, "application/json; charset=utf-8", error("接口不存在").toString().getBytes(StandardCharsets.UTF_8));
		Matcher m = Pattern.compile("^/(image|voice)/(\\d+)").matcher(path);
		if (m.find()) {
			byte[] b = (m.group(1).equals("image") ? store.images : store.voices).get(Integer.parseInt(m.group(2)));
			return b == null ? notFound() : new Http.Raw(200, m.group(1).equals("voice") ? "audio/mpeg" : pictureType(b), b);
		}
		if (path.contains(".."))
			return notFound();
		// Seeded pictures; the sized and "max_" names the review HTML uses fall back to the plain file.
		File www = new File(store.dir, "www");
		File f = new File(www, path);
		if (!f.isFile())
			f = new File(www, path.replaceAll("_(c\\d+x\\d+|r\\d+)(?=\\.)", "").replace("/max_", "/"));
		if (!f.isFile())
			return notFound();
		byte[] b = Files.readAllBytes(f.toPath());
		return new Http.Raw(200, pictureType(b), b);
	}

	private static String pictureType(byte[] b) {
		return b.length > 1 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png" : "image/jpeg";
	}

	private static Http.Raw notFound() {
		return new Http.Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	// ---- reply helpers shared by the handlers ----

	void route(String path, Api api) {
		routes.put(path, api);
	}

	static JSONObject ok(String text, Object... more) {
		JSONObject o = Store.json("success", "1", "text", text);
		JSONObject extra = Store.json(more);
		try {
			for (java.util.Iterator<String> it = extra.keys(); it.hasNext();) {
				String k = it.next();
				o.put(k, extra.get(k));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	static JSONObject error(String text) {
		return Store.json("error", text, "error_text", text);
	}

	static JSONObject notLoggedIn() {
		return error("未登录");
	}

	/** The user whose session cookie the request carries, or null. */
	Store.User me(Http.Req r) {
		Integer id = store.sessions.get(r.cookies.get(Http.SESSION_COOKIE));
		return id == null ? null : store.users.get(id);
	}

	/**
	 * A list reply keyed by item id, newest first: the rows with an id below prev_id (all when it is
	 * absent or 0), at most cols (or limit) of them. An empty page is {"count":"0","data":[]}.
	 */
	static <T> JSONObject page(Collection<T> items, ToIntFunction<T> id, Function<T, JSONObject> view, Http.Req r, int size) {
		TreeMap<Integer, T> sorted = new TreeMap<>();
		for (T t : items)
			sorted.put(id.applyAsInt(t), t);
		int prev = r.i("prev_id", 0), n = r.i("cols", r.i("limit", size));
		JSONObject data = new JSONObject();
		try {
			for (Map.Entry<Integer, T> e : sorted.descendingMap().entrySet())
				if ((prev <= 0 || e.getKey() < prev) && data.length() < n)
					data.put(e.getKey() + "", view.apply(e.getValue()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return data.length() == 0 ? Store.json("count", "0", "data", new JSONArray()) : Store.json("count", sorted.size(), "data", data);
	}

	static <T> List<T> where(Collection<T> items, java.util.function.Predicate<T> p) {
		List<T> l = new ArrayList<>();
		for (T t : items)
			if (p.test(t))
				l.add(t);
		return l;
	}
}
