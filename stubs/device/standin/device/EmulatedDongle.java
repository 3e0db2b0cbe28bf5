// Stand-in for the OBD-II Bluetooth dongle (a CZ3000- or CZ4000-class device on classic SPP) that
// the app's service talks to. It answers the line protocol as cruzplus/utils/SimpleSOD writes and reads it
// (single-line "+"/"-" replies, "*jnote" JSON replies ending in a line "."), keeps its own state
// (access code, settings, odometer, clock, trip counters, driving history, trouble codes, firmware
// blocks) and models a car: start() starts the engine, each tick() is TICK_SEC seconds of driving,
// stop() ends the trip, refuel() fills the tank while parked. A CZ4000 also sends its vehicle
// image ("vimage"): the text of one JSON
// object with the sections the app's translator yields (voem, vems1, vems2, vtpms0, vdpf0 for a
// diesel, vnames), computed from the car and the vehicle that the app's script set (vp0.fueltype,
// vp0.ftnk; without ftnk, the tank's level only). putInRange(...) puts one in Bluetooth range under
// Robolectric; that needs the shadows ShadowDongleAdapter, ShadowDongleDevice and ShadowDongleSocket.
// state() and restore(...) carry its whole state from one run to the next.
package standin.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

public class EmulatedDongle {
	/** Seconds of driving in one tick(). */
	public static final int TICK_SEC = 10;
	/** Access code of a new device, as the pairing screen first tries it. */
	static final String FACTORY_ACCESSID = "*0000";
	private static final String VIN = "KNAEM81ABCS000123";
	/** Speeds (km/h) at the end of successive ticks: pulling away, cruising, braking, idling. */
	private static final int[] SPEED_CYCLE = { 20, 50, 80, 80, 60, 30, 0, 0 };
	private static final double TANK_L = 55;
	/** Soot the particulate filter of a diesel holds when full (g), and what a km of driving adds. */
	private static final double SOOT_MAX_G = 30, SOOT_G_PER_KM = 1.5;
	/** Firmware blocks are checked zero-padded to this size (ScrConfigModifyDeviceFirmUpdateActivity). */
	private static final int FW_BLOCK = 1124;

	final String name;
	final String mac;
	/** "CZ3000", or "CZ4000" (protocol 2.00 and later: speed in m/h, the vehicle image). */
	final String devcode;
	final BluetoothDevice device;
	private final String serial;
	private int ver;
	private String accessId = FACTORY_ACCESSID;
	/** Values written with "*set section.key=value" that no state of its own holds. */
	private final Map<String, JSONObject> settings = new HashMap<>();

	private long odo = 41230000;
	private long odoAtClear = odo;
	private long clockBase;
	private long clockAt = System.currentTimeMillis();
	private boolean clockSynced;
	private double fuelL = 33;

	private boolean running;
	private int speed;
	private int rpm;
	private boolean fuelcut;
	private boolean accel;
	private long fco100ms;
	private int coolant = 200;
	private int engineSec;
	private int tickNo;
	/** The clock at the last tick (or start): a tick is the TICK_SEC seconds up to it. */
	private long tickAt;
	private double sootG = 22;
	/** Metres since the filter's last regeneration. */
	private long dpfDist = 412000;
	private boolean regen;
	/** Open links. */
	private int links;

	private final Trip global = new Trip();
	private Trip ignition = new Trip();
	private Trip today = new Trip();
	/** Driving records, newest first; the running trip stays until it has ended. */
	private final LinkedList<Trip> hs = new LinkedList<>();

	private final List<CarEcu> ecus = new ArrayList<>();
	private final JSONArray obdmsgs = new JSONArray();
	private final TreeMap<Integer, byte[]> fwBlocks = new TreeMap<>();

	EmulatedDongle(String name, String mac, String devcode, int ver, BluetoothDevice device) {
		this.name = name;
		this.mac = mac;
		this.devcode = devcode;
		this.ver = ver;
		this.device = device;
		this.serial = "CZ" + mac.replace(":", "").substring(6);
		ecus.add(new CarEcu(this, 0x7e0, new int[] { 0x01, 0x04, 0x05, 0x0c, 0x0d, 0x0f, 0x11, 0x1f, 0x2f, 0x31, 0x42, 0x46 }, "P0101", "P0300"));
		ecus.add(new CarEcu(this, 0x7e1, new int[] { 0x01, 0x0d }));
	}

