// Stand-in for the maker's VMS gateway (/vms/api/g/* and /vms/api/d/* on gateway.example,
// portal.fleet-portal.example, genie.carcloudvms.com, notice.example, service.example, ...):
// form-encoded calls (T3/T4) for authorize/checkSession/logout, authorized apps, banners, messages,
// notices, read-only trip queries and the diagnosis check report with DTC translation.
package standin.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.server.Server.Fail;

public class Vms {
	final Store store;
	final Records records;
	final Api api;

	Vms(Store store, Records records) {
		this.store = store;
		this.records = records;
		this.api = new Api(store, records);
	}

	/** Leaves a message (dmsgs) for an account. */
	static void message(Store store, String usersid, String title, String body) {
		store.col("messages").add(Json.o("msgsid", "M" + store.next("message"), "usersid", usersid, "title", title, "body", body,
				"notidate", LocalDateTime.now().format(Records.D14), "read", 0L));
		store.save("messages");
	}

	Map<String, Object> api(String name, Map<String, String> f) {
		Map<String, Object> p = new LinkedHashMap<>(f);
		synchronized (store) {
			switch (name) {
				case "g/authorize": return authorize(p);
				case "g/checkSession": return checkSession(p);
				case "g/logout": return logout(p);
			}
			String session = f.get("sessionid") != null ? f.get("sessionid") : f.get("usersession");
			Map<String, Object> a = api.account(session);
			String sid = Json.str(a, "usersid");
			switch (name) {
				case "g/authorizedApps": {
					List<Object> l = new ArrayList<>();
					for (Map<String, Object> x : Store.all(store.col("apps"), "usersid", sid)) {
						if (x.get("mode") == null) continue;
						l.add(Json.o("appid", x.get("appid"), "model", x.get("model"), "os", x.get("os"), "mode", x.get("mode"),
								"extradev", Json.num(x, "extradev", 0), "me", String.valueOf(x.get("appid")).equals(f.get("appid")), "lastdate", x.get("lastdate")));
					}
					return Json.o("data", l);
				}
				case "g/banner": {
					List<Object> l = new ArrayList<>();
					for (Map<String, Object> b : store.refList("content.json", "banners"))
						if (f.get("pcode") == null || f.get("pcode").equals(b.get("pcode")))
							l.add(Json.o("id", b.get("id"), "imgUrl", "https://vms.example/images/banner_" + b.get("id") + ".png",
									"goUrl", b.get("goUrl"), "title", b.get("title")));
					return Json.o("data", l);
				}
				case "g/dmsg_unread": {
					long n = 0;
					for (Map<String, Object> m : Store.all(store.col("messages"), "usersid", sid)) if (Json.num(m, "read", 0) == 0) n++;
					return Json.o("data", Json.o("unread", n > 0, "count", n));
				}
				case "g/dmsgs": {
					List<Map<String, Object>> ms = Store.all(store.col("messages"), "usersid", sid);
					ms.sort((x, y) -> String.valueOf(y.get("notidate")).compareTo(String.valueOf(x.get("notidate"))));
					List<Object> l = new ArrayList<>();
					for (Map<String, Object> m : ms)
						l.add(Json.o("msgsid", m.get("msgsid"), "title", m.get("title"), "web_uri", "https://notice.example/vms/g/dmsg.jsp?msgsid=" + m.get("msgsid"),
								"notidate", m.get("notidate"), "read", m.get("read"), "driversid", sid));
					return Json.o("data", l);
				}
				case "g/noticelist": {
					List<Map<String, Object>> ns = store.refList("content.json", "notices");
					int first = (int) Json.num(p, "first", 0), count = (int) Json.num(p, "count", 9999);
					List<Object> l = new ArrayList<>();
					for (int i = first; i < ns.size() && l.size() < count; i++)
						l.add(Json.o("noticeid", ns.get(i).get("id"), "title", ns.get(i).get("title"), "createdate", ns.get(i).get("createdate"),
								"url", "/vms/g/notice.jsp?noticeid=" + ns.get(i).get("id")));
					return Json.o("data", l, "total", (long) ns.size());
				}
				case "g/myVehicleData": return Json.o("data", vehicleData(api.vehicle(a, f.get("vehicleid"))));
				case "g/qrtripcnts": {
					String vid = Json.str(api.vehicle(a, f.get("vehicleid")), "vehicleid");
					LocalDate today = LocalDate.now();
					Map<String, Long> days = new java.util.TreeMap<>(java.util.Comparator.reverseOrder());
					for (Map<String, Object> t : records.between(vid, Records.day8(f.get("startdate"), today), Records.day8(f.get("enddate"), today)))
						days.merge(Records.start(t).toLocalDate().toString(), 1L, Long::sum);
					List<Object> l = new ArrayList<>();
					for (Map.Entry<String, Long> e : days.entrySet()) l.add(Json.o("tripdate", e.getKey(), "cnt", e.getValue()));
					return Json.o("data", l);
				}
				case "g/qrtrips": {
					String vid = Json.str(api.vehicle(a, f.get("vehicleid")), "vehicleid");
					LocalDate d = Records.day8(f.get("querydate"), LocalDate.now());
					List<Map<String, Object>> ts = records.between(vid, d, d);
					List<Object> l = new ArrayList<>();
					for (int i = 0; i < ts.size(); i++) {
						Map<String, Object> t = ts.get(i);
						l.add(Json.o("no", (long) i + 1, "tsid", t.get("tsid"), "sdate", Records.start(t).format(Records.D14),
								"ts", Json.num(t, "ts", 0), "fco", Json.num(t, "fco", 0), "dist", Json.num(t, "dist", 0), "cost", Records.cost(t, "fco")));
					}
					Map<String, Object> out = Json.o("data", l);
					if (Json.num(p, "withsummary", 0) == 1) {
						Map<String, Object> s = records.sums(ts);
						out.put("summary", Json.o("ts", s.get("ts"), "cost", s.get("cost"), "fco", s.get("fco"), "dist", s.get("dist"), "cnt", s.get("cnt")));
					}
					return out;
				}
				case "g/nop": api.vehicle(a, f.get("vehicleid")); return Json.o();
				case "d/mycheckreport": return Json.o("data", checkReport(api.vehicle(a, f.get("vehicleid"))));
				case "d/update_mycheckreport": {
					Map<String, Object> v = api.vehicle(a, f.get("vehicleid"));
					Map<String, Object> cr = Json.map(f.get("checkreport"));
					if (cr == null) throw new Fail(2, "bad checkreport");
					v.put("checkreport", cr);
					store.save("vehicles");
					return Json.o();
				}
				case "d/dtctranslate": {
					api.vehicle(a, f.get("vehicleid"));
					List<Object> ecus = Json.list(f.get("dtc_eculist"));
					if (ecus == null) throw new Fail(2, "bad dtc_eculist");
					List<Object> l = new ArrayList<>();
					for (Object o : ecus) l.add(translate(Json.map(o)));
					return Json.o("data", l);
				}
				case "d/logClearResult": {
					store.col("reports").add(Json.o("kind", "clearresult", "usersid", sid, "vehicleid", f.get("vehicleid"),
							"data", Json.o("req", f.get("req"), "res", f.get("res")), "createdate", Api.now()));
					store.save("reports");
					return Json.o();
				}
			}
			throw new Fail(8, "unknown api " + name);
		}
	}

