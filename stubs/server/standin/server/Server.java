// Stand-in for the maker's servers (API host /v1 /v21 /res, VMS gateway /vms, spec server /api,
// record cloud /vss) and the third parties the app calls (geocoding, TTS, RSS, web pages).
// One HTTPS/HTTP program on 127.0.0.1 (443, 9443, 80, 22080) answering every host name of
// stubs/server/hosts; this file holds the start, the listeners and the wire formats (transports
// T1-T7 of the server API list). State lives in the data folder given at start.
//   java -cp <test-classes> standin.server.Server --data <dir> --keystore <p12> [--ref <dir>]
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
	public static final int[] HTTPS_PORTS = {443, 9443};
	public static final int[] HTTP_PORTS = {80, 22080};

	final Store store;
	final Api api;
	final Vms vms;
	final Records records;
	final Web web;
	private final List<HttpServer> servers = new ArrayList<>();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-server");
		t.setDaemon(true);
		return t;
	});

	/** A failure answered with a non-zero rescode. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		Fail(int code, String desc) { super(desc); this.code = code; }
	}

	static class Req {
		String host, method, path, query;
		Map<String, String> q = new LinkedHashMap<>();
		byte[] body;
		HttpExchange ex;
		String text() { return new String(body, StandardCharsets.UTF_8); }
	}

	static class Res {
		int status = 200;
		String type;
		byte[] body;
		Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
		static Res text(String type, String s) { return new Res(200, type, s.getBytes(StandardCharsets.UTF_8)); }
		static Res json(Object o) { return text("application/json; charset=utf-8", Json.write(o)); }
		static Res html(String s) { return text("text/html; charset=utf-8", s); }
		static Res notFound() { return new Res(404, "text/plain", "not found".getBytes()); }
	}

	private Server(File data, File ref) {
		store = new Store(data, ref);
		records = new Records(store);
		api = new Api(store, records);
		vms = new Vms(store, records);
		web = new Web(store, records);
	}

	/** Starts the stand-in in-process with the shipped reference data of stubs/server/data. */
	public static Server start(File data, File keystore) throws Exception {
		return start(data, keystore, new File(System.getProperty("standin.ref", "stubs/server/data")));
	}

	public static Server start(File data, File keystore, File ref) throws Exception {
		Server s = new Server(data, ref);
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			for (int port : HTTPS_PORTS) {
				HttpsServer hs = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
				hs.setHttpsConfigurator(new HttpsConfigurator(ctx));
				s.listen(hs);
			}
			for (int port : HTTP_PORTS) s.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64));
		} catch (Exception e) {
			s.stop();
			throw e;
		}
		return s;
	}

	private void listen(HttpServer hs) {
		hs.createContext("/", this::exchange);
		hs.setExecutor(pool);
		hs.start();
		servers.add(hs);
	}

	public void stop() {
		for (HttpServer hs : servers) hs.stop(0);
		servers.clear();
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		File data = null, keystore = null, ref = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--data")) data = new File(args[i + 1]);
			else if (args[i].equals("--keystore")) keystore = new File(args[i + 1]);
			else if (args[i].equals("--ref")) ref = new File(args[i + 1]);
		}
		if (data == null || keystore == null) {
			System.err.println("usage: Server --data <dir> --keystore <keystore.p12> [--ref <reference data dir>]");
			System.exit(2);
		}
		Server s = ref == null ? start(data, keystore) : start(data, keystore, ref);
		System.out.println("standin server listening on 127.0.0.1 ports 443 9443 80 22080, data " + data);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}

	private void exchange(HttpExchange ex) {
		Res res;
		try {
			Req r = new Req();
			r.ex = ex;
			r.method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			r.host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			r.path = ex.getRequestURI().getRawPath();
			r.query = ex.getRequestURI().getRawQuery();
			if (r.query != null) r.q.putAll(form(r.query));
			try (InputStream in = ex.getRequestBody()) { r.body = in.readAllBytes(); }
			res = handle(r);
		} catch (Throwable t) {
			t.printStackTrace();
			res = new Res(500, "text/plain", ("server error: " + t).getBytes(StandardCharsets.UTF_8));
		}
		try {
			if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
			ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
		} catch (Exception e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	Res handle(Req r) throws Exception {
		String p = r.path;
		if (p.startsWith("/vss/base/")) return vss(r);
		if (p.startsWith("/vms/api/")) return answer(() -> vms.api(p.substring("/vms/api/".length()), form(r.text())));
		if (p.startsWith("/vms/")) return web.vmsPage(r);
		if (p.startsWith("/api/")) return answer(() -> web.spec(p.substring("/api/".length()), form(r.text())));
		if (p.startsWith("/v1/")) {
			String t = r.text();
			return t.startsWith("reqparam=") ? propSet(p, t) : v1Json(p, t);
		}
		if ((p.startsWith("/v21/") || p.startsWith("/res/")) && r.method.equals("POST")) return genie(p, r.text());
		return web.page(r);
	}

	interface Call { Map<String, Object> run() throws Exception; }

	/** JSON reply with rescode 0, or rescode/resdesc of a failure (HTTP 200 either way). */
	static Res answer(Call c) throws Exception {
		Map<String, Object> out;
		try {
			out = c.run();
			if (!out.containsKey("rescode")) {
				Map<String, Object> m = Json.o("rescode", 0L, "resdesc", "ok");
				m.putAll(out);
				out = m;
			}
		} catch (Fail f) {
			out = Json.o("rescode", (long) f.code, "resdesc", f.getMessage());
		}
		return Res.json(out);
	}

	/** T1/T2: JSON body {reqid, params, ver}; T2b puts reqid in the same object. */
	private Res genie(String path, String text) throws Exception {
		return answer(() -> {
			Map<String, Object> body = requestBody(text);
			Map<String, Object> params = Json.map(body.get("params"));
			return api.call(path, Json.str(body, "reqid"), params == null ? new LinkedHashMap<>() : params, body);
		});
	}

	/** T5: the JSON text of the request under a form content type; params nested or top level. */
	private Res v1Json(String path, String text) throws Exception {
		return answer(() -> {
			Map<String, Object> body = requestBody(text);
			Map<String, Object> params = Json.map(body.get("params"));
			return api.v1(path, Json.str(body, "reqid"), params == null ? body : params);
		});
	}

	/** A JSON request object that names its reqid. */
	private static Map<String, Object> requestBody(String text) {
		Map<String, Object> body;
		try { body = Json.obj(text); } catch (RuntimeException e) { throw new Fail(2, "bad request format"); }
		if (Json.str(body, "reqid") == null) throw new Fail(2, "no reqid");
		return body;
	}

	/** T6: reqparam={k:v,\r\n...}[&contents=...] answered with resparam=...&contents=... */
	private Res propSet(String path, String text) {
		int a = text.indexOf('{'), b = text.indexOf('}');
		Map<String, String> props = parsePropSet(a < 0 || b < 0 ? "" : text.substring(a, b + 1));
		StringBuilder s = new StringBuilder("resparam=");
		try {
			List<Map<String, Object>> items = api.list(path, props.get("reqid"), props);
			s.append(propSetText(Json.o("rescode", "0", "resdesc", "ok", "ctype", "multiple")));
			s.append("&contents=");
			for (int i = 0; i < items.size(); i++) {
				if (i > 0) s.append(",\r\n");
				s.append(propSetText(items.get(i)));
			}
		} catch (Fail f) {
			s.append(propSetText(Json.o("rescode", String.valueOf(f.code), "resdesc", f.getMessage(), "ctype", "none")));
		}
		return Res.text("text/plain; charset=utf-8", s.toString());
	}

	static Map<String, String> parsePropSet(String t) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String line : t.split("\\{|\\}|(,\\n)|(,\\r\\n)")) {
			line = line.trim();
			int c = line.indexOf(':');
			if (c <= 0) continue;
			String v = line.substring(c + 1).trim();
			m.put(line.substring(0, c).trim(), v.isEmpty() ? null : v);
		}
		return m;
	}

	static String propSetText(Map<String, Object> m) {
		StringBuilder s = new StringBuilder("{\r\n");
		int i = 0;
		for (Map.Entry<String, Object> e : m.entrySet()) {
			if (i++ > 0) s.append(",\r\n");
			s.append(e.getKey()).append(':').append(e.getValue() == null ? "" : String.valueOf(e.getValue()).replace("}", ")"));
		}
		return s.append("\r\n}").toString();
	}

	/** T7: Base64(AES/ECB/PKCS5(JSON)) with the data folder's vsskey; the reply is plain JSON. */
	private Res vss(Req r) throws Exception {
		Map<String, Object> body;
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(store.vssKey()), "AES"));
			byte[] plain = c.doFinal(Base64.getMimeDecoder().decode(r.text().trim()));
			body = Json.obj(new String(plain, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return Res.json(Json.o("rescode", 0x0102L, "resdesc", "request format error"));
		}
		String op = r.path.substring("/vss/base/".length()).replace(".json.jsp", "");
		Map<String, Object> params = Json.map(body.get("params"));
		Map<String, Object> fp = params == null ? new LinkedHashMap<>() : params;
		return answer(() -> records.vss(op, Json.str(body, "reqid"), fp, body));
	}

	static Map<String, String> form(String t) {
		Map<String, String> m = new LinkedHashMap<>();
		if (t == null || t.isEmpty()) return m;
		for (String kv : t.split("&")) {
			int e = kv.indexOf('=');
			try {
				if (e < 0) m.put(URLDecoder.decode(kv, "UTF-8"), "");
				else m.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
			} catch (Exception ex) {
				// a broken pair is dropped
			}
		}
		return m;
	}
}
