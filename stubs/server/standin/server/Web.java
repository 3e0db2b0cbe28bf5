// Stand-in for the maker's spec ("sesat") server (spec.example /api/findVSpec, findVBrandInfo,
// moilprice), its web pages (/vms/g/*.jsp, /v21/lost.jsp, /v21/html, /v2/html, shop pages) and
// images, and for the third parties the app calls: reverse geocoding (maps.googleapis.com, from the
// shipped table of places), TTS audio (translate.google.com, a short tone made here), the RSS feed
// of www.motorian.kr (the shipped feed file), obd-codes and search pages.
package standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.server.Server.Fail;
import standin.server.Server.Req;
import standin.server.Server.Res;

public class Web {
	final Store store;
	final Records records;
	final Api api;

	Web(Store store, Records records) {
		this.store = store;
		this.records = records;
		this.api = new Api(store, records);
	}

	// ---------------------------------------------------------------- spec server (T4)

	Map<String, Object> spec(String name, Map<String, String> f) {
		synchronized (store) {
			switch (name) {
				case "findVSpec": {
					if (f.get("usersession") != null) api.account(f.get("usersession"));
					Map<String, Object> var = api.variant(f.get("vpcode"));
					if (var == null) throw new Fail(6, "unknown vpcode " + f.get("vpcode"));
					Map<String, Object> model = api.code("models", Json.str(var, "mdcode"));
					Map<String, Object> maker = api.code("makers", Json.str(var, "mfcode"));
					Map<String, Object> fuel = api.code("fuels", Json.str(var, "fuelcode"));
					Map<String, Object> spec = Json.map(Json.map(var.get("vspec")).get("spec"));
					Map<String, Object> d = Json.o("vpcode", var.get("vpcode"), "name", Json.str(maker, "name_kr") + " " + Json.str(model, "name_kr"),
							"modelname", Json.str(model, "name_kr"), "fuelname", Json.str(fuel, "name_kr"), "years", var.get("years"),
							"imageURL", "https://spec.example/images/vehicle_" + var.get("vpcode") + ".png");
					d.putAll(spec);
					return Json.o("data", List.of(d), "vcodeset", Json.o("brandID", maker.get("brandID"), "mfcode", var.get("mfcode"),
							"mdcode", var.get("mdcode"), "classcode", var.get("classcode"), "fuelcode", var.get("fuelcode")));
				}
				case "findVBrandInfo": {
					Map<String, Object> b = Store.find(store.refList("codes.json", "brands"), "brandID", f.get("brandid"));
					if (b == null) throw new Fail(6, "unknown brand " + f.get("brandid"));
					return Json.o("data", b);
				}
				case "moilprice": return Json.o("data", store.refMap("content.json", "oilprice"));
			}
			throw new Fail(8, "unknown api " + name);
		}
	}