	private Map<String, Object> authorize(Map<String, Object> p) {
		Map<String, Object> a = Store.find(store.col("accounts"), "userid", Json.str(p, "login_id"));
		if (a == null) throw new Fail(4, "fail to authorize");
		if (p.get("login_passwd") != null) {
			if (!Store.hash(Json.str(a, "salt"), Json.str(p, "login_passwd")).equals(a.get("passwd"))) throw new Fail(4, "fail to authorize");
		} else if (!String.valueOf(a.get("usersid")).equals(Json.str(p, "usersid"))) throw new Fail(4, "fail to authorize");
		String appid = Json.str(p, "appid");
		String mode = p.get("mode") == null ? "master" : Json.str(p, "mode");
		if (mode.equals("master"))
			for (Map<String, Object> s : Store.all(store.col("sessions"), "usersid", a.get("usersid")))
				if ("vms".equals(s.get("kind")) && "master".equals(s.get("mode")) && !String.valueOf(appid).equals(s.get("appid")) && !s.containsKey("endedby"))
					s.put("endedby", "other");
		String token = api.session(a, "vms", appid, mode);
		Map<String, Object> lp = Json.map(p.get("login_params"));
		api.noteApp(a, appid, mode, lp == null ? null : Json.map(lp.get("app")), lp == null ? null : Json.str(lp, "push_token"));
		Map<String, Object> user = Api.userObj(a);
		user.put("usersession", token);
		return Json.o("data", Json.o("user", user));
	}

