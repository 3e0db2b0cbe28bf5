// Stand-in for the maker's API host (cfg.query_addr: backend.example:9443 and the other API host
// names): the /v21 and /res JSON methods (T1/T2), the /v1 JSON methods (T5) and the /v1 code lists
// (T6). Accounts, sessions, vehicles, parts, reports and content counts are kept in the Store.
package standin.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.server.Server.Fail;

public class Api {
	static final DateTimeFormatter DOT = DateTimeFormatter.ofPattern("yyyy.MM.dd");
	static final String CLOUDADDR = "upload.recordhub.example";
	static final String DOMAIN = "com.miletec.genie";

	final Store store;
	final Records records;

	Api(Store store, Records records) {
		this.store = store;
		this.records = records;
	}

	static String now() { return LocalDateTime.now().format(Records.DB); }

	// ---------------------------------------------------------------- sessions, accounts, vehicles

	/** The account of a session (genie or VMS session); rescode 5 when unknown or ended. */
	Map<String, Object> account(String session) {
		Map<String, Object> s = Store.find(store.col("sessions"), "token", session);
		if (s == null || s.containsKey("endedby")) throw new Fail(5, "bad user session");
		Map<String, Object> a = Store.find(store.col("accounts"), "usersid", s.get("usersid"));
		if (a == null) throw new Fail(5, "bad user session");
		return a;
	}

	Map<String, Object> account(Map<String, Object> p) { return account(Json.str(p, "usersession")); }

	/** A vehicle of the account; rescode 9 when it is not one of the account's vehicles. */
	Map<String, Object> vehicle(Map<String, Object> acc, String vehicleid) {
		Map<String, Object> v = Store.find(store.col("vehicles"), "vehicleid", vehicleid);
		if (v == null || !String.valueOf(v.get("owner")).equals(acc.get("usersid"))) throw new Fail(9, "bad vehicleid");
		return v;
	}

	Map<String, Object> vehicle(Map<String, Object> p) { return vehicle(account(p), Json.str(p, "vehicleid")); }

	String session(Map<String, Object> acc, String kind, String appid, String mode) {
		String token = store.token(16);
		store.col("sessions").add(Json.o("token", token, "usersid", acc.get("usersid"), "kind", kind, "appid", appid,
				"mode", mode, "createdate", now()));
		store.save("sessions");
		return token;
	}

	static Map<String, Object> userObj(Map<String, Object> a) {
		return Json.o("usersid", a.get("usersid"), "userid", a.get("userid"), "username", a.get("username"),
				"phone_num", a.get("phone_num"), "code", a.get("code"), "useremail", a.get("useremail"),
				"level0", a.get("level0"), "push_token", a.get("push_token") == null ? "" : a.get("push_token"),
				"v2migrated", 1L); // every account here is a v2 (carcloud) account
	}

	Map<String, Object> variant(String vpcode) {
		return Store.find(store.refList("codes.json", "variants"), "vpcode", vpcode);
	}

	Map<String, Object> code(String list, String code) {
		return Store.find(store.refList("codes.json", list), "code", code);
	}

	/** The vehicle object of the server (section 2 of the API list): stored fields plus its type's data. */
	Map<String, Object> vehicleObj(Map<String, Object> v) {
		Map<String, Object> o = new LinkedHashMap<>(v);
		o.remove("owner");
		o.remove("checkreport");
		Map<String, Object> var = variant(Json.str(v, "vpcode"));
		if (var != null) {
			o.put("vpuid", var.get("vpuid"));
			o.put("vtransparam", var.get("vtransparam"));
			o.put("vexscript", Json.write(var.get("vexscript")));
			o.put("vspec", var.get("vspec"));
			Map<String, Object> fuel = code("fuels", Json.str(var, "fuelcode"));
			o.put("fueltype", fuel == null ? 1L : fuel.get("fueltype"));
		}
		o.put("domain", DOMAIN);
		o.put("cloudaddr", CLOUDADDR);
		o.put("mileage", records.mileage(v));
		return o;
	}

	Map<String, Object> loginReply(Map<String, Object> a, String genieSession) {
		Map<String, Object> status = Json.o("usersession", genieSession, "usersid", a.get("usersid"), "userid", a.get("userid"));
		return Json.o("usercfg", userObj(a), "userstatus", status, "oilprice", store.refMap("content.json", "oilprice"),
				"servspec", Json.o("vsskey", store.vssKey(), "cloudaddr", CLOUDADDR), "servcfg", store.refMap("content.json", "servcfg"));
	}

	/** Records the app of a login (the list of authorized apps) with its push token. */
	void noteApp(Map<String, Object> a, String appid, String mode, Map<String, Object> app, String pushToken) {
		if (pushToken != null && !pushToken.isEmpty() && !pushToken.equals("null")) a.put("push_token", pushToken);
		if (appid != null) {
			Map<String, Object> rec = null;
			for (Map<String, Object> x : store.col("apps"))
				if (appid.equals(x.get("appid")) && String.valueOf(a.get("usersid")).equals(x.get("usersid"))) rec = x;
			if (rec == null) {
				rec = Json.o("usersid", a.get("usersid"), "appid", appid, "extradev", 0L);
				store.col("apps").add(rec);
			}
			if (mode != null) rec.put("mode", mode);
			if (app != null) {
				rec.put("model", app.get("model"));
				rec.put("os", app.get("os_desc") != null ? app.get("os_desc") : app.get("os_name"));
				rec.put("appver", app.get("appver"));
			}
			if (pushToken != null) rec.put("push_token", pushToken);
			rec.put("lastdate", now());
			store.save("apps");
		}
		store.save("accounts");
	}

