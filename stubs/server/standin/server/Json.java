// Stand-in for the maker's servers: a small JSON reader and writer (org.json is not on the
// stand-in's class path). Objects are LinkedHashMap<String,Object>, arrays ArrayList<Object>,
// numbers Long or Double, plus String, Boolean and null.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
	private final String s;
	private int p;

	private Json(String s) { this.s = s; }

	public static Object parse(String text) {
		Json j = new Json(text.trim());
		Object v = j.value();
		j.ws();
		if (j.p != j.s.length()) throw new IllegalArgumentException("trailing text at " + j.p);
		return v;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> obj(String text) {
		Object v = parse(text);
		if (!(v instanceof Map)) throw new IllegalArgumentException("not a JSON object");
		return (Map<String, Object>) v;
	}

	private void ws() { while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++; }

	private Object value() {
		ws();
		if (p >= s.length()) throw new IllegalArgumentException("unexpected end");
		char c = s.charAt(p);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			p++; ws();
			if (s.charAt(p) == '}') { p++; return m; }
			while (true) {
				ws();
				String k = string();
				ws(); expect(':');
				m.put(k, value());
				ws();
				if (s.charAt(p) == ',') { p++; continue; }
				expect('}');
				return m;
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			p++; ws();
			if (s.charAt(p) == ']') { p++; return l; }
			while (true) {
				l.add(value());
				ws();
				if (s.charAt(p) == ',') { p++; continue; }
				expect(']');
				return l;
			}
		}
		if (c == '"') return string();
		if (s.startsWith("true", p)) { p += 4; return Boolean.TRUE; }
		if (s.startsWith("false", p)) { p += 5; return Boolean.FALSE; }
		if (s.startsWith("null", p)) { p += 4; return null; }
		int st = p;
		while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
		String n = s.substring(st, p);
		if (n.isEmpty()) throw new IllegalArgumentException("bad value at " + st);
		if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
			try { return Long.parseLong(n); } catch (NumberFormatException e) { /* fall through */ }
		}
		return Double.parseDouble(n);
	}

	private void expect(char c) {
		if (p >= s.length() || s.charAt(p) != c) throw new IllegalArgumentException("expected " + c + " at " + p);
		p++;
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(p++);
			if (c == '"') return b.toString();
			if (c != '\\') { b.append(c); continue; }
			char e = s.charAt(p++);
			switch (e) {
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; break;
				default: b.append(e);
			}
		}
	}

	public static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder b, Object v) {
		if (v == null) b.append("null");
		else if (v instanceof String) quote(b, (String) v);
		else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) b.append(',');
				first = false;
				quote(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<Object>) v) {
				if (!first) b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) b.append("0");
			else if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d).append(".0");
			else b.append(d);
		} else b.append(v);
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
			}
		}
		b.append('"');
	}

	// ---- small accessors used by the handlers ----

	/** Builds an object from key, value pairs. */
	public static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> map(Object v) {
		if (v instanceof Map) return (Map<String, Object>) v;
		if (v instanceof String && ((String) v).trim().startsWith("{")) {
			try { return obj((String) v); } catch (RuntimeException e) { return null; }
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static List<Object> list(Object v) {
		if (v instanceof List) return (List<Object>) v;
		if (v instanceof String && ((String) v).trim().startsWith("[")) {
			try { return (List<Object>) parse((String) v); } catch (RuntimeException e) { return null; }
		}
		return null;
	}

	public static String str(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? null : String.valueOf(v);
	}

	public static long num(Map<String, Object> m, String k, long def) {
		Object v = m == null ? null : m.get(k);
		if (v instanceof Number) return ((Number) v).longValue();
		if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
		if (v instanceof String) {
			try { return (long) Double.parseDouble(((String) v).trim()); } catch (NumberFormatException e) { return def; }
		}
		return def;
	}

	public static double dbl(Map<String, Object> m, String k, double def) {
		Object v = m == null ? null : m.get(k);
		if (v instanceof Number) return ((Number) v).doubleValue();
		if (v instanceof String) {
			try { return Double.parseDouble(((String) v).trim()); } catch (NumberFormatException e) { return def; }
		}
		return def;
	}

	/** Deep copy through the text form. */
	public static Object copy(Object v) { return v == null ? null : parse(write(v)); }
}