	private Map<String, Object> checkSession(Map<String, Object> p) {
		Map<String, Object> s = Store.find(store.col("sessions"), "token", Json.str(p, "sessionid"));
		if (s == null || s.containsKey("endedby"))
			return Json.o("rescode", 5L, "resdesc", s == null ? "invalid session" : "session ended by " + s.get("endedby"),
					"cause_by_other", s != null && "other".equals(s.get("endedby")) ? 1L : 0L);
		Map<String, Object> a = Store.find(store.col("accounts"), "usersid", s.get("usersid"));
		if (a == null) return Json.o("rescode", 5L, "resdesc", "no account", "cause_by_other", 0L);
		Map<String, Object> lp = Json.map(p.get("login_params"));
		api.noteApp(a, Json.str(p, "appid"), Json.str(p, "mode"), lp == null ? null : Json.map(lp.get("app")), Json.str(p, "push_token"));
		s.put("lastdate", Api.now());
		store.save("sessions");
		return Json.o("cause_by_other", 0L);
	}

	private Map<String, Object> logout(Map<String, Object> p) {
		List<Map<String, Object>> sessions = store.col("sessions");
		Map<String, Object> s = Store.find(sessions, "token", Json.str(p, "sessionid"));
		if (s == null || s.containsKey("endedby")) throw new Fail(5, "bad session");
		s.put("endedby", "logout");
		if ("true".equals(Json.str(p, "all"))) {
			Map<String, Object> g = Store.find(sessions, "token", Json.str(p, "geniesession"));
			if (g != null && g.get("usersid").equals(s.get("usersid"))) g.put("endedby", "logout");
			Map<String, Object> app = null;
			for (Map<String, Object> x : Store.all(store.col("apps"), "usersid", s.get("usersid")))
				if (String.valueOf(x.get("appid")).equals(s.get("appid"))) app = x;
			if (app != null) {
				store.col("apps").remove(app);
				store.save("apps");
			}
		}
		store.save("sessions");
		return Json.o();
	}

	/** C5: the last trip and the last sensor record of the vehicle. */
	Map<String, Object> vehicleData(Map<String, Object> v) {
		String vid = Json.str(v, "vehicleid");
		List<Map<String, Object>> ts = records.trips(vid);
		Map<String, Object> out = new LinkedHashMap<>();
		if (!ts.isEmpty()) {
			Map<String, Object> t = ts.get(ts.size() - 1);
			out.put("lastTripData", Json.o("tsid", t.get("tsid"), "ts", Json.num(t, "ts", 0), "drivingdate", Records.end(t).format(Records.DB),
					"lati", Json.dbl(t, "lati", -999), "longi", Json.dbl(t, "longi", -999), "alti", Json.dbl(t, "alti", -999),
					"sdst", Json.num(t, "sdst", 0), "dist", Json.num(t, "dist", 0), "running", t.get("running")));
		}
		Map<String, Object> last = null;
		for (Map<String, Object> r : store.col("driving"))
			if (vid.equals(r.get("vehicleid")) && r.get("jsondata") != null && (last == null || String.valueOf(r.get("createdate")).compareTo(String.valueOf(last.get("createdate"))) >= 0))
				last = r;
		if (last != null) {
			Map<String, Object> sensed = Json.map(last.get("jsondata"));
			out.put("lastSensoredData", sensed == null ? Json.o() : sensed);
			out.put("lastSensoredTouchTime", last.get("createdate"));
		}
		return out;
	}