	// ---------------------------------------------------------------- T1/T2 dispatch

	Map<String, Object> call(String path, String reqid, Map<String, Object> p, Map<String, Object> body) {
		String file = path.substring(path.lastIndexOf('/') + 1);
		synchronized (store) {
			switch (file) {
				case "login.json.jsp": return login(reqid, p);
				case "vehicle.json.jsp":
				case "vscript.json.jsp":
				case "mgrvehicle.json.jsp": return vehicleCall(reqid, p);
				case "vrecords.json.jsp": return vrecords(reqid, p);
				case "vitem_check.json.jsp": return parts(1, reqid, p);
				case "vitemmgr.json.jsp": return parts(2, reqid, p);
				case "recovery.json.jsp":
					if (reqid.equals("recovery_parts")) return recoverParts(p);
					break;
				case "account.json.jsp": return accountCall(reqid, p);
				case "support.json.jsp": return support(reqid, p);
				case "homecards.json.jsp":
					if (reqid.equals("cardchain")) return cardchain(p);
					break;
				case "qrranking2.json.jsp":
					if (reqid.equals("mydrive_digest")) {
						Map<String, Object> a = account(Json.map(body.get("params")) != null ? p : body);
						String vid = Json.str(p, "vehicleid");
						return records.ranking(vid == null ? null : vehicle(a, vid));
					}
					break;
				case "troublecodes.json.jsp":
					if (reqid.equals("troublecodes") || reqid.equals("obdcodes")) return Json.o("troublecodes", troublecodes(p));
					break;
				case "diagnostics.json.jsp":
					if (reqid.equals("upload_diagdata")) return uploadDiag(p);
					break;
				case "firmware.json.jsp": return firmware(reqid, p);
			}
			return v1(path, reqid, p);
		}
	}