	/**
	 * Puts a dongle named name (BLUETOOTH name, e.g. "cruzplus-3000") with address mac (prefix 00:13
	 * for the classic path) and firmware version ver (e.g. 105) in range: the adapter is switched
	 * on, the device is bonded, found by discovery and accepts RFCOMM connections.
	 */
	public static EmulatedDongle putInRange(String name, String mac, int ver) {
		return putInRange(name, mac, "CZ3000", ver);
	}

	/** putInRange(name, mac, ver) for a device of code devcode ("CZ3000", "CZ4000"). */
	public static EmulatedDongle putInRange(String name, String mac, String devcode, int ver) {
		BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
		ShadowDongleAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		ShadowDongleDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName(name);
		shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>();
		if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		EmulatedDongle dongle = new EmulatedDongle(name, mac, devcode, ver, device);
		shadowDevice.dongle = dongle;
		shadowAdapter.inRange.add(dongle);
		return dongle;
	}

	/** Sets the access code, as an earlier setup on another phone left it. */
	public synchronized void lock(String code) {
		accessId = code;
	}

	// ---------------------------------------------------------------- the car

	/** Ignition on and engine started: a new trip begins. */
	public synchronized void start() {
		if (running) return;
		running = true;
		rpm = 750;
		engineSec = 0;
		tickNo = 0;
		long now = clock();
		tickAt = now;
		if (global.sts == 0) global.begin(now, odo, 0);
		if (today.sts == 0 || today.sts / 86400 != now / 86400) {
			today = new Trip();
			today.begin(now, odo, global.fco);
		}
		ignition = new Trip();
		ignition.begin(now, odo, global.fco);
		ignition.tsid = Long.toString(now);
		ignition.running = true;
		hs.addFirst(ignition);
	}

	/** One interval of driving along SPEED_CYCLE: speed, rpm, fuel, distance, clock. Returns the metres driven. */
	public synchronized long tick() {
		if (!running) return 0;
		int v0 = speed;
		int v1 = SPEED_CYCLE[tickNo++ % SPEED_CYCLE.length];
		boolean cut = v1 < v0;
		double litresPerHour = cut ? 0 : 0.8 + 0.06 * v1 + (v1 > v0 ? 0.05 * (v1 - v0) : 0);
		long fco = Math.round(litresPerHour / 3600 * TICK_SEC * 1e9);
		long dist = Math.round((v0 + v1) / 2.0 / 3.6 * TICK_SEC);
		speed = v1;
		rpm = 750 + v1 * 16;
		fuelcut = cut;
		accel = v1 > v0;
		fco100ms = fco / (TICK_SEC * 10);
		odo += dist;
		fuelL -= fco / 1e9;
		// the tick is the TICK_SEC seconds up to now: the clock has run them, or runs them now
		if (clock() < tickAt + TICK_SEC) clockBase += tickAt + TICK_SEC - clock();
		tickAt = clock();
		engineSec += TICK_SEC;
		// the filter gathers soot with distance; it burns off at speed once it is 80% full, down to 20%
		boolean diesel = diesel();
		regen = diesel && (regen || sootG >= 0.8 * SOOT_MAX_G && v1 >= 60) && sootG > 0.2 * SOOT_MAX_G;
		if (diesel) sootG = Math.max(0, sootG + (regen ? -2 : dist * SOOT_G_PER_KM / 1000));
		dpfDist = regen ? 0 : dpfDist + dist;
		coolant = Math.min(900, coolant + 150);
		for (Trip t : new Trip[] { global, ignition, today }) t.add(dist, fco, v0, v1, cut);
		return dist;
	}

	/** Engine and ignition off: the trip ends and stays in the history until cleared. */
	public synchronized void stop() {
		running = false;
		ignition.running = false;
		speed = 0;
		rpm = 0;
		fuelcut = false;
		accel = false;
		fco100ms = 0;
		regen = false;
	}

	/** The tank filled while the car is parked. */
	public synchronized void refuel() {
		if (running) throw new IllegalStateException("the engine is running");
		fuelL = tank();
	}

	synchronized int speed() {
		return speed;
	}

	synchronized int rpm() {
		return rpm;
	}