	/** C13: the stored check report, or one made from the vehicle type's diagnosable parts. */
	Map<String, Object> checkReport(Map<String, Object> v) {
		Map<String, Object> cr = Json.map(v.get("checkreport"));
		if (cr != null) return cr;
		List<Object> ecus = new ArrayList<>();
		Map<String, Object> spec = Json.map(api.vehicleObj(v).get("vspec"));
		Map<String, Object> diag = spec == null ? null : Json.map(spec.get("diagdata"));
		List<Object> parts = diag == null ? null : Json.list(diag.get("vparts"));
		if (parts != null) for (Object o : parts) {
			Map<String, Object> part = Json.map(o);
			Map<String, Object> pp = Json.map(part.get("params"));
			int req = Integer.parseInt(Json.str(part, "a"), 16), res = Integer.parseInt(Json.str(pp, "ra"), 16);
			boolean obd = "obd".equals(part.get("qtype"));
			Object qb = pp.get("qbody");
			String qbody = qb instanceof List ? String.valueOf(((List<?>) qb).get(0)) : String.valueOf(qb);
			ecus.add(Json.o("name", part.get("n"), "reqAddr", (long) req, "resAddr", (long) res, "reqAddrHex", Json.str(part, "a").toLowerCase(),
					"type", obd ? "eobd" : "uds", "diag_data", Json.o("querybody", qbody, "clearbody", obd ? "0104" : "0414ffffff",
							"timeout", 1000L, "reqAddr", (long) req, "resAddr", (long) res)));
		}
		return Json.o("vin", v.get("vin") == null ? "" : v.get("vin"), "vehicleid", v.get("vehicleid"), "ecuList", ecus);
	}

	/** C14: the trouble codes of an ECU's raw UDS (0x59) or OBD (0x43) reply, with titles. */
	Map<String, Object> translate(Map<String, Object> ecu) {
		Map<String, Object> r = ecu == null ? null : Json.map(ecu.get("last_diag_result"));
		if (r == null || Json.num(r, "rescode", -1) != 0 || r.get("resbody") == null)
			return Json.o("dtcs", new ArrayList<>(), "dtcs_translated", false, "dtcs_translated_failcode", 1L,
					"dtcs_translated_failreason", r == null ? "not diagnosed" : String.valueOf(r.get("resdesc")), "result", -1L);
		List<Object> dtcs = new ArrayList<>();
		try {
			String hex = Json.str(r, "resbody").replace(" ", "");
			byte[] b = new byte[hex.length() / 2];
			for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			int len = Math.min(b[0] & 0xff, b.length - 1), sid = b[1] & 0xff;
			java.util.Set<String> seen = new java.util.LinkedHashSet<>();
			// a 0x59 reply in the dongle's DTC-list form (a count, then two bytes a code), as an
			// intensive's obdw gives it, reads as 0x43's
			boolean list = sid == 0x59 && len == 2 + 2 * (b[2] & 0xff);
			if (sid == 0x59 && !list) for (int i = 4; i + 3 <= len; i += 4) seen.add(code(b[i], b[i + 1]));
			else if (sid == 0x43 || list) for (int i = 3; i + 1 <= len; i += 2) seen.add(code(b[i], b[i + 1]));
			else throw new IllegalArgumentException("not a DTC reply");
			seen.remove("P0000");
			for (String c : seen) dtcs.add(api.dtc(c));
		} catch (RuntimeException e) {
			return Json.o("dtcs", dtcs, "dtcs_translated", false, "dtcs_translated_failcode", 2L, "dtcs_translated_failreason", "bad reply: " + e.getMessage(), "result", -1L);
		}
		return Json.o("dtcs", dtcs, "dtcs_translated", true, "dtcs_translated_failcode", 0L, "dtcs_translated_failreason", "", "result", (long) dtcs.size());
	}

	static String code(byte hi, byte lo) {
		int h = hi & 0xff;
		return "PCBU".charAt(h >> 6) + String.format("%X%X%02X", (h >> 4) & 3, h & 0xf, lo & 0xff);
	}
}
