// Stand-in for the maker's record cloud (/vss/base/put|get|delete.json.jsp, vehicle.cloudaddr):
// stores the trips and driving rows the app uploads, and computes from them every trip query of
// the API host and the VMS gateway (vrecords, pathdata, mileage, qrth, qrigth, timeline,
// qrtripcnts, qrtrips, myVehicleData, ranking). Addresses come from the shipped table of places.
package standin.server;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.server.Server.Fail;

public class Records {
	static final DateTimeFormatter DB = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter D8 = DateTimeFormatter.ofPattern("yyyyMMdd");
	static final DateTimeFormatter D14 = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	static final LocalDateTime BASE2000 = LocalDateTime.of(2000, 1, 1, 0, 0);
	static final String[] TRIP_KEYS = {"tsid", "sts", "sdst", "sfco", "ts", "dist", "fco", "idlfco", "idlts", "accts", "declts",
			"fctts", "accfco", "running", "x_fuelunitcost", "x_fueltype", "startdate", "gmt", "createdate", "updatedate",
			"lati", "longi", "alti", "speed", "driversid"};
	static final String[] ROW_KEYS = {"uid", "tsid", "ddtype", "lati", "longi", "alti", "gspeed", "speed", "ts", "dist", "fco",
			"fuelmode", "jsondata", "createdate"};

	final Store store;

	Records(Store store) { this.store = store; }

	// ---------------------------------------------------------------- record cloud (T7)

	Map<String, Object> vss(String op, String reqid, Map<String, Object> p, Map<String, Object> body) {
		synchronized (store) {
			Map<String, Object> v = Store.find(store.col("vehicles"), "vehicleid", Json.str(p, "vehicleid"));
			if (v == null || !String.valueOf(v.get("vaccesskey")).equals(Json.str(p, "vaccesskey")))
				throw new Fail(0x0101, "unknown vehicle or access key");
			String vid = Json.str(v, "vehicleid");
			if (reqid == null) throw new Fail(0x0102, "no reqid");
			if (op.equals("put")) return put(v, reqid, body);
			if (op.equals("delete") && reqid.equals("tripdata")) return deleteTrip(vid, Json.str(p, "tsid"));
			if (op.equals("get")) {
				switch (reqid) {
					case "drivingdata": return Json.o("drivingdata", drivingRows(vid, Json.list(p.get("tsids"))));
					case "qrth": return qrth(vid, p);
					case "qrigth": return Json.o("ighs", ighs(vid, p));
					case "timelineinfo": return timelineInfo(vid);
					case "timeline": return Json.o("rlist", timeline(vid, p));
				}
			}
			throw new Fail(0x0102, "unknown reqid " + reqid);
		}
	}

	private Map<String, Object> put(Map<String, Object> v, String reqid, Map<String, Object> body) {
		String vid = Json.str(v, "vehicleid");
		List<Map<String, Object>> rows = store.col("driving");
		List<Object> dd = Json.list(body.get("drivingdata"));
		List<Map<String, Object>> add = new ArrayList<>();
		java.util.Set<String> keys = new java.util.HashSet<>();
		if (dd != null) for (Object o : dd) {
			Map<String, Object> in = Json.map(o);
			if (in == null) continue;
			Map<String, Object> row = pick(in, ROW_KEYS);
			row.put("vehicleid", vid);
			if (keys.add(rowKey(row))) add.add(row);
		}
		int n = add.size();
		if (n > 0) {
			rows.removeIf(x -> vid.equals(x.get("vehicleid")) && keys.contains(rowKey(x)));
			rows.addAll(add);
			store.save("driving");
		}
		List<Object> td = reqid.contains("tripdata") ? Json.list(body.get("tripdata")) : null;
		if (td != null && !td.isEmpty()) {
			List<Map<String, Object>> trips = store.col("trips");
			for (Object o : td) {
				Map<String, Object> in = Json.map(o);
				if (in == null) continue;
				Map<String, Object> t = pick(in, TRIP_KEYS);
				t.put("vehicleid", vid);
				Map<String, Object> old = null;
				for (Map<String, Object> x : trips) if (vid.equals(x.get("vehicleid")) && eq(x, t, "tsid")) old = x;
				if (old != null) trips.remove(old);
				trips.add(t);
				if (!"y".equals(t.get("running")) && (old == null || "y".equals(old.get("running")))) tripMessage(v, t);
			}
			store.save("trips");
		}
		return Json.o("count", (long) n);
	}

	/** A finished trip leaves a message for the vehicle's owner (VMS dmsgs). */
	private void tripMessage(Map<String, Object> v, Map<String, Object> t) {
		double km = Json.num(t, "dist", 0) / 1000.0;
		Vms.message(store, Json.str(v, "owner"), String.format("주행완료 %.1fkm, 연비 %.1fkm/L (%s)", km, effi(t),
				Json.str(t, "startdate")), Json.str(v, "vehiclename") + " 주행 " + Json.str(t, "startdate") + " ~ " + end(t).format(DB));
	}

