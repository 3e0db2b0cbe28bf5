// Stand-in for the maker's servers: the state store. Each collection of user state (accounts,
// sessions, apps, vehicles, trips, driving rows, parts, reports, messages, content counts) is one
// JSON file in the data folder, written on change; fixed reference data is read from the shipped
// files in stubs/server/data.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {
	final File dir;
	final File refDir;
	private final Map<String, List<Map<String, Object>>> cols = new HashMap<>();
	private final Map<String, Object> refs = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	public Store(File dir, File refDir) {
		this.dir = dir;
		this.refDir = refDir;
		dir.mkdirs();
	}

	/** A collection, loaded from <data>/<name>.json on first use. */
	@SuppressWarnings("unchecked")
	public synchronized List<Map<String, Object>> col(String name) {
		List<Map<String, Object>> l = cols.get(name);
		if (l == null) {
			l = new ArrayList<>();
			File f = new File(dir, name + ".json");
			if (f.exists()) {
				try {
					for (Object o : (List<Object>) Json.parse(read(f))) l.add((Map<String, Object>) o);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			cols.put(name, l);
		}
		return l;
	}

	public synchronized void save(String name) {
		File f = new File(dir, name + ".json");
		File tmp = new File(dir, name + ".json.tmp");
		try {
			Files.write(tmp.toPath(), Json.write(col(name)).getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static Map<String, Object> find(List<Map<String, Object>> l, String k, Object v) {
		if (v == null) return null;
		for (Map<String, Object> m : l) if (String.valueOf(v).equals(Json.str(m, k))) return m;
		return null;
	}

	public static List<Map<String, Object>> all(List<Map<String, Object>> l, String k, Object v) {
		List<Map<String, Object>> r = new ArrayList<>();
		if (v == null) return r;
		for (Map<String, Object> m : l) if (String.valueOf(v).equals(Json.str(m, k))) r.add(m);
		return r;
	}

	/** Reference data file of stubs/server/data, parsed once. */
	public synchronized Object ref(String file) {
		Object v = refs.get(file);
		if (v == null) {
			try {
				String t = read(new File(refDir, file));
				v = file.endsWith(".json") ? Json.parse(t) : t;
			} catch (IOException e) {
				throw new RuntimeException("reference data " + file + ": " + e);
			}
			refs.put(file, v);
		}
		return v;
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> refList(String file, String key) {
		List<Map<String, Object>> r = new ArrayList<>();
		Object v = ((Map<String, Object>) ref(file)).get(key);
		if (v != null) for (Object o : (List<Object>) v) r.add((Map<String, Object>) o);
		return r;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> refMap(String file, String key) {
		return (Map<String, Object>) ((Map<String, Object>) ref(file)).get(key);
	}

	/** Next number of a named counter, kept in counters.json. */
	public synchronized long next(String counter) {
		List<Map<String, Object>> l = col("counters");
		Map<String, Object> c = find(l, "name", counter);
		if (c == null) {
			c = Json.o("name", counter, "value", 1000L);
			l.add(c);
		}
		long n = Json.num(c, "value", 1000) + 1;
		c.put("value", n);
		save("counters");
		return n;
	}

	public String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	/** The AES key of the record cloud, made once per data folder (servspec.vsskey). */
	public synchronized String vssKey() {
		File f = new File(dir, "vsskey.txt");
		try {
			if (!f.exists()) {
				byte[] k = new byte[16];
				random.nextBytes(k);
				Files.write(f.toPath(), Base64.getEncoder().encodeToString(k).getBytes(StandardCharsets.US_ASCII));
			}
			return read(f).trim();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String hash(String salt, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] d = md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder s = new StringBuilder();
			for (byte x : d) s.append(String.format("%02x", x));
			return s.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
