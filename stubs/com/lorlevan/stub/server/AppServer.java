// Stand-in for the app's back-end servers, which can't be had here: the app server (Api/V1/Api.aspx?method=…
// and api/v2/…), the update server (GET /0.1/apps/android/<package>/update) and the weather/geography host
// (get_weather, get_area_geography, push_area_geography). One HTTP server on a loopback port serves them all
// from in-memory state (see Backend) seeded from seed.json; an NTP stand-in runs beside it.
// start() also sets the system properties that the app reads where it names these addresses.
package com.lorlevan.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlevan.bgtask.ServerParameter;
import com.lorlevan.utils.GlobalParameter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppServer {
	/** http://127.0.0.1:port/ : ServerParameter.API_BASE_INTERNAL and API_BASE_RELEASE (also turns on the app's debug mode: plain HTTP). */
	public static final String PROP_API_BASE = "lorlevan.api.base";
	/** http://127.0.0.1:port : ServerParameter.API_UPDATE_BASE and its variants. */
	public static final String PROP_UPDATE_BASE = "lorlevan.update.base";
	/** 127.0.0.1:port : ServerParameter.HOST_NAME and HOST_GETWEATHER_SENDLOCATION. */
	public static final String PROP_HOST = "lorlevan.host";
	/** http://127.0.0.1:port/ : ServerParameter.HOST_GETWEATHER_SENDLOCATION_HTTPS. */
	public static final String PROP_HOST_URL = "lorlevan.host.url";
	/** http://127.0.0.1:port/app/agr.html : ServerParameter.URL_USER_PROTOCOL. */
	public static final String PROP_PROTOCOL_URL = "lorlevan.protocol.url";
	/** http://127.0.0.1:port/get_weather : GetWeatherRequest. */
	public static final String PROP_WEATHER_URL = "lorlevan.weather.url";
	/** 127.0.0.1 and the NTP stand-in's UDP port: M2MTimeManager, M2MTimeUtils/GetNetTime. */
	public static final String PROP_NTP_HOST = "lorlevan.ntp.host";
	public static final String PROP_NTP_PORT = "lorlevan.ntp.port";

	private static HttpServer sHttp;
	private static NtpStandIn sNtp;
	private static Backend sBackend;

	private AppServer() {
	}

	/**
	 * Starts the server and the NTP stand-in once per class loader (later calls return the same
	 * port) and sets the properties above. Call it before the app's Application is created (a
	 * test's @BeforeClass): the app reads the properties when its classes load. ServerParameter's
	 * fields, API_BASE and GlobalParameter.IS_DEBUG_MODE are set here too, for classes loaded earlier.
	 */
	public static synchronized int start() {
		if (sHttp == null) {
			try {
				sHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				sBackend = new Backend("http://127.0.0.1:" + sHttp.getAddress().getPort());
				ExecutorService pool = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "app-server");
					t.setDaemon(true);
					return t;
				});
				sHttp.setExecutor(pool);
				sHttp.createContext("/", AppServer::handle);
				// The dispatcher thread takes its daemon flag from the thread that starts it.
				Thread starter = new Thread(() -> sHttp.start());
				starter.setDaemon(true);
				starter.start();
				starter.join();
				sNtp = NtpStandIn.start();
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException("app-server stand-in could not start", e);
			}
			setProperties();
			System.out.println("[app-server] listening on http://127.0.0.1:" + port()
					+ "/, NTP on udp 127.0.0.1:" + sNtp.port());
		}
		return port();
	}

	public static synchronized int port() {
		return sHttp == null ? -1 : sHttp.getAddress().getPort();
	}

	public static synchronized int ntpPort() {
		return sNtp == null ? -1 : sNtp.port();
	}

	/** Back to the seed state: accounts, codes, keys, devices and records are forgotten. */
	public static synchronized void reset() {
		backend();
		sBackend = new Backend("http://127.0.0.1:" + port());
	}

	/** The latest SMS or e-mail code issued to this phone number or address, or null. */
	public static String lastCode(String phoneOrEmail) {
		return backend().lastCode(phoneOrEmail);
	}

	/**
	 * A community notice by the property: pushed (notifyType "3", the title as the push's alert,
	 * the summary in its extras) to every approved owner in the community whose app is online.
	 * Returns how many were sent.
	 */
	public static int notice(String communityId, String title, String summary) {
		return backend().notice(communityId, title, summary);
	}

	/**
	 * The owner adds a camera on another phone: it joins the account's cameras (looked up by phone,
	 * e-mail or user id) that the devices reply carries. False for an unknown account.
	 */
	public static boolean addCamera(String account, String id, String password, String name) {
		return backend().addCamera(account, id, password, name);
	}

	/** Publishes a new app version for the update check. */
	public static void publishVersion(String pkg, int versionCode, String versionName, String desc) {
		backend().publishVersion(pkg, versionCode, versionName, desc);
	}

	private static synchronized Backend backend() {
		if (sBackend == null) {
			throw new IllegalStateException("AppServer.start() first");
		}
		return sBackend;
	}

	private static void setProperties() {
		String base = "http://127.0.0.1:" + port();
		System.setProperty(PROP_API_BASE, base + "/");
		System.setProperty(PROP_UPDATE_BASE, base);
		System.setProperty(PROP_HOST, "127.0.0.1:" + port());
		System.setProperty(PROP_HOST_URL, base + "/");
		System.setProperty(PROP_PROTOCOL_URL, base + "/app/agr.html");
		System.setProperty(PROP_WEATHER_URL, base + "/get_weather");
		System.setProperty("lorlevan.help.url", base + "/web/help"); // UseHelpActivity
		System.setProperty(PROP_NTP_HOST, "127.0.0.1");
		System.setProperty(PROP_NTP_PORT, String.valueOf(sNtp.port()));
		// In case the app's classes were loaded before this start.
		ServerParameter.API_BASE_INTERNAL = base + "/";
		ServerParameter.API_BASE_RELEASE = base + "/";
		ServerParameter.API_UPDATE_BASE = base;
		ServerParameter.API_UPDATE_BASE_INTERNAL = base;
		ServerParameter.API_UPDATE_BASE_INTERNAL_test = base + "/";
		ServerParameter.API_UPDATE_BASE_RELEASE = base;
		ServerParameter.HOST_NAME = "127.0.0.1:" + port();
		ServerParameter.HOST_GETWEATHER_SENDLOCATION = "127.0.0.1:" + port();
		ServerParameter.HOST_GETWEATHER_SENDLOCATION_HTTPS = base + "/";
		ServerParameter.URL_USER_PROTOCOL = base + "/app/agr.html";
		ServerParameter.API_BASE = base + "/"; // what BaseApplication.onCreate picks in debug mode
		GlobalParameter.IS_DEBUG_MODE = true;
	}

	// ---------------------------------------------------------------- HTTP

	/** One request as the handlers see it: form fields (or top-level JSON fields), JSON body, file part. */
	static final class Req {
		final String method;
		final String path;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, String> headers = new HashMap<String, String>();
		JsonObject json;
		byte[] file;
		String fileName;

		Req(String method, String path) {
			this.method = method;
			this.path = path;
		}

		String p(String name) {
			String v = params.get(name);
			return v == null ? null : v.trim();
		}
	}

	/** A reply: status, content type and body. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(JsonElement e) {
			return new Reply(200, "application/json;charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath());
			for (String h : ex.getRequestHeaders().keySet()) {
				req.headers.put(h.toLowerCase(), ex.getRequestHeaders().getFirst(h));
			}
			parseQuery(ex.getRequestURI().getRawQuery(), req.params);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			parseBody(type == null ? "" : type, body, req);
			reply = backend().serve(req);
			System.out.println("[app-server] " + req.method + " " + ex.getRequestURI() + " -> " + reply.status);
		} catch (RuntimeException e) {
			e.printStackTrace(System.out);
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		return buf.toByteArray();
	}

	private static void parseQuery(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void parseBody(String type, byte[] body, Req req) {
		if (body.length == 0) {
			return;
		}
		String lower = type.toLowerCase();
		if (lower.startsWith("multipart/form-data")) {
			parseMultipart(type, body, req);
		} else if (lower.startsWith("application/json")) {
			req.json = jsonObject(new String(body, StandardCharsets.UTF_8));
			copyTopLevel(req);
		} else {
			parseQuery(new String(body, StandardCharsets.UTF_8), req.params);
		}
	}

	private static JsonObject jsonObject(String text) {
		try {
			JsonElement e = JsonParser.parseString(text);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void copyTopLevel(Req req) {
		if (req.json == null) {
			return;
		}
		for (Map.Entry<String, JsonElement> e : req.json.entrySet()) {
			if (e.getValue().isJsonPrimitive()) {
				req.params.put(e.getKey(), e.getValue().getAsString());
			}
		}
	}

	/** multipart/form-data: the part named "file" is kept as bytes, the part named "data" as JSON. */
	private static void parseMultipart(String type, byte[] body, Req req) {
		int b = type.indexOf("boundary=");
		if (b < 0) {
			return;
		}
		String boundary = type.substring(b + 9).replace("\"", "");
		int semi = boundary.indexOf(';');
		if (semi >= 0) {
			boundary = boundary.substring(0, semi);
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the boundary
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataStart = headEnd + 4;
			int dataEnd = next - 2; // CRLF before the next boundary
			byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
			String name = headerParam(head, "name");
			if ("file".equals(name)) {
				req.file = data;
				req.fileName = headerParam(head, "filename");
			} else if ("data".equals(name)) {
				req.json = jsonObject(new String(data, StandardCharsets.UTF_8));
				copyTopLevel(req);
			} else if (name != null) {
				req.params.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String headerParam(String head, String key) {
		String needle = " " + key + "=\"";
		int i = head.indexOf(needle);
		if (i < 0) {
			needle = ";" + key + "=\"";
			i = head.indexOf(needle);
		}
		if (i < 0) {
			return null;
		}
		int s = i + needle.length();
		int e = head.indexOf('"', s);
		return e < 0 ? null : head.substring(s, e);
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