	private Map<String, Object> deleteTrip(String vid, String tsid) {
		boolean gone = store.col("trips").removeIf(t -> vid.equals(t.get("vehicleid")) && String.valueOf(tsid).equals(Json.str(t, "tsid")));
		if (!gone) throw new Fail(0x0102, "no trip " + tsid);
		store.col("driving").removeIf(r -> vid.equals(r.get("vehicleid")) && String.valueOf(tsid).equals(Json.str(r, "tsid")));
		store.save("trips");
		store.save("driving");
		return Json.o();
	}

	List<Map<String, Object>> drivingRows(String vid, List<Object> tsids) {
		List<Map<String, Object>> out = new ArrayList<>();
		if (tsids == null) return out;
		for (Map<String, Object> r : store.col("driving"))
			if (vid.equals(r.get("vehicleid")) && tsids.contains(Json.str(r, "tsid"))) {
				Map<String, Object> c = new LinkedHashMap<>(r);
				c.remove("vehicleid");
				out.add(c);
			}
		out.sort(Comparator.comparing((Map<String, Object> r) -> Json.str(r, "tsid")).thenComparingLong(r -> Json.num(r, "ts", 0)));
		return out;
	}

	// ---------------------------------------------------------------- trips and their sums

	/** The vehicle's trips, oldest first. */
	List<Map<String, Object>> trips(String vid) {
		List<Map<String, Object>> l = Store.all(store.col("trips"), "vehicleid", vid);
		l.sort(Comparator.comparing(Records::start));
		return l;
	}

	static LocalDateTime start(Map<String, Object> t) {
		try {
			return LocalDateTime.parse(Json.str(t, "startdate"), DB);
		} catch (Exception e) {
			return BASE2000.plusSeconds(Json.num(t, "sts", 0));
		}
	}

	static LocalDateTime end(Map<String, Object> t) { return start(t).plusSeconds(Json.num(t, "ts", 0)); }

	static double effi(Map<String, Object> t) { return effi(Json.num(t, "dist", 0), Json.num(t, "fco", 0)); }

	static double effi(double dist, double fco) { return fco <= 0 ? 0 : dist / 1000.0 / (fco / 1e9); }

	static double cost(Map<String, Object> t, String fcoKey) { return Json.num(t, "x_fuelunitcost", 0) * Json.num(t, fcoKey, 0) / 1e9; }

	static LocalDate day8(String s, LocalDate def) {
		try { return LocalDate.parse(s, D8); } catch (Exception e) { return def; }
	}