	synchronized int coolant() {
		return coolant;
	}

	synchronized int engineSeconds() {
		return running ? engineSec : 0;
	}

	synchronized int fuelPercent() {
		return (int) Math.max(0, fuelL * 100 / tank());
	}

	/** The tank's litres and the fuel (2: diesel) that the vehicle script set, else the car's own. */
	private double tank() {
		return settings.containsKey("vp0") ? settings.get("vp0").optDouble("ftnk", TANK_L) : TANK_L;
	}

	private boolean diesel() {
		return settings.containsKey("vp0") && settings.get("vp0").optInt("fueltype") == 2;
	}

	synchronized int kmSinceClear() {
		return (int) ((odo - odoAtClear) / 1000);
	}

	synchronized int batteryDeciVolts() {
		return running ? 142 : 124;
	}

	/** A link is open: the app talks to it. */
	public synchronized boolean linked() {
		return links > 0;
	}

	synchronized void codesCleared() {
		odoAtClear = odo;
	}

	/** Seconds since 2000-01-01 00:00 local time: the last synctime plus the time passed since. */
	private long clock() {
		return clockBase + (System.currentTimeMillis() - clockAt) / 1000;
	}

	/** Trip counters: distances in metres, fuel in 1e-9 litres, times in seconds. */
	private static final class Trip {
		String tsid;
		long sts, sdst, sfco, ts, dist, fco, idlts, idlfco, accts, accfco, declts, fctts;
		boolean running;

		void begin(long sts, long sdst, long sfco) {
			this.sts = sts;
			this.sdst = sdst;
			this.sfco = sfco;
		}

		void add(long d, long f, int v0, int v1, boolean cut) {
			ts += TICK_SEC;
			dist += d;
			fco += f;
			if (v0 == 0 && v1 == 0) {
				idlts += TICK_SEC;
				idlfco += f;
			} else if (v1 > v0) {
				accts += TICK_SEC;
				accfco += f;
			} else if (cut) {
				fctts += TICK_SEC;
			} else if (v1 < v0) {
				declts += TICK_SEC;
			}
		}

		/** Fills t from a json() of an earlier run, the trip ended. */
		static Trip of(JSONObject o, Trip t) {
			t.tsid = o.optString("tsid", null);
			t.sts = o.optLong("sts");
			t.sdst = o.optLong("sdst");
			t.sfco = o.optLong("sfco");
			t.ts = o.optLong("ts");
			t.dist = o.optLong("dist");
			t.fco = o.optLong("fco");
			t.idlts = o.optLong("idlts");
			t.idlfco = o.optLong("idlfco");
			t.accts = o.optLong("accts");
			t.accfco = o.optLong("accfco");
			t.declts = o.optLong("declts");
			t.fctts = o.optLong("fctts");
			return t;
		}

		JSONObject json() throws JSONException {
			return new JSONObject().putOpt("tsid", tsid).put("sts", sts).put("sdst", sdst).put("sfco", sfco)
					.put("ts", ts).put("dist", dist).put("fco", fco).put("idlts", idlts).put("idlfco", idlfco)
					.put("accts", accts).put("accfco", accfco).put("declts", declts).put("fctts", fctts)
					.put("flags", running ? 0x08 : 0);
		}
	}

	// ---------------------------------------------------------------- the link

	/** Per-connection state. */
	private static final class Session {
		boolean authorized;
		boolean factoryUnlocked;
		boolean restart;
	}