	private Map<String, Object> login(String reqid, Map<String, Object> p) {
		if (reqid.startsWith("login")) {
			Map<String, Object> a = Store.find(store.col("accounts"), "userid", Json.str(p, "id"));
			if (a == null || !Store.hash(Json.str(a, "salt"), String.valueOf(p.get("passwd"))).equals(a.get("passwd")))
				throw new Fail(4, "fail to authorize");
			String s = session(a, "genie", null, null);
			noteApp(a, null, null, null, Json.str(p, "new_push_token"));
			return loginReply(a, s);
		}
		if (reqid.startsWith("accessible,userstatus")) {
			Map<String, Object> a = account(p);
			return loginReply(a, Json.str(p, "usersession"));
		}
		if (reqid.equals("accessible,vehicles") || reqid.equals("vehicles")) {
			Map<String, Object> a = account(p);
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> v : Store.all(store.col("vehicles"), "owner", a.get("usersid"))) l.add(vehicleObj(v));
			return Json.o("vehicles", l);
		}
		if (reqid.equals("oilprice")) return Json.o("oilprice", store.refMap("content.json", "oilprice"));
		throw new Fail(8, "bad reqid " + reqid);
	}

	// ---------------------------------------------------------------- vehicles and their codes

	private Map<String, Object> vehicleCall(String reqid, Map<String, Object> p) {
		switch (reqid) {
			case "vehicle": return Json.o("vehicle", vehicleObj(vehicle(p)));
			case "vehicle_code_set": return Json.o("vcodeset", names(Json.map(vehicle(p).get("vcodeset"))));
			case "vcodenames": account(p); return Json.o("vcodeset", names(Json.map(p.get("vcodeset"))));
			case "vpcode": {
				account(p);
				Map<String, Object> var = match(p);
				if (var == null) throw new Fail(6, "no vehicle type for these codes");
				return Json.o("vpcode", var.get("vpcode"));
			}
			case "vspec": {
				Map<String, Object> v = vehicleObj(vehicle(p));
				return Json.o("vspec", v.get("vspec"));
			}
			case "regvehicle": case "j.regvehicle": case "j.updatevehicle": return regVehicle(p);
			case "vscript": case "j.vscript": case "dnvscript": {
				account(p);
				String vpcode = Json.str(p, "vpcode");
				if (vpcode == null && p.get("vehicleid") != null) vpcode = Json.str(vehicle(p), "vpcode");
				Map<String, Object> var = variant(vpcode);
				if (var == null) throw new Fail(6, "no vehicle type " + vpcode);
				return Json.o("vpcode", vpcode, "vpuid", var.get("vpuid"), "vtransparam", var.get("vtransparam"),
						"vexscript", Json.write(var.get("vexscript")));
			}
			case "list_vehicle": return login("accessible,vehicles", p);
		}
		throw new Fail(8, "bad reqid " + reqid);
	}

	static int year(Object y) {
		if (y == null) return 0;
		try {
			int n = (int) Double.parseDouble(String.valueOf(y).trim());
			return n < 100 ? 2000 + n : n;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The vehicle type that the chosen codes name. */
	Map<String, Object> match(Map<String, Object> p) {
		int y = year(p.get("mfyear") != null ? p.get("mfyear") : p.get("mfyearcode"));
		for (Map<String, Object> var : store.refList("codes.json", "variants")) {
			if (!eq(var, p, "mfcode") || !eq(var, p, "mdcode") || !eq(var, p, "classcode") || !eq(var, p, "fuelcode")) continue;
			if (Json.list(var.get("years")).contains((long) y)) return var;
		}
		return null;
	}

	private static boolean eq(Map<String, Object> a, Map<String, Object> b, String k) {
		return String.valueOf(a.get(k)).equals(String.valueOf(b.get(k)));
	}

	/** A code set with the names of the codes it holds. */
	Map<String, Object> names(Map<String, Object> cs) {
		Map<String, Object> r = new LinkedHashMap<>();
		if (cs == null) return r;
		String[][] lists = {{"mfcode", "makers", "mfname"}, {"mdcode", "models", "mdname"}, {"classcode", "classes", "classname"}, {"fuelcode", "fuels", "fuelname"}};
		for (String[] l : lists) {
			Map<String, Object> c = code(l[1], Json.str(cs, l[0]));
			if (c == null) continue;
			r.put(l[0], c.get("code"));
			r.put(l[2], c.get("name_kr"));
			if (l[0].equals("mdcode") && year(cs.get("mfyear")) > 0) r.put("mfyear", (long) year(cs.get("mfyear")));
		}
		return r;
	}

	/** Registers the account's vehicle for a device, or updates it (the backend's upload_vsetup). */
	private Map<String, Object> regVehicle(Map<String, Object> p) {
		Map<String, Object> a = account(p);
		Map<String, Object> v = null;
		if (p.get("vehicleid") != null) v = vehicle(a, Json.str(p, "vehicleid"));
		else {
			List<Map<String, Object>> mine = Store.all(store.col("vehicles"), "owner", a.get("usersid"));
			if (!mine.isEmpty()) v = mine.get(0);
		}
		Map<String, Object> cs = Json.map(p.get("vcodeset"));
		String vpcode = Json.str(p, "vpcode");
		if (vpcode == null && cs != null) {
			Map<String, Object> m = match(cs);
			if (m != null) vpcode = Json.str(m, "vpcode");
		}
		if (vpcode == null && v != null) vpcode = Json.str(v, "vpcode");
		Map<String, Object> var = variant(vpcode);
		if (var == null) throw new Fail(6, "unknown vehicle type " + vpcode);
		boolean created = v == null;
		if (created) {
			v = Json.o("vehicleid", "V" + store.next("vehicle"), "owner", a.get("usersid"), "vaccesskey", store.token(8),
					"createdate", now());
			store.col("vehicles").add(v);
		}
		v.put("vpcode", vpcode);
		Map<String, Object> codes = Json.o("mfcode", var.get("mfcode"), "mdcode", var.get("mdcode"), "classcode", var.get("classcode"),
				"fuelcode", var.get("fuelcode"), "mfyear", (long) year(cs == null ? null : cs.get("mfyear")));
		if (Json.num(codes, "mfyear", 0) == 0) codes.put("mfyear", Json.list(var.get("years")).get(0));
		v.put("vcodeset", codes);
		String name = Json.str(p, "vehiclename");
		if (name == null && v.get("vehiclename") == null) name = Json.str(code("models", Json.str(var, "mdcode")), "name_kr") + " " + codes.get("mfyear");
		if (name != null) v.put("vehiclename", name);
		for (String k : new String[] {"devname", "devtype", "devaddr", "devserial", "dname", "accessid", "vin"})
			if (p.get(k) != null) v.put(k, Json.str(p, k));
		if (p.get("dver") != null) v.put("dver", Json.num(p, "dver", 0));
		if (p.get("mileage") != null || p.get("base_mileage") != null)
			v.put("base_mileage", Json.num(p, p.get("mileage") != null ? "mileage" : "base_mileage", 0));
		if (!v.containsKey("base_mileage")) v.put("base_mileage", 0L);
		v.put("updatedate", now());
		store.save("vehicles");
		if (created) Vms.message(store, Json.str(a, "usersid"), "차량이 등록되었습니다: " + v.get("vehiclename"),
				"시동을 걸면 스캐너가 연결되고 주행이 기록됩니다.");
		return Json.o("vehicleid", v.get("vehicleid"), "created", created, "vehicle", vehicleObj(v));
	}

	// ---------------------------------------------------------------- driving records (A9-A11)

	private Map<String, Object> vrecords(String reqid, Map<String, Object> p) {
		Map<String, Object> v = vehicle(p);
		String vid = Json.str(v, "vehicleid");
		switch (reqid) {
			case "tripdata,parkingdata": case "tripdata": {
				List<Object> ex = Json.list(p.get("exclude"));
				boolean range = p.containsKey("from_startdate") && p.containsKey("to_startdate");
				long from = Json.num(p, "from_startdate", 0), to = Json.num(p, "to_startdate", Long.MAX_VALUE);
				List<Object> trips = new ArrayList<>(), parking = new ArrayList<>();
				for (Map<String, Object> t : records.trips(vid)) {
					long sts = Json.num(t, "sts", 0);
					if (range && (sts < from || sts >= to)) continue;
					if (ex != null && ex.contains(Json.str(t, "tsid"))) continue;
					trips.add(records.tripItem(t));
					Map<String, Object> pk = records.parkingItem(t);
					if (pk != null) parking.add(pk);
				}
				return Json.o("tripdata", trips, "parkingdata", parking);
			}
			case "pathdata": {
				List<Object> ids = Json.list(p.get("tsids"));
				List<Object> out = new ArrayList<>();
				if (ids != null) for (Object id : ids) out.addAll(records.path(vid, String.valueOf(id)));
				return Json.o("pathdata", out);
			}
			case "mileage": return Json.o("mileage", Json.o("mileage", records.mileage(v), "vehicleid", vid));
		}
		throw new Fail(8, "bad reqid " + reqid);
	}

	// ---------------------------------------------------------------- consumable parts (A12-A14)

	private List<Map<String, Object>> items(String vid, int ver) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Map<String, Object> x : store.col("parts"))
			if (vid.equals(x.get("vehicleid")) && Json.num(x, "ver", 1) == ver) r.add(x);
		return r;
	}

	private List<Map<String, Object>> history(String vid, int ver, String name) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Map<String, Object> x : store.col("parthist"))
			if (vid.equals(x.get("vehicleid")) && Json.num(x, "ver", 1) == ver && String.valueOf(name).equals(x.get("vitemname"))) r.add(x);
		r.sort((a, b) -> String.valueOf(b.get("changedate")).compareTo(String.valueOf(a.get("changedate"))));
		return r;
	}

	private Map<String, Object> item(String vid, int ver, String name) {
		for (Map<String, Object> x : items(vid, ver)) if (String.valueOf(name).equals(x.get("vitemname"))) return x;
		return null;
	}

	private Map<String, Object> newItem(String vid, int ver, Map<String, Object> p) {
		Map<String, Object> it = Json.o("vehicleid", vid, "ver", (long) ver, "vitemname", Json.str(p, "vitemname"),
				"vitemcode", p.get("vitemcode") == null ? "" : Json.str(p, "vitemcode"), "alert", 1L, "alertpush", 1L, "alertdis", 1000L,
				"alertts", 1L, "createdate", LocalDate.now().format(DOT));
		store.col("parts").add(it);
		return it;
	}

	private static final String[][] SETTINGS = {{"alert", "alert"}, {"alert_push", "alertpush"}, {"alert_dis", "alertdis"},
			{"alert_ts", "alertts"}, {"user_life", "user_life"}, {"user_life_type", "type"}, {"user_life_dis", "user_life_dis"},
			{"user_life_ts", "user_life_ts"}, {"checkeddis", "checkeddis"}, {"checkedts", "checkedts"}};

	private static void settings(Map<String, Object> it, Map<String, Object> p) {
		for (String[] s : SETTINGS) if (p.get(s[0]) != null) it.put(s[1], Json.num(p, s[0], 0));
	}

	/** vitemlist row: the item's settings with its newest change (or its creation day). */
	private Map<String, Object> row(Map<String, Object> it, int ver) {
		List<Map<String, Object>> h = history(Json.str(it, "vehicleid"), ver, Json.str(it, "vitemname"));
		Map<String, Object> r = Json.o("vitemname", it.get("vitemname"), "vitemcode", it.get("vitemcode"));
		String[] nums = ver == 1 ? new String[] {"user_life", "life", "alert", "alertpush", "alertdis", "type"}
				: new String[] {"user_life_dis", "user_life_ts", "life", "alert", "alertpush", "alertdis", "alertts", "checkeddis", "checkedts", "type"};
		for (String k : nums) r.put(k, Json.num(it, k, 0));
		r.put("set", h.isEmpty() ? 0L : 1L);
		r.put("changedate", h.isEmpty() ? it.get("createdate") : h.get(0).get("changedate"));
		r.put("distance", h.isEmpty() ? "0" : Json.str(h.get(0), "distance"));
		return r;
	}

	/** vitem_check row: a part of the catalogue, or one of the user's own, with its state on the vehicle (it, or null). */
	private static Map<String, Object> checkRow(String name, Object code, long type, Map<String, Object> it, int ver) {
		Map<String, Object> r = Json.o("vitemname", name, "vitemcode", code);
		if (ver == 1) {
			r.put("vitemtype", it == null ? type : Json.num(it, "type", type));
			r.put("user_life", it == null ? 0L : Json.num(it, "user_life", 0));
			r.put("ischecked", it == null ? 0L : 1L);
		} else {
			r.put("checkedts", it == null ? (type == 1 ? 1L : 0L) : Json.num(it, "checkedts", 0));
			r.put("checkeddis", it == null ? (type == 0 ? 1L : 0L) : Json.num(it, "checkeddis", 0));
			r.put("user_life_ts", it == null ? 0L : Json.num(it, "user_life_ts", 0));
			r.put("user_life_dis", it == null ? 0L : Json.num(it, "user_life_dis", 0));
		}
		return r;
	}

	private Map<String, Object> parts(int ver, String reqid, Map<String, Object> p) {
		Map<String, Object> v = vehicle(p);
		String vid = Json.str(v, "vehicleid");
		String name = Json.str(p, "vitemname");
		switch (reqid) {
			case "vitemlist": {
				List<Object> l = new ArrayList<>();
				for (Map<String, Object> it : items(vid, ver)) l.add(row(it, ver));
				return Json.o("vsummary", Json.o("length", (long) l.size(), "mileage", records.mileage(v)), "vitems", l);
			}
			case "vitem_check": {
				List<Object> l = new ArrayList<>();
				List<Map<String, Object>> catalogue = store.refList("codes.json", "parts");
				for (Map<String, Object> c : catalogue) l.add(checkRow(Json.str(c, "name"), c.get("code"), Json.num(c, "type", 0), item(vid, ver, Json.str(c, "name")), ver));
				for (Map<String, Object> it : items(vid, ver))
					if (Store.find(catalogue, "name", it.get("vitemname")) == null) l.add(checkRow(Json.str(it, "vitemname"), it.get("vitemcode"), Json.num(it, "type", 0), it, ver));
				return Json.o("vsummary", Json.o("length", (long) l.size(), "mileage", records.mileage(v)), "vitems", l);
			}
			case "vitem_detail": {
				List<Object> l = new ArrayList<>();
				for (Map<String, Object> h : history(vid, ver, name)) {
					Map<String, Object> c = new LinkedHashMap<>(h);
					c.remove("vehicleid");
					c.remove("ver");
					l.add(c);
				}
				return Json.o("vitems", l);
			}
			case "vitem_set": case "vitem_set_update": {
				if (name == null || p.get("changedate") == null) throw new Fail(2, "vitemname and changedate needed");
				Map<String, Object> it = item(vid, ver, name);
				if (it == null) {
					it = newItem(vid, ver, p);
					long dis = Json.num(p, "life_dis", 0), ts = Json.num(p, "life_ts", 0);
					it.put("user_life_dis", dis);
					it.put("user_life_ts", ts);
					it.put("checkeddis", dis > 0 || ts == 0 ? 1L : 0L);
					it.put("checkedts", ts > 0 ? 1L : 0L);
					it.put("user_life", Json.num(p, "life", 0));
					it.put("life", Json.num(p, "life", 0));
					it.put("type", Json.num(p, "type", 0));
				}
				if (reqid.equals("vitem_set_update")) {
					String before = Json.str(p, "beforedate");
					store.col("parthist").removeIf(h -> vid.equals(h.get("vehicleid")) && Json.num(h, "ver", 1) == ver
							&& name.equals(h.get("vitemname")) && String.valueOf(before).equals(h.get("changedate")));
				}
				Map<String, Object> h = Json.o("vehicleid", vid, "ver", (long) ver, "vitemname", name, "vitemcode", it.get("vitemcode"),
						"changedate", Json.str(p, "changedate"), "distance", p.get("distance") == null ? "0" : Json.str(p, "distance"),
						"memo", p.get("memo") == null ? "" : Json.str(p, "memo"), "life_ts", Json.num(p, "life_ts", 0),
						"life_dis", Json.num(p, "life_dis", 0), "life_dst", Json.num(p, "life_dst", 0), "life", Json.num(p, "life", 0), "type", Json.num(p, "type", 0),
						"createdate", now());
				store.col("parthist").add(h);
				store.save("parts");
				store.save("parthist");
				return Json.o("resdesc", "saved");
			}
			case "vitem_detail_delete": {
				String date = String.valueOf(Json.str(p, "changedate")).replace('-', '.'); // the app names it yyyy-MM-dd, keeps yyyy.MM.dd
				boolean gone = store.col("parthist").removeIf(h -> vid.equals(h.get("vehicleid")) && Json.num(h, "ver", 1) == ver
						&& String.valueOf(name).equals(h.get("vitemname")) && date.equals(h.get("changedate")));
				if (!gone) throw new Fail(2, "no such record");
				store.save("parthist");
				return Json.o();
			}
			case "vitem_delete": case "vitem_check_delete": {
				store.col("parts").removeIf(x -> vid.equals(x.get("vehicleid")) && Json.num(x, "ver", 1) == ver && String.valueOf(name).equals(x.get("vitemname")));
				store.col("parthist").removeIf(x -> vid.equals(x.get("vehicleid")) && Json.num(x, "ver", 1) == ver && String.valueOf(name).equals(x.get("vitemname")));
				store.save("parts");
				store.save("parthist");
				return Json.o();
			}
			case "vitem_check_add": case "vitem_setting_update": {
				if (name == null) throw new Fail(2, "vitemname needed");
				Map<String, Object> it = item(vid, ver, name);
				if (it == null) {
					if (reqid.equals("vitem_setting_update")) throw new Fail(2, "no item " + name);
					it = newItem(vid, ver, p);
				}
				settings(it, p);
				store.save("parts");
				return Json.o();
			}
			case "vitem_backup_cruzplus": {
				if (ver != 2) break;
				long n = 0;
				for (Map<String, Object> old : items(vid, 1)) {
					String nm = Json.str(old, "vitemname");
					Map<String, Object> it = item(vid, 2, nm);
					if (it == null) {
						it = newItem(vid, 2, old);
						boolean byTime = Json.num(old, "type", 0) == 1;
						it.put(byTime ? "user_life_ts" : "user_life_dis", Json.num(old, "user_life", 0));
						it.put("checkedts", byTime ? 1L : 0L);
						it.put("checkeddis", byTime ? 0L : 1L);
					}
					for (Map<String, Object> h : history(vid, 1, nm)) {
						Map<String, Object> c = new LinkedHashMap<>(h);
						c.put("ver", 2L);
						store.col("parthist").add(c);
					}
					n++;
				}
				store.save("parts");
				store.save("parthist");
				return Json.o("resdata", Json.o("success", 1L, "count", n));
			}
		}
		throw new Fail(8, "bad reqid " + reqid);
	}

	private Map<String, Object> recoverParts(Map<String, Object> p) {
		Map<String, Object> v = vehicle(p);
		String vid = Json.str(v, "vehicleid");
		List<Object> rows = Json.list(p.get("data"));
		if (rows == null) throw new Fail(2, "no data");
		for (Object o : rows) {
			Map<String, Object> r = Json.map(o);
			if (r == null || r.get("vitemname") == null) continue;
			String name = Json.str(r, "vitemname");
			Map<String, Object> it = item(vid, 2, name);
			if (it == null) it = newItem(vid, 2, r);
			for (String k : new String[] {"user_life_dis", "user_life_ts", "life", "alert", "alertpush", "alertdis", "alertts", "checkeddis", "checkedts"})
				it.put(k, Json.num(r, k, 0));
			String date = Json.str(r, "changedate");
			if (date != null) {
				String dot = date.replace('-', '.');
				if (history(vid, 2, name).stream().noneMatch(h -> dot.equals(h.get("changedate"))))
					store.col("parthist").add(Json.o("vehicleid", vid, "ver", 2L, "vitemname", name, "vitemcode", it.get("vitemcode"),
							"changedate", dot, "distance", Json.str(r, "distance"), "memo", "", "createdate", now()));
			}
		}
		store.save("parts");
		store.save("parthist");
		return Json.o();
	}

	// ---------------------------------------------------------------- account (A15)

	private Map<String, Object> accountCall(String reqid, Map<String, Object> p) {
		if (reqid.equals("reguser")) {
			String id = Json.str(p, "userid");
			if (id == null || id.isEmpty() || p.get("userpasswd") == null) throw new Fail(2, "userid and userpasswd needed");
			if (Store.find(store.col("accounts"), "userid", id) != null) return Json.o("resdata", Json.o("success", 8L, "desc", "already registered"));
			String salt = store.token(8);
			Map<String, Object> a = Json.o("usersid", "U" + store.next("user"), "userid", id, "salt", salt,
					"passwd", Store.hash(salt, Json.str(p, "userpasswd")), "username", Json.str(p, "username"),
					"useremail", Json.str(p, "useremail"), "phone_num", Json.str(p, "usertel"), "code", Json.str(p, "code"),
					"level0", "1", "createdate", now());
			store.col("accounts").add(a);
			store.save("accounts");
			Vms.message(store, Json.str(a, "usersid"), "가입을 환영합니다, " + a.get("username") + "님",
					"스캐너를 연결하고 차량을 등록하면 주행 기록과 연비를 볼 수 있습니다.");
			return Json.o("resdata", Json.o("success", 0L, "usersid", a.get("usersid")));
		}
		Map<String, Object> a = account(p);
		if (p.get("usersid") != null && !String.valueOf(p.get("usersid")).equals(a.get("usersid"))) throw new Fail(4, "not your account");
		switch (reqid) {
			case "updatename":
				if (p.get("username") == null) throw new Fail(2, "username needed");
				a.put("username", Json.str(p, "username"));
				break;
			case "updatephone":
				if (p.get("userphone") == null) throw new Fail(2, "userphone needed");
				a.put("phone_num", Json.str(p, "userphone"));
				if (p.get("code") != null) a.put("code", Json.str(p, "code"));
				break;
			case "updatepasswd":
				if (!Store.hash(Json.str(a, "salt"), String.valueOf(p.get("passwd"))).equals(a.get("passwd"))) throw new Fail(4, "wrong password");
				if (p.get("newpasswd") == null) throw new Fail(2, "newpasswd needed");
				a.put("passwd", Store.hash(Json.str(a, "salt"), Json.str(p, "newpasswd")));
				break;
			case "update_push_token":
				noteApp(a, Json.str(p, "appid"), null, null, Json.str(p, p.get("push_token") != null ? "push_token" : "new_push_token"));
				break;
			case "dluser": {
				String sid = Json.str(a, "usersid");
				store.col("accounts").remove(a);
				for (Map<String, Object> s : Store.all(store.col("sessions"), "usersid", sid)) s.put("endedby", "dluser");
				for (Map<String, Object> v : Store.all(store.col("vehicles"), "owner", sid)) {
					String vid = Json.str(v, "vehicleid");
					store.col("vehicles").remove(v);
					for (String c : new String[] {"trips", "driving", "parts", "parthist"}) {
						store.col(c).removeIf(x -> vid.equals(x.get("vehicleid")));
						store.save(c);
					}
				}
				store.col("apps").removeIf(x -> sid.equals(x.get("usersid")));
				store.col("messages").removeIf(x -> sid.equals(x.get("usersid")));
				for (String c : new String[] {"accounts", "sessions", "vehicles", "apps", "messages"}) store.save(c);
				return Json.o("resdata", Json.o("success", 1L));
			}
			default: throw new Fail(8, "bad reqid " + reqid);
		}
		store.save("accounts");
		return Json.o("user", userObj(a));
	}

	// ---------------------------------------------------------------- support, diagnostics, firmware

	private void report(String kind, Map<String, Object> a, String vid, Object data) {
		store.col("reports").add(Json.o("kind", kind, "usersid", a.get("usersid"), "vehicleid", vid, "data", data, "createdate", now()));
		store.save("reports");
	}

	private Map<String, Object> support(String reqid, Map<String, Object> p) {
		Map<String, Object> a = account(p);
		if (reqid.equals("psdump")) {
			if (p.get("rawdata") == null) throw new Fail(2, "no rawdata");
			String vid = Json.str(p, "vehicleid");
			if (vid != null) vehicle(a, vid);
			report("psdump", a, vid, p.get("rawdata"));
			return Json.o();
		}
		if (reqid.equals("rsync_resp")) {
			if (p.get("rescmd") == null) throw new Fail(2, "no rescmd");
			report("rsync_resp", a, null, Json.o("rescmd", p.get("rescmd"), "rescode", p.get("rescode"), "params", p.get("params")));
			return Json.o();
		}
		throw new Fail(8, "bad reqid " + reqid);
	}

	/** A19: titles of trouble codes from the shipped DTC table. */
	List<Object> troublecodes(Map<String, Object> p) {
		account(p);
		List<Object> codes = Json.list(p.get("codes"));
		if (codes == null) throw new Fail(2, "no codes");
		List<Object> out = new ArrayList<>();
		for (Object c : codes) out.add(dtc(String.valueOf(c).replace("'", "").trim()));
		return out;
	}

	Map<String, Object> dtc(String code) {
		Map<String, Object> d = Store.find(store.refList("dtc.json", "codes"), "code", code);
		String title = d != null ? Json.str(d, "title") : "등록 되지 않은 고장코드";
		return Json.o("code", code, "title", title, "desc", d != null ? Json.str(d, "desc") : title,
				"attr", d != null ? Json.str(d, "attr") : "unknown", "url", "https://www.obd-codes.com/" + code.toLowerCase());
	}

	private Map<String, Object> uploadDiag(Map<String, Object> p) {
		Map<String, Object> a = account(p);
		Map<String, Object> v = vehicle(a, Json.str(p, "vehicleid"));
		List<Object> d = Json.list(p.get("diagdata"));
		if (d == null) throw new Fail(2, "no diagdata");
		report("diagdata", a, Json.str(v, "vehicleid"), d);
		long faults = 0;
		for (Object o : d) faults += Json.num(Json.map(o), "cnt", 0);
		if (faults > 0) Vms.message(store, Json.str(a, "usersid"), "고장코드 " + faults + "건이 진단되었습니다",
			v.get("vehiclename") + ": 고장 진단 화면에서 내용을 확인하세요.");
		return Json.o();
	}

	private Map<String, Object> firmware(String reqid, Map<String, Object> p) {
		account(p);
		Map<String, Object> fw = Store.find(store.refList("content.json", "firmware"), "code", Json.str(p, "codename"));
		if (fw == null) throw new Fail(6, "no firmware for " + p.get("codename"));
		if (reqid.equals("info")) return Json.o("data", Json.o("code", fw.get("code"), "ver", fw.get("ver"), "size", fw.get("size"),
				"desc", fw.get("desc"), "url", "/res/firmware/" + fw.get("code") + "_" + fw.get("ver") + ".bin"));
		throw new Fail(8, "bad reqid " + reqid);
	}

	// ---------------------------------------------------------------- home cards (A17)

	private Map<String, Object> cardchain(Map<String, Object> p) {
		account(p);
		List<Object> types = Json.list(p.get("cctypes"));
		if (types == null) types = List.of("common", "nodev");
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> c : store.refList("content.json", "homecards")) {
			if (!types.contains(c.get("cctype"))) continue;
			Map<String, Object> card = Json.map(Json.copy(c.get("card")));
			if ("firmupdate".equals(card.get("layoutID"))) {
				List<Object> devs = new ArrayList<>();
				for (Map<String, Object> fw : store.refList("content.json", "firmware")) devs.add(Json.o("devname", fw.get("code"), "dver", String.valueOf(fw.get("ver"))));
				Json.map(card.get("params")).put("devices", devs);
			}
			if ("daydriving".equals(card.get("cardid"))) card.put("contents", dayDriving(vehicle(p)));
			items.add(card);
		}
		String tag = Integer.toHexString(Json.write(items).hashCode());
		return Json.o("cardchain", Json.o("cardchain_tag", tag, "changed", !tag.equals(Json.str(p, "cardchain_tag")), "items", items));
	}

	/** The day-driving card's chart, and the single chart its tap opens: the km driven on each of the last 31 days. */
	private Map<String, Object> dayDriving(Map<String, Object> v) {
		LocalDate from = LocalDate.now().minusDays(30);
		Map<String, Double> km = new TreeMap<>();
		for (Map<String, Object> t : records.between(Json.str(v, "vehicleid"), from, LocalDate.now()))
			km.merge(Records.start(t).toLocalDate().toString(), Json.num(t, "dist", 0) / 1000.0, Double::sum);
		List<Object> set = new ArrayList<>();
		km.forEach((day, value) -> set.add(Json.o("date", day, "value", value)));
		return Json.o("type", "month", "title", "일별 주행거리", "value_unit", "km", "description", "km", "startdate", from.toString(), "daycnt", 31L, "dataset", set);
	}

	// ---------------------------------------------------------------- /v1 (T5)

	Map<String, Object> v1(String path, String reqid, Map<String, Object> p) {
		synchronized (store) {
			switch (reqid) {
				case "rules": return Json.o("rules", store.refMap("content.json", "rules"));
				case "oilprice": return Json.o("oilprice", store.refMap("content.json", "oilprice"));
				case "regvehicle": case "j.regvehicle": case "j.updatevehicle": case "j.vscript": case "dnvscript": case "list_vehicle":
					return vehicleCall(reqid, p);
			}
			String r = reqid.toLowerCase();
			if (r.contains("repairshop") || r.contains("shop")) return Json.o("items", near(store.refList("content.json", "repairshops"), p, true));
			if (r.contains("emergency")) return Json.o("items", store.refList("content.json", "emergency"));
			if (r.contains("update") || r.contains("cnt")) return countView(p);
			for (String kind : new String[] {"deal", "place", "travel"}) {
				if (!r.contains(kind)) continue;
				if (r.contains("header")) return Json.o("items", List.of(store.refMap("content.json", "travelheader")));
				List<Map<String, Object>> l = new ArrayList<>();
				for (Map<String, Object> it : store.refList("content.json", "contents"))
					if (kind.equals(it.get("kind")) && matches(it, p)) l.add(it);
				return Json.o("items", near(l, p, false));
			}
			throw new Fail(8, "bad reqid " + reqid);
		}
	}

	private static boolean matches(Map<String, Object> it, Map<String, Object> p) {
		for (String[] f : new String[][] {{"filter_goodstype", "goodstype"}, {"filter_category", "category"}, {"filter_type", "placetype"}}) {
			String want = Json.str(p, f[0]);
			if (want != null && !want.isEmpty() && !want.equals("all") && !want.equals(Json.str(it, f[1]))) return false;
		}
		String kw = Json.str(p, "filter_keyword");
		return kw == null || kw.isEmpty() || Json.write(it).contains(kw);
	}

	/** Items with their distance (km) from filter_lat/filter_lng, nearest first, within radius. */
	private List<Object> near(List<Map<String, Object>> l, Map<String, Object> p, boolean shops) {
		double lat = Json.dbl(p, "filter_lat", Double.NaN), lng = Json.dbl(p, "filter_lng", Double.NaN);
		double radius = Json.dbl(p, "radius", 0);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> it : l) {
			Map<String, Object> c = new LinkedHashMap<>(it);
			double la = Json.dbl(it, shops ? "latitude" : "lati", Double.NaN), lo = Json.dbl(it, shops ? "longitude" : "longi", Double.NaN);
			if (!Double.isNaN(lat) && !Double.isNaN(la)) {
				double d = Records.km(lat, lng, la, lo);
				if (radius > 0 && d > radius) continue;
				c.put("distance", Math.round(d * 100) / 100.0);
			}
			Map<String, Object> views = Store.find(store.col("contentviews"), "itemid", it.get("itemid"));
			if (views != null) c.put("viewcnt", views.get("cnt"));
			out.add(c);
		}
		out.sort((a, b) -> Double.compare(Json.dbl(a, "distance", 0), Json.dbl(b, "distance", 0)));
		long cnt = Json.num(p, "cnt", 0);
		List<Object> r = new ArrayList<>();
		for (Map<String, Object> m : out) if (cnt <= 0 || r.size() < cnt) r.add(m);
		return r;
	}

	private Map<String, Object> countView(Map<String, Object> p) {
		String id = Json.str(p, "itemid");
		if (id == null) throw new Fail(2, "no itemid");
		Map<String, Object> c = Store.find(store.col("contentviews"), "itemid", id);
		if (c == null) {
			c = Json.o("itemid", id, "cnt", 0L);
			store.col("contentviews").add(c);
		}
		c.put("cnt", Json.num(c, "cnt", 0) + 1);
		store.save("contentviews");
		return Json.o("cnt", c.get("cnt"));
	}

	// ---------------------------------------------------------------- /v1 code lists (T6)

	List<Map<String, Object>> list(String path, String reqid, Map<String, String> q) {
		if (reqid == null) throw new Fail(2, "no reqid");
		List<Map<String, Object>> variants = new ArrayList<>();
		// a list is narrowed by the codes chosen before it (maker, model, year, class), not by its own
		int level = java.util.Arrays.asList("mflist", "mdlist", "mfyearlist", "classlist").indexOf(reqid);
		if (level < 0) level = 4;
		int y = level > 2 ? year(q.get("mfyearcode")) : 0;
		for (Map<String, Object> v : store.refList("codes.json", "variants")) {
			if (level > 0 && q.get("mfcode") != null && !q.get("mfcode").equals(v.get("mfcode"))) continue;
			if (level > 1 && q.get("mdcode") != null && !q.get("mdcode").equals(v.get("mdcode"))) continue;
			if (y > 0 && !Json.list(v.get("years")).contains((long) y)) continue;
			if (level > 3 && q.get("clcode") != null && !q.get("clcode").equals(v.get("classcode"))) continue;
			variants.add(v);
		}
		List<Map<String, Object>> out = new ArrayList<>();
		switch (reqid) {
			case "mflist": return codes("makers", variants, "mfcode");
			case "mdlist": return codes("models", variants, "mdcode");
			case "classlist": return codes("classes", variants, "classcode");
			case "fuellist": return codes("fuels", variants, "fuelcode");
			case "mfyearlist": {
				java.util.TreeSet<Long> years = new java.util.TreeSet<>(java.util.Comparator.reverseOrder());
				for (Map<String, Object> v : variants) for (Object o : Json.list(v.get("years"))) years.add(((Number) o).longValue());
				for (long yy : years) out.add(Json.o("code", String.format("%02d", yy % 100), "name", String.valueOf(yy), "name_kr", String.valueOf(yy)));
				return out;
			}
		}
		throw new Fail(8, "bad reqid " + reqid);
	}

	private List<Map<String, Object>> codes(String list, List<Map<String, Object>> variants, String key) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> c : store.refList("codes.json", list)) {
			boolean used = false;
			for (Map<String, Object> v : variants) used |= String.valueOf(c.get("code")).equals(v.get(key));
			if (used) out.add(Json.o("code", c.get("code"), "name", c.get("name"), "name_kr", c.get("name_kr")));
		}
		return out;
	}
}