	/** Trips whose start date (day) lies in [from, to]. */
	List<Map<String, Object>> between(String vid, LocalDate from, LocalDate to) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Map<String, Object> t : trips(vid)) {
			LocalDate d = start(t).toLocalDate();
			if (!d.isBefore(from) && !d.isAfter(to)) r.add(t);
		}
		return r;
	}

	Map<String, Object> sums(List<Map<String, Object>> l) {
		long ts = 0, dist = 0, fco = 0, idlts = 0, idlfco = 0, accts = 0, declts = 0, fctts = 0, accfco = 0;
		double cost = 0, idlcost = 0, acccost = 0;
		for (Map<String, Object> t : l) {
			ts += Json.num(t, "ts", 0); dist += Json.num(t, "dist", 0); fco += Json.num(t, "fco", 0);
			idlts += Json.num(t, "idlts", 0); idlfco += Json.num(t, "idlfco", 0); accts += Json.num(t, "accts", 0);
			declts += Json.num(t, "declts", 0); fctts += Json.num(t, "fctts", 0); accfco += Json.num(t, "accfco", 0);
			cost += cost(t, "fco"); idlcost += cost(t, "idlfco"); acccost += cost(t, "accfco");
		}
		return Json.o("cnt", (long) l.size(), "ts", ts, "dist", dist, "fco", fco, "idlts", idlts, "idlfco", idlfco,
				"fueleffi", effi(dist, fco), "cost", cost, "idlcost", idlcost, "accts", accts, "declts", declts,
				"fctts", fctts, "accfco", accfco, "acccost", acccost);
	}

	/** E2 qrth: summary of a date range, with the day list when "hs" is given (as the local qrth). */
	Map<String, Object> qrth(String vid, Map<String, Object> p) {
		LocalDate today = LocalDate.now();
		List<Map<String, Object>> l = between(vid, day8(Json.str(p, "startdate"), today), day8(Json.str(p, "enddate"), today));
		Map<String, Object> out = Json.o("summary", sums(l));
		if (p.containsKey("hs")) {
			Map<String, List<Map<String, Object>>> days = new java.util.TreeMap<>(Comparator.reverseOrder());
			for (Map<String, Object> t : l) days.computeIfAbsent(start(t).format(D8), k -> new ArrayList<>()).add(t);
			List<Object> dayhs = new ArrayList<>();
			for (Map.Entry<String, List<Map<String, Object>>> e : days.entrySet()) {
				Map<String, Object> s = sums(e.getValue());
				Map<String, Object> last = e.getValue().get(e.getValue().size() - 1);
				dayhs.add(Json.o("sdate", e.getKey(), "cnt", s.get("cnt"), "ts", s.get("ts"), "dist", s.get("dist"), "fco", s.get("fco"),
						"idlts", s.get("idlts"), "idlfco", s.get("idlfco"), "fueleffi", s.get("fueleffi"), "cost", s.get("cost"),
						"idlcost", s.get("idlcost"), "fueltype", Json.num(last, "x_fueltype", 0), "fuelprice", Json.num(last, "x_fuelunitcost", 0)));
			}
			out.put("dayhs", dayhs);
		}
		return out;
	}

	/** E3 qrigth: the trips of a range, newest first, at most 50 (as the local qrigth). */
	List<Object> ighs(String vid, Map<String, Object> p) {
		LocalDate today = LocalDate.now();
		String s = Json.str(p, "startdate") != null ? Json.str(p, "startdate") : Json.str(p, "sdate");
		String e = Json.str(p, "enddate") != null ? Json.str(p, "enddate") : Json.str(p, "edate");
		List<Map<String, Object>> l = between(vid, day8(s, today), day8(e, today));
		List<Object> out = new ArrayList<>();
		for (int i = l.size() - 1; i >= 0 && out.size() < 50; i--) {
			Map<String, Object> t = l.get(i);
			out.add(Json.o("tsid", t.get("tsid"), "sdate", start(t).format(D14), "startdate", start(t).format(DB),
					"enddate", end(t).format(DB), "idlfco", Json.num(t, "idlfco", 0), "idlts", Json.num(t, "idlts", 0),
					"ts", Json.num(t, "ts", 0), "dist", Json.num(t, "dist", 0), "fco", Json.num(t, "fco", 0),
					"cost", cost(t, "fco"), "idlcost", cost(t, "idlfco"), "fueleffi", effi(t), "accfco", Json.num(t, "accfco", 0),
					"accts", Json.num(t, "accts", 0), "fueltype", Json.num(t, "x_fueltype", 0), "fuelprice", Json.num(t, "x_fuelunitcost", 0)));
		}
		return out;
	}

	Map<String, Object> timelineInfo(String vid) {
		List<Map<String, Object>> l = trips(vid);
		return Json.o("result", Json.o("rlist_item_cnt", (long) l.size(), "rlist_min_occurdate", l.isEmpty() ? "" : start(l.get(0)).format(D14)));
	}

	/** E5 timeline: newest first; "startdate" pages to older trips, "enddate" to newer ones. */
	List<Object> timeline(String vid, Map<String, Object> p) {
		int cnt = (int) Json.num(p, "reqcnt", 20);
		if (cnt <= 0) cnt = 20;
		String older = Json.str(p, "startdate"), newer = Json.str(p, "enddate");
		List<Map<String, Object>> l = trips(vid);
		List<Object> out = new ArrayList<>();
		for (int i = l.size() - 1; i >= 0 && out.size() < cnt; i--) {
			Map<String, Object> t = l.get(i);
			String sd = start(t).format(D14), ed = end(t).format(D14);
			if (older != null && ed.compareTo(older) >= 0) continue;
			if (newer != null && sd.compareTo(newer) <= 0) continue;
			Map<String, Object> r = Json.o("tsid", t.get("tsid"), "sdate", sd, "edate", ed, "occurdate", sd, "ts", Json.num(t, "ts", 0),
					"sts", Json.num(t, "sts", 0), "dist", Json.num(t, "dist", 0), "fco", Json.num(t, "fco", 0), "cost", cost(t, "fco"),
					"fueleffi", effi(t));
			if (Json.dbl(t, "lati", 0) > 0 && Json.dbl(t, "lati", 0) < 90)
				r.put("destination", Json.o("lati", t.get("lati"), "longi", t.get("longi"), "addr", address(Json.dbl(t, "lati", 0), Json.dbl(t, "longi", 0))));
			out.add(r);
		}
		return out;
	}

	/** A9 tripdata item. */
	Map<String, Object> tripItem(Map<String, Object> t) {
		Map<String, Object> r = pick(t, TRIP_KEYS);
		r.remove("driversid");
		return r;
	}

	/** A9 parkingdata item: where a finished trip ended. */
	Map<String, Object> parkingItem(Map<String, Object> t) {
		if ("y".equals(t.get("running"))) return null;
		double la = Json.dbl(t, "lati", 999), lo = Json.dbl(t, "longi", 999);
		if (la < -90 || la > 90) return null;
		return Json.o("tsid", t.get("tsid"), "pkts", Json.num(t, "sts", 0) + Json.num(t, "ts", 0), "textaddr", address(la, lo),
				"textlang", "ko", "lati", la, "longi", lo, "alti", Json.dbl(t, "alti", 0), "parkingdate", end(t).format(DB),
				"gmt", Json.num(t, "gmt", 9));
	}

	/** A10 pathdata: the located points of one trip in time order. */
	List<Object> path(String vid, String tsid) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> r : drivingRows(vid, List.of(String.valueOf(tsid)))) {
			double la = Json.dbl(r, "lati", -1);
			if (la <= 0 || la > 90) continue;
			out.add(Json.o("lati", la, "longi", Json.dbl(r, "longi", 0), "dist", Json.num(r, "dist", 0), "ts", Json.num(r, "ts", 0)));
		}
		return out;
	}

	/** Odometer in metres: the last trip's end, else the registered base mileage. */
	long mileage(Map<String, Object> v) {
		List<Map<String, Object>> l = trips(Json.str(v, "vehicleid"));
		if (l.isEmpty()) return Json.num(v, "base_mileage", 0);
		Map<String, Object> t = l.get(l.size() - 1);
		return Json.num(t, "sdst", 0) + Json.num(t, "dist", 0);
	}

	/** A18: this week's fuel efficiency of every vehicle with trips, best first. */
	Map<String, Object> ranking(Map<String, Object> mine) {
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		List<Object[]> board = new ArrayList<>();
		double myEffi = 0;
		for (Map<String, Object> v : store.col("vehicles")) {
			Map<String, Object> s = sums(between(Json.str(v, "vehicleid"), monday, LocalDate.now()));
			if (Json.num(s, "cnt", 0) == 0 || Json.num(s, "fco", 0) <= 0) continue;
			double e = Json.dbl(s, "fueleffi", 0);
			Map<String, Object> owner = Store.find(store.col("accounts"), "usersid", v.get("owner"));
			board.add(new Object[] {v.get("vehicleid"), e, owner == null ? "-" : Json.str(owner, "username")});
			if (mine != null && v.get("vehicleid").equals(mine.get("vehicleid"))) myEffi = e;
		}
		board.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
		Map<String, Object> r = Json.o("myranking", 0L, "totalcnt", (long) board.size());
		double sum = 0, min = 0;
		for (int i = 0; i < board.size(); i++) {
			double e = (Double) board.get(i)[1];
			sum += e;
			min = i == 0 ? e : Math.min(min, e);
			if (mine != null && board.get(i)[0].equals(mine.get("vehicleid"))) r.put("myranking", (long) i + 1);
		}
		r.put("avr_fueleffi", board.isEmpty() ? 0.0 : sum / board.size());
		r.put("min_fueleffi", min);
		String[] place = {"top", "second", "third"};
		for (int i = 0; i < 3 && i < board.size(); i++) {
			r.put(place[i] + "_fueleffi", board.get(i)[1]);
			r.put(place[i] + "_username", board.get(i)[2]);
		}
		return Json.o("ranking", r, "thisweek", Json.o("fueleffi", myEffi, "startdate", monday.format(D8)));
	}

	/** The nearest shipped place, as a reverse geocoder would name the point. */
	String address(double lat, double lng) {
		Map<String, Object> best = nearest(lat, lng);
		return best == null ? null : Json.str(best, "addr");
	}

	Map<String, Object> nearest(double lat, double lng) {
		Map<String, Object> best = null;
		double bd = Double.MAX_VALUE;
		for (Map<String, Object> pl : store.refList("places.json", "places")) {
			double d = km(lat, lng, Json.dbl(pl, "lat", 0), Json.dbl(pl, "lng", 0));
			if (d < bd) { bd = d; best = pl; }
		}
		return best;
	}

	static double km(double la1, double lo1, double la2, double lo2) {
		double r = Math.toRadians(la2 - la1), o = Math.toRadians(lo2 - lo1);
		double a = Math.sin(r / 2) * Math.sin(r / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(o / 2) * Math.sin(o / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static Map<String, Object> pick(Map<String, Object> in, String[] keys) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String k : keys) if (in.containsKey(k)) r.put(k, in.get(k));
		return r;
	}

	private static String rowKey(Map<String, Object> r) { return r.get("tsid") + "/" + r.get("uid") + "/" + r.get("ts"); }

	private static boolean eq(Map<String, Object> a, Map<String, Object> b, String k) {
		return String.valueOf(a.get(k)).equals(String.valueOf(b.get(k)));
	}
}
