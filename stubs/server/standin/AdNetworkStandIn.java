/*
 * Stand-in for the ad network's servers (config, ad requests, templates and assets, tracking, core
 * update). It is not part of the SDK: tests and the example start it on a loopback port and route
 * the SDK's fixed hosts to it with the JVM's http.proxyHost/http.proxyPort settings. It answers
 * from the request it gets and keeps a record of every hit.
 */
package standin;

import com.jallatix.base.security.CryptoUtil;
import com.jallatix.manager.config.DeviceInfoManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdNetworkStandIn {
	public static final String STATIC = "http://static.adnetwork.example";
	public static final String TRACK = "http://track.adnetwork.example/t";

	/** One request that reached the stand-in. */
	public static final class Hit {
		public final String method;
		public final String url;
		public final String body;

		Hit(String method, String url, String body) {
			this.method = method;
			this.url = url;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + url + (body.isEmpty() ? "" : " " + body);
		}
	}

	private final HttpServer server;
	private final List<Hit> hits = new ArrayList<Hit>();
	private final Map<String, Integer> refused = new HashMap<String, Integer>();
	private final Map<String, Integer> actions = new HashMap<String, Integer>();
	private final Set<String> malformed = new HashSet<String>();
	private final Set<String> gdtOnce = new HashSet<String>();
	private final List<JSONObject> adRequests = new ArrayList<JSONObject>();
	private JSONObject config = new JSONObject();
	private JSONObject update;
	private byte[] coreJar = new byte[0];
	private int appStatus = 200;
	private byte[] app;
	private long appDelay;
	private int counter;

	private AdNetworkStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in and routes every plain-http request of this JVM to it. */
	public static AdNetworkStandIn start() throws IOException {
		AdNetworkStandIn standIn = new AdNetworkStandIn();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.server.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
		return standIn;
	}

	public void stop() {
		server.stop(0);
	}

	/** Forgets the records and the settings. */
	public synchronized void reset() {
		hits.clear();
		adRequests.clear();
		refused.clear();
		actions.clear();
		malformed.clear();
		gdtOnce.clear();
		config = new JSONObject();
		update = null;
		coreJar = new byte[0];
		appStatus = 200;
		app = null;
		appDelay = 0;
	}

	/** How the APKs of download ads are served: status, content (null: a text that is no APK), delay. */
	public synchronized void setApp(int status, byte[] content, long delayMillis) {
		appStatus = status;
		app = content;
		appDelay = delayMillis;
	}

	/** Answers ad requests of this slot token with this HTTP status. */
	public synchronized void refuse(String slotToken, int status) {
		refused.put(slotToken, status);
	}

	/** Gives the ads of this slot token this action (gp.act). */
	public synchronized void setAction(String slotToken, int action) {
		actions.put(slotToken, action);
	}

	/** Leaves the ad data of this slot token without its "ad" part. */
	public synchronized void sendMalformed(String slotToken) {
		malformed.add(slotToken);
	}

	/** Makes the next answer for this slot token a GDT ad (dspExt type 2) with its own impression link. */
	public synchronized void sendGdtOnce(String slotToken) {
		gdtOnce.add(slotToken);
	}

	public synchronized void setConfig(JSONObject config) {
		this.config = config;
	}

	/** The "data" part of the core update answer, and the jar it points to. */
	public synchronized void setUpdate(JSONObject data, byte[] jar) {
		this.update = data;
		this.coreJar = jar;
	}

	public synchronized List<Hit> hits(String urlPart) {
		List<Hit> found = new ArrayList<Hit>();
		for (Hit hit : hits) {
			if (hit.url.contains(urlPart)) {
				found.add(hit);
			}
		}
		return found;
	}

	/** The decrypted bodies of the ad requests, in order. */
	public synchronized List<JSONObject> adRequests() {
		return new ArrayList<JSONObject>(adRequests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String url = uri.toString();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		synchronized (this) {
			hits.add(new Hit(exchange.getRequestMethod(), url, body));
		}
		String host = uri.getHost() == null ? "" : uri.getHost();
		String path = uri.getPath();
		try {
			if (host.startsWith("track.")) {
				reply(exchange, 200, "image/gif", new byte[] {'G', 'I', 'F'});
			} else if (path.endsWith("/sdk_j/default.js")) {
				answerAdRequest(exchange, body);
			} else if (path.endsWith("/cfg/cfg.js")) {
				reply(exchange, 200, "application/json", config().toString().getBytes(StandardCharsets.UTF_8));
			} else if (host.startsWith("entry.")) {
				answerUpdate(exchange, new JSONObject(body));
			} else if (path.startsWith("/tpl/")) {
				reply(exchange, 200, "text/html", ("<html><body><script>window.view={ready:function(d){},"
						+ "carousel:function(d){}};</script>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/app/")) {
				answerApp(exchange, path);
			} else if (path.startsWith("/img/")) {
				reply(exchange, 200, "application/octet-stream", (path + " bytes").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/core/")) {
				reply(exchange, 200, "application/java-archive", coreJar());
			} else if (path.startsWith("/lp/")) {
				reply(exchange, 200, "text/html", ("<html><body>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				reply(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized JSONObject config() {
		return config;
	}

	private synchronized byte[] coreJar() {
		return coreJar;
	}

	private void answerAdRequest(HttpExchange exchange, String body) throws Exception {
		JSONObject request = new JSONObject(CryptoUtil.decrypt(DeviceInfoManager.buildSecret(0),
				new JSONObject(body).getString("data")));
		String slot = request.getString("sltkn");
		int status;
		int action;
		boolean broken;
		int first;
		boolean gdt;
		synchronized (this) {
			gdt = gdtOnce.remove(slot);
			adRequests.add(request);
			status = refused.containsKey(slot) ? refused.get(slot) : 200;
			action = actions.containsKey(slot) ? actions.get(slot) : 1;
			broken = malformed.contains(slot);
			first = counter;
			counter += request.getInt("admc");
		}
		if (status != 200) {
			reply(exchange, status, "text/plain", new byte[0]);
			return;
		}
		JSONArray ads = new JSONArray();
		for (int i = 0; i < request.getInt("admc"); i++) {
			ads.put(ad(slot, first + i, action, request.optInt("w"), request.optInt("h"), broken));
		}
		if (gdt) {
			ads.getJSONObject(0).put("dspExt", new JSONObject().put("type", 2).put("data", new JSONObject()
					.put("acttype", 0).put("imp", TRACK + "?ev=gdtimp").put("cli", TRACK + "?ev=gdtcli")));
		}
		JSONObject answer = new JSONObject().put("template", STATIC + "/tpl/" + request.getString("fmt") + ".html")
				.put("data", ads);
		JSONObject envelope = new JSONObject().put("adv",
				CryptoUtil.encrypt(DeviceInfoManager.buildSecret(0), answer.toString()));
		reply(exchange, 200, "application/json", envelope.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject ad(String slot, int n, int action, int w, int h, boolean broken) throws Exception {
		String token = "tok-" + slot + "-" + n;
		JSONObject ext = new JSONObject().put("banner", STATIC + "/img/" + n + ".png").put("iso", 1).put("downbtn", 0)
				.put("pack", action == 2 ? "com.example.app" + n : action == 64 ? "com.example.app" : "")
				.put("smsnumbers", "10086").put("smscontent", "hello " + n)
				.put("native", new JSONObject().put("title", "Title " + n).put("desc", "Description " + n)
						.put("logo", STATIC + "/img/logo" + n + ".png").put("star", 4.5).put("person", 1000 + n)
						.put("ratingnum", 7).put("nativedata", new JSONObject().put("ratio", "16:9")));
		String landingPage = action == 2 ? STATIC + "/app/" + n + ".apk" : action == 3 ? "tel:10086" : STATIC + "/lp/" + n;
		JSONObject mon = new JSONObject()
				.put("imp", new JSONArray().put(TRACK + "?ev=imp&token={#token#}&sltkn={#sltkn#}&vcode={#vcode#}"))
				.put("cli", new JSONArray().put(TRACK + "?ev=cli&token={#token#}&sltkn={#sltkn#}"));
		JSONObject ad = new JSONObject().put("cid", 100 + n).put("adwidth", w > 0 ? w : 640).put("adheight", h > 0 ? h : 360)
				.put("lpg", landingPage).put("mon", mon).put("ext", ext);
		JSONObject data = new JSONObject().put("token", token).put("gp", new JSONObject().put("gid", 200 + n).put("act", action))
				.put("cam", new JSONObject().put("camid", 300 + n)).put("dsp_type", 1)
				.put("cache_items", new JSONArray().put("ad.ext.banner"))
				.put("AppScheme", "jallatixdemo://open").put("OpenType", "1").put("OpenUrl", "");
		if (!broken) {
			data.put("ad", ad);
		} else {
			data.put("ad", new JSONObject().put("mon", mon));
		}
		return data;
	}

	private void answerApp(HttpExchange exchange, String path) throws Exception {
		int status;
		byte[] content;
		long delay;
		synchronized (this) {
			status = appStatus;
			content = app != null ? app : (path + " is no APK").getBytes(StandardCharsets.UTF_8);
			delay = appDelay;
		}
		Thread.sleep(delay);
		reply(exchange, status, "application/vnd.android.package-archive", status == 200 ? content : new byte[0]);
	}

	private void answerUpdate(HttpExchange exchange, JSONObject request) throws Exception {
		JSONObject data;
		synchronized (this) {
			data = update;
		}
		if (data == null) {
			data = new JSONObject().put("uswitch", "0").put("corever", "0").put("md5", "").put("upurl", "");
		}
		JSONObject answer = new JSONObject().put("did", "7").put("v", data.optString("corever", request.optString("v")))
				.put("sid", "s-" + request.optString("pid")).put("data", data);
		reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