	// ---------------------------------------------------------------- pages and third parties

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
				+ esc(title) + "</h2>" + body + "</body></html>";
	}

	static String esc(Object s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String table(List<Map<String, Object>> rows, String... keys) {
		StringBuilder b = new StringBuilder("<table border=\"1\">");
		for (Map<String, Object> r : rows) {
			b.append("<tr>");
			for (String k : keys) b.append("<td>").append(esc(r.get(k) == null ? "" : r.get(k))).append("</td>");
			b.append("</tr>");
		}
		return b.append("</table>").toString();
	}

	Res vmsPage(Req r) throws Exception {
		String p = r.path;
		if (p.startsWith("/vms/images/") || p.startsWith("/images/")) return image(r);
		synchronized (store) {
			try {
				switch (p) {
					case "/vms/g/dmsg.jsp": {
						Map<String, Object> m = Store.find(store.col("messages"), "msgsid", r.q.get("msgsid"));
						if (m == null) return Res.notFound();
						m.put("read", 1L);
						store.save("messages");
						return Res.html(html(Json.str(m, "title"), "<p>" + esc(m.get("body")) + "</p><p>" + esc(m.get("notidate")) + "</p>"));
					}
					case "/vms/g/notice.jsp": {
						Map<String, Object> n = Store.find(store.refList("content.json", "notices"), "id", r.q.get("noticeid"));
						if (n == null) return Res.notFound();
						return Res.html(html(Json.str(n, "title"), "<p>" + esc(n.get("createdate")) + "</p><p>" + esc(n.get("body")) + "</p>"));
					}
					case "/vms/g/sesatArticleContentView.jsp": {
						Map<String, Object> a = Store.find(store.refList("content.json", "articles"), "id", r.q.get("articlesid"));
						if (a == null) return Res.notFound();
						return Res.html(html(Json.str(a, "title"), "<p>" + esc(a.get("body")) + "</p>"));
					}
					case "/vms/g/queryVin.jsp": {
						Map<String, Object> v = api.vehicle(api.account(r.q.get("dsessionid")), r.q.get("vehicleid"));
						Object vin = v.get("vin");
						Map<String, Object> cr = Json.map(v.get("checkreport"));
						if ((vin == null || "".equals(vin)) && cr != null) vin = cr.get("vin");
						return Res.html(html("차대번호(VIN)", "<p>" + esc(v.get("vehiclename")) + "</p><p>VIN: "
								+ esc(vin == null || "".equals(vin) ? "진단 후 확인됩니다" : vin) + "</p>"));
					}
					case "/vms/g/emergencyCall.jsp":
						api.account(r.q.get("dsessionid"));
						return Res.html(html("긴급출동 연락처", table(store.refList("content.json", "emergency"), "name", "tel")));
					case "/vms/g/repairShops.jsp":
						api.account(r.q.get("dsessionid"));
						return Res.html(html("인근정비소", table(store.refList("content.json", "repairshops"), "name", "address", "tel")));
					case "/vms/g/serviceCenter.jsp": {
						Map<String, Object> v = api.vehicle(api.account(r.q.get("dsessionid")), r.q.get("vehicleid"));
						Map<String, Object> var = api.variant(Json.str(v, "vpcode"));
						Map<String, Object> maker = api.code("makers", Json.str(var, "mfcode"));
						Map<String, Object> b = Store.find(store.refList("codes.json", "brands"), "brandID", maker.get("brandID"));
						return Res.html(html("제조사 고객센터", table(List.of(b), "name", "tel", "homepage")));
					}
				}
			} catch (Fail f) {
				return new Res(403, "text/html; charset=utf-8", html("오류", esc(f.getMessage())).getBytes(StandardCharsets.UTF_8));
			}
		}
		return Res.notFound();
	}

	Res page(Req r) throws Exception {
		String p = r.path;
		if (p.equals("/maps/api/geocode/json")) return geocode(r);
		if (p.equals("/translate_tts")) return tts(r);
		if (p.startsWith("/images/")) return image(r);
		if (p.startsWith("/res/firmware/") && p.endsWith(".bin")) {
			String[] cv = p.substring("/res/firmware/".length(), p.length() - 4).split("_");
			Map<String, Object> fw = Store.find(store.refList("content.json", "firmware"), "code", cv[0]);
			if (fw == null || cv.length < 2 || !cv[1].equals(Json.str(fw, "ver"))) return Res.notFound();
			return new Res(200, "application/octet-stream", firmwareImage(fw));
		}
		if (r.host.equals("www.motorian.kr") && "rss2".equals(r.q.get("feed")))
			return Res.text("application/rss+xml; charset=utf-8", (String) store.ref("rss.xml"));
		if (p.equals("/v21/lost.jsp")) return lost(r);
		if (r.host.equals("www.obd-codes.com") && p.length() > 1) {
			Map<String, Object> d = api.dtc(p.substring(1).toUpperCase());
			return Res.html(html(Json.str(d, "code") + " " + d.get("title"), "<p>" + esc(d.get("desc")) + "</p>"));
		}
		if (r.host.equals("search.naver.com")) {
			String q = String.valueOf(r.q.get("query"));
			StringBuilder b = new StringBuilder("<ul>");
			for (Map<String, Object> c : store.refList("content.json", "contents"))
				if (Json.write(c).contains(q)) b.append("<li>").append(esc(c.get(c.get("name") != null ? "name" : "title"))).append("</li>");
			return Res.html(html("검색: " + q, b.append("</ul>").toString()));
		}
		for (Map<String, Object> pg : store.refList("content.json", "pages")) {
			String path = Json.str(pg, "path");
			boolean match = path.endsWith("*") ? p.startsWith(path.substring(0, path.length() - 1)) : p.equals(path);
			if (match && (pg.get("host") == null || r.host.equals(pg.get("host")))) {
				String name = p.substring(p.lastIndexOf('/') + 1).replace(".html", "");
				Map<String, Object> named = Json.map(pg.get("names"));
				String title = named != null && named.get(name) != null ? Json.str(named, name) : Json.str(pg, "title");
				return Res.html(html(title, "<p>" + esc(Json.str(pg, "body").replace("{name}", title)) + "</p>"));
			}
		}
		return Res.notFound();
	}

	/** Find ID / password: names the account whose name and phone match (masked). */
	private Res lost(Req r) {
		String name = r.q.get("username"), phone = r.q.get("phone");
		StringBuilder b = new StringBuilder("<form method=\"get\" action=\"/v21/lost.jsp\">이름 <input name=\"username\"> "
				+ "전화번호 <input name=\"phone\"> <input type=\"submit\" value=\"찾기\"></form>");
		if (name != null && phone != null) {
			synchronized (store) {
				String found = null;
				for (Map<String, Object> a : store.col("accounts"))
					if (name.equals(a.get("username")) && phone.replace("-", "").equals(String.valueOf(a.get("phone_num")).replace("-", "")))
						found = Json.str(a, "userid");
				if (found == null) b.append("<p>일치하는 계정이 없습니다.</p>");
				else {
					int at = Math.max(found.indexOf('@'), 2);
					b.append("<p>아이디: ").append(esc(found.substring(0, 2) + "***" + found.substring(at))).append("</p>");
				}
			}
		}
		return Res.html(html("아이디/비밀번호 찾기", b.toString()));
	}

	private Res geocode(Req r) {
		String[] ll = String.valueOf(r.q.get("latlng")).split(",");
		try {
			double la = Double.parseDouble(ll[0]), lo = Double.parseDouble(ll[1]);
			Map<String, Object> pl = records.nearest(la, lo);
			if (pl == null) return Res.json(Json.o("results", List.of(), "status", "ZERO_RESULTS"));
			return Res.json(Json.o("results", List.of(Json.o("formatted_address", pl.get("addr"), "geometry",
					Json.o("location", Json.o("lat", pl.get("lat"), "lng", pl.get("lng"))))), "status", "OK"));
		} catch (RuntimeException e) {
			return Res.json(Json.o("results", List.of(), "status", "INVALID_REQUEST"));
		}
	}

	/** A short 8 kHz WAV tone, longer for longer text. */
	private Res tts(Req r) {
		String q = String.valueOf(r.q.get("q"));
		int n = 8000 * Math.min(5, 1 + q.length() / 8) / 2;
		ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
		for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000.0) * 6000));
		return new Res(200, "audio/wav", b.array());
	}

	/** A plain placeholder picture: one solid shape on a colour chosen by the file's name. */
	Res image(Req r) throws Exception {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		boolean banner = name.startsWith("banner");
		BufferedImage img = new BufferedImage(banner ? 640 : 320, banner ? 200 : 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.35f, 0.95f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.7f, 0.45f));
		if (name.startsWith("vehicle")) g.fillRoundRect(30, 50, 260, 70, 30, 30);
		else g.fillOval(img.getWidth() / 2 - 50, img.getHeight() / 2 - 50, 100, 100);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return new Res(200, "image/png", o.toByteArray());
	}

	static byte[] firmwareImage(Map<String, Object> fw) {
		int size = (int) Json.num(fw, "size", 0), ver = (int) Json.num(fw, "ver", 0);
		byte[] b = new byte[size];
		byte[] head = ("CZFW " + fw.get("code") + " " + ver + "\n").getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < size; i++) b[i] = i < head.length ? head[i] : (byte) (i * 31 + ver);
		return b;
	}
}