	/** Serves one RFCOMM connection on its own thread: a command a "\r"-ended line, a reply a line. */
	void serve(final BytePipe fromApp, final BytePipe toApp) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Session s = new Session();
				StringBuilder line = new StringBuilder();
				synchronized (EmulatedDongle.this) {
					links++;
				}
				try {
					int c;
					while (!s.restart && (c = fromApp.in.read()) != -1) {
						if (c == '\r') {
							String reply = answer(line.toString(), s) + "\r";
							line.setLength(0);
							toApp.out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
						} else if (c != '\n') {
							line.append((char) c);
						}
					}
				} catch (IOException e) {
					// the app closed the link
				}
				fromApp.close();
				toApp.close();
				synchronized (EmulatedDongle.this) {
					links--;
				}
			}
		}, "dongle " + mac);
		t.setDaemon(true);
		t.start();
	}

	synchronized String answer(String line, Session s) {
		if (!line.startsWith("*")) return "-bad format";
		String cmd = line.substring(1).trim();
		String arg = "";
		int sp = cmd.indexOf(' ');
		if (sp > 0) {
			arg = cmd.substring(sp + 1).trim();
			cmd = cmd.substring(0, sp);
		}
		try {
			switch (cmd) {
				case "nop":
					return "+";
				case "access":
					s.authorized = arg.equals(accessId);
					return s.authorized ? "+ok" : "-denied [" + serial + "]";
				case "vid":
					return "+ " + devcode + " " + ver;
				default:
					if (!s.authorized) return "-locked";
					return command(cmd, arg, s);
			}
		} catch (RuntimeException | JSONException e) {
			return "-" + e.getMessage();
		}
	}

	private String command(String cmd, String arg, Session s) throws JSONException {
		switch (cmd) {
			case "jnote":
				return jnote(arg);
			case "set":
				for (String kv : arg.split("\\s+")) {
					int dot = kv.indexOf('.');
					int eq = kv.indexOf('=');
					if (dot < 1 || eq < dot) return "-format";
					set(kv.substring(0, dot), kv.substring(dot + 1, eq), kv.substring(eq + 1));
				}
				return "+";
			case "synctime":
				clockBase = Long.parseLong(arg);
				clockAt = System.currentTimeMillis();
				clockSynced = true;
				return "+";
			case "qrsync":
				return String.format("+ %d %d 0", clockSynced ? 0 : 1, ignition.running && ignition.sdst == 0 ? 1 : 0);
			case "rstodo":
				// the trip's start odometer from the current one
				ignition.sdst = odo - ignition.dist;
				return "+";
			case "clearhs":
				for (Trip t : new ArrayList<>(hs)) {
					if (!t.running) hs.remove(t);
				}
				return "+";
			case "envsave":
			case "btpinterval":
				return "+";
			case "unlock_load_factory":
				s.factoryUnlocked = true;
				return "+";
			case "load_factory":
				if (!s.factoryUnlocked) return "-locked";
				accessId = FACTORY_ACCESSID;
				settings.clear();
				return "+";
			case "vin":
				return "+ " + VIN;
			case "qrdtc":
				return "+" + String.join(",", ecus.get(0).stored);
			case "qrpdtc":
				return "+" + String.join(",", ecus.get(0).pending);
			case "cldtc":
				if (speed > 0) return "-conditions";
				for (CarEcu e : ecus) {
					e.stored.clear();
					e.pending.clear();
				}
				odoAtClear = odo;
				return "+";
			case "clobdtbl":
			case "clr_crmsgs":
			case "clr_call":
				while (obdmsgs.length() > 0) obdmsgs.remove(0);
				return "+";
			case "canw":
			case "obdw":
			case "udsw":
				return passThrough(cmd, arg);
			case "wb":
				return writeBlock(arg);
			case "wbcmplt":
				return completeFirmware(arg, s);
			default:
				return "-unknown";
		}
	}

	private void set(String section, String key, String value) throws JSONException {
		if (section.equals("dp0") && key.equals("accessid")) {
			accessId = value;
		} else if (section.equals("vodo0") && (key.equals("clodo") || key.equals("sodo")) || section.equals("pdata") && key.equals("odometer")) {
			odo = Long.parseLong(value);
		} else {
			JSONObject sec = settings.get(section);
			if (sec == null) settings.put(section, sec = new JSONObject());
			sec.put(key, value.matches("-?\\d{1,18}") ? (Object) Long.parseLong(value) : value);
		}
	}

	// ---------------------------------------------------------------- *jnote

	/** "{" + one line a section + "}", then a line ".": the reply shape SimpleSOD.writeJSonQuery reads. */
	private String jnote(String arg) throws JSONException {
		StringBuilder sb = new StringBuilder();
		for (String name : arg.split(",")) {
			name = name.trim();
			Object v = section(name);
			if (v == null) continue;
			// the link test's "btdummyN" answers under "btdummy"
			sb.append(sb.length() == 0 ? "{" : ",\r").append(JSONObject.quote(name.startsWith("btdummy") ? "btdummy" : name)).append(':').append(v);
		}
		return sb.length() == 0 ? "-unknown" : sb.append("}\r.").toString();
	}

	private Object section(String name) throws JSONException {
		JSONObject o;
		switch (name) {
			case "dp0":
				o = new JSONObject().put("dname", devcode).put("ver", ver).put("serial", serial);
				break;
			case "vp0":
				o = new JSONObject().put("odotype", 0).put("ctimesec", clock()).put("csid", "V3" + serial.substring(2))
						.put("vbvol", batteryDeciVolts()).put("coolant", coolant);
				break;
			case "vems0":
				o = new JSONObject().put("drvstart", running ? 1 : 0).put("igpw", running ? 1 : 0)
						.put("speed", ver < 200 ? speed : speed * 1000).put("rpm", rpm).put("fuelcut", fuelcut ? 1 : 0)
						.put("fco100ms", fco100ms).put("accel", accel ? 1 : 0).put("brake", fuelcut ? 1 : 0);
				break;
			case "vtms0": {
				int gear = speed == 0 ? 0 : Math.min(6, 1 + speed / 20);
				o = new JSONObject().put("gear_pos", gear).put("gpos", gear).put("tgear_pos", gear)
						.put("lockup", speed >= 60 ? 1 : 0).put("atfltemp", coolant - 100).put("temp_at", (coolant - 100) / 10);
				break;
			}
			case "vodo0":
				o = new JSONObject().put("clodo", odo).put("sodo", odo);
				break;
			case "pdata":
				o = new JSONObject().put("odometer", odo);
				break;
			case "net":
				o = new JSONObject().put("alive", running ? 1 : 0);
				break;
			case "vflt":
				o = new JSONObject().put("mil", ecus.get(0).stored.isEmpty() ? 0 : 1).put("cnt", ecus.get(0).stored.size());
				break;
			case "vtcs0":
				o = new JSONObject();
				break;
			case "trip":
				return new JSONArray().put(global.json()).put(ignition.json()).put(today.json());
			case "trip1":
				return ignition.json();
			case "trip2":
				return today.json();
			case "hs": {
				JSONArray a = new JSONArray();
				for (Trip t : hs) a.put(t.json());
				return a;
			}
			case "obdmsgs":
				return new JSONArray(obdmsgs.toString());
			case "vimage":
				return JSONObject.quote(image().toString());
			case "crmsgs":
				// no raw CAN messages of its own: the image carries what the app reads
				return JSONObject.quote("");
			case "lnflts":
			case "vmsgs":
			case "qrpkts":
				return new JSONArray();
			default:
				if (!name.startsWith("btdummy")) return null;
				// link test: n equal lines
				JSONArray a = new JSONArray();
				for (int i = Integer.parseInt(name.substring(7)); i > 0; i--) a.put("0123456789abcdef");
				return a;
		}
		JSONObject set = settings.get(name);
		for (Iterator<String> k = set == null ? null : set.keys(); k != null && k.hasNext(); ) {
			String key = k.next();
			o.put(key, set.get(key));
		}
		return o;
	}

	/** The vehicle image of a CZ4000: the sections the app reads, from the car as it is now. */
	private JSONObject image() throws JSONException {
		int km = (int) (odo / 1000);
		boolean diesel = diesel();
		// a vehicle script that set no tank size leaves it the tank's level alone: it can't tell the litres
		boolean amount = !settings.containsKey("vp0") || settings.get("vp0").has("ftnk");
		JSONObject voem = new JSONObject().put("spt_fueltnk_lv", 1).put("spt_fueltnk_amt", amount ? 1 : 0).put("spt_bsize", 1).put("spt_bold", 1)
				.put("spt_tpms", 1).put("spt_tpms_ps", 1).put("spt_eoil_life", 1).put("spt_dpf", diesel ? 1 : 0);
		JSONObject vems1 = new JSONObject().put("coolant", coolant / 10.0).put("bt_vol", batteryDeciVolts() / 10.0).put("fco100ms", fco100ms);
		// charge rises while the engine runs; the battery ages over 80,000 km, the oil over 10,000 km
		JSONObject vems2 = new JSONObject().putOpt("ftnk_cur", amount ? Math.round(fuelL * 10) / 10.0 : null).put("ftnk_lv", Math.round(fuelL * 1000 / tank()) / 10.0)
				.put("bsize", Math.min(100, 78 + engineSeconds() / 30)).put("bvol", batteryDeciVolts() / 10.0)
				.put("bold", 100 - km % 80000 / 2000).put("eoil_life", (10000 - km % 10000) / 100.0);
		// tyres warm up as the car drives; the tread wears out over 50,000 km
		double warm = Math.min(2.5, engineSeconds() / 120.0);
		JSONObject vtpms0 = new JSONObject().put("fl_ps", 34 + warm).put("fr_ps", 34.5 + warm).put("rl_ps", 33.5 + warm)
				.put("rr_ps", 32.5 + warm).put("tread_wn", km % 50000 > 45000 ? 1 : 0);
		JSONObject image = new JSONObject().put("voem", voem).put("vems1", vems1).put("vems2", vems2).put("vtpms0", vtpms0);
		if (diesel) {
			image.put("vdpf0", new JSONObject().put("percent", (int) (sootG * 100 / SOOT_MAX_G)).put("amnt_g", Math.round(sootG * 10) / 10.0)
					.put("drv_dst", dpfDist).put("total_dst", odo).put("regen", regen ? 1 : 0)
					.put("exhast_tmp", !running ? 40 : regen ? 620 : 180 + speed * 2));
		}
		return image.put("vnames", image.names());
	}

	// ---------------------------------------------------------------- state

	/** The whole state the device keeps (settings, odometer, clock, trips, history, trouble codes, firmware, the car's filter and fuel). */
	public synchronized JSONObject state() throws JSONException {
		JSONArray history = new JSONArray(), codes = new JSONArray();
		for (Trip t : hs) history.put(t.json());
		for (CarEcu e : ecus) codes.put(new JSONObject().put("stored", new JSONArray(e.stored)).put("pending", new JSONArray(e.pending)));
		return new JSONObject().put("accessid", accessId).put("ver", ver).put("settings", new JSONObject(settings)).put("odo", odo)
				.put("odoAtClear", odoAtClear).put("clock", clock()).put("at", System.currentTimeMillis()).put("clockSynced", clockSynced)
				.put("fuel", fuelL).put("soot", sootG).put("dpfDist", dpfDist).put("global", global.json()).put("ignition", ignition.json())
				.put("today", today.json()).put("hs", history).put("codes", codes);
	}

	/** Takes back a state() of an earlier run; the engine is off, and the clock has run on since. */
	public synchronized void restore(JSONObject st) throws JSONException {
		accessId = st.getString("accessid");
		ver = st.getInt("ver");
		JSONObject set = st.getJSONObject("settings");
		for (Iterator<String> k = set.keys(); k.hasNext(); ) {
			String section = k.next();
			settings.put(section, set.getJSONObject(section));
		}
		odo = st.getLong("odo");
		odoAtClear = st.getLong("odoAtClear");
		clockBase = st.getLong("clock");
		clockAt = st.getLong("at");
		clockSynced = st.getBoolean("clockSynced");
		fuelL = st.getDouble("fuel");
		sootG = st.getDouble("soot");
		dpfDist = st.getLong("dpfDist");
		Trip.of(st.getJSONObject("global"), global);
		ignition = Trip.of(st.getJSONObject("ignition"), new Trip());
		today = Trip.of(st.getJSONObject("today"), new Trip());
		JSONArray history = st.getJSONArray("hs");
		for (int i = 0; i < history.length(); i++) hs.add(Trip.of(history.getJSONObject(i), new Trip()));
		for (int i = 0; i < ecus.size(); i++) {
			JSONObject c = st.getJSONArray("codes").getJSONObject(i);
			ecus.get(i).stored.clear();
			ecus.get(i).pending.clear();
			for (int j = 0; j < c.getJSONArray("stored").length(); j++) ecus.get(i).stored.add(c.getJSONArray("stored").getString(j));
			for (int j = 0; j < c.getJSONArray("pending").length(); j++) ecus.get(i).pending.add(c.getJSONArray("pending").getString(j));
		}
	}

	// ---------------------------------------------------------------- CAN pass-through

	/**
	 * "canw ADDR BYTES" (answers go to jnote obdmsgs), "obdw ADDR BYTES" and
	 * "udsw REQ/RES [!FLAGS] BYTES" ("+ RESADDR BYTES", or "+" when no unit answers; to 7df, the
	 * answer from RES). BYTES start with the length byte. Flags "time|60|p" ask for the DTC-list
	 * reply that UDSCommHelper.queryDTC decodes; obdw, which takes no flags (the UDS path of an
	 * intensive, CZ4000), always answers that list.
	 */
	private String passThrough(String cmd, String arg) throws JSONException {
		String[] tok = arg.split("\\s+");
		String[] addrs = tok[0].split("/");
		int addr = Integer.parseInt(addrs[0], 16);
		int res = addrs.length > 1 ? Integer.parseInt(addrs[1], 16) : 0x7e8;
		int i = 1;
		boolean condensed = cmd.equals("obdw");
		if (tok.length > 1 && tok[1].startsWith("!")) {
			condensed = tok[1].contains("|60|");
			i++;
		}
		byte[] req = new byte[tok.length - i];
		for (int k = 0; k < req.length; k++) req[k] = (byte) Integer.parseInt(tok[i + k], 16);
		String reply = "+";
		for (CarEcu e : ecus) {
			// 7df: the OBD-II functional address, every unit hears it
			if (e.reqAddr != addr && addr != 0x7df) continue;
			byte[] frame = e.answer(req, condensed);
			if (frame == null) continue;
			if (cmd.equals("canw")) {
				obdmsgs.put(new JSONObject().put("a", Integer.toHexString(e.resAddr)).put("d", hex(frame, 8)));
			} else if (reply.length() == 1 || e.resAddr == res) {
				reply = "+ " + Integer.toHexString(e.resAddr) + " " + hex(frame, 0);
			}
		}
		return reply;
	}

	/** Lower-case hex bytes with spaces, padded with 00 to at least min bytes. */
	private static String hex(byte[] b, int min) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Math.max(b.length, min); i++) {
			if (i > 0) sb.append(' ');
			sb.append(String.format("%02x", i < b.length ? b[i] & 0xff : 0));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- firmware

	/** "wb IIICCCC<hex>": block III, CCCC the CRC of the block zero-padded to FW_BLOCK bytes. */
	private String writeBlock(String arg) {
		int index = Integer.parseInt(arg.substring(0, 3), 16);
		int crc = Integer.parseInt(arg.substring(3, 7), 16);
		byte[] data = new byte[(arg.length() - 7) / 2];
		for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(arg.substring(7 + i * 2, 9 + i * 2), 16);
		byte[] padded = new byte[Math.max(FW_BLOCK, data.length)];
		System.arraycopy(data, 0, padded, 0, data.length);
		if (crc16(0, padded, padded.length) != crc) return "-crc";
		fwBlocks.put(index, data);
		return "+ " + arg.substring(0, 3);
	}

	/**
	 * "wbcmplt NNNCCCC": NNN blocks written, CCCC the CRC of the whole image. A complete image is
	 * installed and the device restarts, dropping the link. An image starting with the line
	 * "CZFW CZ3000 VER" brings firmware version VER.
	 */
	private String completeFirmware(String arg, Session s) {
		int count = Integer.parseInt(arg.substring(0, 3), 16);
		int crc = Integer.parseInt(arg.substring(3, 7), 16);
		int size = 0;
		for (int i = 0; i < count; i++) size += fwBlocks.containsKey(i) ? fwBlocks.get(i).length : 0;
		byte[] image = new byte[size];
		int off = 0;
		for (int i = 0; i < count && fwBlocks.containsKey(i); i++) {
			byte[] b = fwBlocks.get(i);
			System.arraycopy(b, 0, image, off, b.length);
			off += b.length;
		}
		fwBlocks.clear();
		if (count == 0 || off != size || crc16(0, image, size) != crc) return "-image";
		String head = new String(image, 0, Math.min(size, 32), StandardCharsets.ISO_8859_1).split("\n")[0].trim();
		if (head.matches("CZFW " + devcode + " \\d+")) ver = Integer.parseInt(head.substring(devcode.length() + 6));
		s.restart = true;
		return "+";
	}

	/** CRC-16, polynomial 0x1021, most significant bit first. */
	private static int crc16(int crc, byte[] data, int len) {
		for (int i = 0; i < len; i++) {
			crc ^= (data[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
		}
		return crc & 0xffff;
	}
}
