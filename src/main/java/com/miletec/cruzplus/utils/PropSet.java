/*
 * Keeps string properties in insertion order and converts them to and from several text forms.
 * Typed getters parse the stored string and fall back to a default (or -1 in the one-argument
 * forms) when the key is absent, maps to null, or fails to parse. Setters and the chained append
 * methods format values as strings before storing them. Loading merges into the existing map, so a
 * repeated name keeps the last value read.
 */
package com.miletec.cruzplus.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PropSet {
	/**
	 * LinkedHashMap makes keys(), toString and toJSONObject follow first-insertion order;
	 * re-putting a key keeps its position.
	 */
	private LinkedHashMap<String, String> _map;
	
	public PropSet() {
		_map = new LinkedHashMap<String, String>();
	}
	
	public PropSet(int initialCapacity) {
		_map = new LinkedHashMap<String, String>(initialCapacity);
	}
	
	public PropSet(String json) {
		this();
		loadPropSet(json);
	}
	
	public Set<String> keys() {
		return _map.keySet();
	}
	
	public String getProperty(String name) {
		return _map.get(name);
	}
	
	/**
	 * A key stored with a null value, as loading produces for an empty value, also yields
	 * defaultValue.
	 */
	public String getProperty(String name, String defaultValue) {
		String ret = _map.get(name);
		if (ret == null) {
			ret = defaultValue;
		}
		return ret;
	}
	
	public int getIntProperty(String name, int defaultValue) {
		String ret = _map.get(name);
		if (ret == null) {
			return defaultValue;
		}
		
		try {
			return Integer.parseInt(ret);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		} finally {
			
		}
	}
	
	/**
	 * Parses base 16 without a prefix, e.g. "ff" gives 255 while "0xff" and the int-overflowing
	 * "ffffffff" give defaultValue; "-1" reads back as -1.
	 */
	public int getHexIntProperty(String name, int defaultValue) {
		String ret = _map.get(name);
		if (ret == null) {
			return defaultValue;
		}
		
		try {
			return Integer.parseInt(ret, 16);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		} finally {
			
		}
	}
	
	public long getHexLongProperty(String name, long defaultValue) {
		String ret = _map.get(name);
		if (ret == null) {
			return defaultValue;
		}
		
		try {
			return Long.parseLong(ret, 16);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		} finally {
			
		}
	}
	
	public long getLongProperty(String name, long defaultValue) {
		String ret = _map.get(name);
		if (ret == null) {
			return defaultValue;
		}
		
		try {
			return Long.parseLong(ret);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		} finally {
			
		}
	}
	
	/**
	 * -1.0f is returned both for a missing key and for unparsable text, so it cannot be told apart
	 * from a stored -1.
	 */
	public float getFloatProperty(String name) {
		String ret = _map.get(name);
		if (ret == null) {
			return -1.0f;
		}
		
		try {
			return Float.parseFloat(ret);
		} catch (NumberFormatException nfe) {
			return -1.0f;
		} finally {
			
		}
	}
	
	public float getFloatProperty(String name, float defaultValue) {
		String ret = _map.get(name);
		if (ret == null) {
			return defaultValue;
		}
		
		try {
			return Float.parseFloat(ret);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		} finally {
			
		}
	}	
	
	public int getIntProperty(String name) {
		String ret = _map.get(name);
		if (ret == null) {
			return -1;
		}
		
		try {
			return Integer.parseInt(ret);
		} catch (NumberFormatException nfe) {
			return -1;
		} finally {
			
		}
	}
	
	/**
	 * Boolean.parseBoolean never throws: only "true" in any letter case gives true, and any other
	 * stored text gives false, not defaultValue.
	 */
	public boolean getBooleanProperty(String name, boolean defaultValue) {
		String ret = _map.get(name);
		if (ret == null) {
			return defaultValue;
		}
		
		try {
			return Boolean.parseBoolean(ret);
		} catch (Exception e) {
			return defaultValue;
		} finally {
			
		}
	}
	
	public double getDoubleProperty(String name, double defaultValue) {
		String ret = _map.get(name);
		if (ret == null) {
			return defaultValue;
		}
		
		try {
			return Double.parseDouble(ret);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		} finally {
			
		}
	}
	
	public String setProperty(String name, String value) {
		return _map.put(name, value);
	}
	
	public String setProperty(String name, boolean value) {
		return _map.put(name, Boolean.toString(value));
	}
	
	public String setProperty(String name, double value) {
		return _map.put(name, Double.toString(value));
	}
	
	public String setProperty(String name, int value) {
		return _map.put(name, Integer.toString(value));
	}
	
	public String setProperty(String name, long value) {
		return _map.put(name, Long.toString(value));
	}
	
	/**
	 * Negatives get a leading minus, e.g. 255 becomes "ff" and -1 becomes "-1", which the hex
	 * getters parse back.
	 */
	public String setPropertyWithHexFormat(String name, long value) {
		return _map.put(name, Long.toString(value, 16));
	}
	
	public String setPropertyWithHexFormat(String name, int value) {
		return _map.put(name, Integer.toString(value, 16));
	}

	public PropSet append(String name, String value) {
		_map.put(name, value);
		return this;
	}
	
	public PropSet append(String name, double value) {
		_map.put(name, Double.toString(value));
		return this;
	}
	
	public PropSet append(String name, int value) {
		_map.put(name, Integer.toString(value));
		return this;
	}
	
	public PropSet append(String name, long value) {
		_map.put(name, Long.toString(value));
		return this;
	}
	
	public PropSet append(String name, boolean value) {
		_map.put(name, Boolean.toString(value));
		return this;
	}
	
	public Iterator<String> keyIterator() {
		return _map.keySet().iterator();
	}
	
	public void clear() {
		_map.clear();
	}
	
	/**
	 * After this any method touching the map throws NullPointerException.
	 */
	public void destroy() {
		clear();
		_map = null;
	}
	
	public void loadJSONPropSet(String jsonString) {
		if (jsonString == null) {
			return;
		}
		
		// Splits on braces and on every comma, so a value containing a comma is cut there.
		String[] lines = jsonString.split("\\{|\\}|,");
		String name;
		String value;
		
		int colon;
		for (String line : lines) {
			if (line == null) {
				continue;
			}
			
			line = line.trim();
			// Only the first colon separates name from value, so "t:12:30" gives name t and value
			// "12:30"; pieces with no colon, like the empty ones around braces, are skipped.
			colon = line.indexOf(':');
			if (colon == -1) {
				continue;
			}
			
			name = line.substring(0, colon);
			if (name.length() > 2 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1);
			}
			value = line.substring(colon + 1).trim();
			if (value.length() == 0) {
				value = null;
			}
			
			_map.put(name, value);
		}
	}
	
	/**
	 * load name: value pairs separated by a comma followed by a line break. <br>
	 * head and tail char '{' '}' are allowed
	 */
	public void loadPropSet(String jsonString) {
		if (jsonString == null) {
			return;
		}
		
		// Splits only on a comma followed by \n or \r\n, so commas inside values survive; unlike
		// loadJSONPropSet, quotes around names are kept.
		String[] lines = jsonString.split("\\{|\\}|(,\\n)|(,\\r\\n)");
		String name;
		String value;
		
		int colon;
		for (String line : lines) {
			if (line == null) {
				continue;
			}
			
			line = line.trim();
			colon = line.indexOf(':');
			if (colon == -1) {
				continue;
			}
			
			name = line.substring(0, colon);
			value = line.substring(colon + 1).trim();
			if (value.length() == 0) {
				value = null;
			}
			
			_map.put(name, value);
		}
	}

	/**
	 * org.json drops a key whose value is null, so properties stored as null are absent from the
	 * result.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject ret = new JSONObject();
		try {
			for (Map.Entry<String, String> entry : _map.entrySet()) {
				ret.put(entry.getKey(), entry.getValue());
			}
			
			return ret;
		} finally {
			
		}
	}
	
	@Override
	public String toString() {
		// Produces the layout loadPropSet splits on, e.g. a=1 and b=null give
		// "{\r\na:1,\r\nb:\r\n}"; the empty value reads back as null.
		StringBuffer ret = new StringBuffer();
		try {
			int ix = 0;
			ret.append("{\r\n");
			for (Map.Entry<String, String> entry : _map.entrySet()) {
				if (ix++ != 0) {
					ret.append(",\r\n");
				}
				ret.append(entry.getKey())
				   .append(":");
				if (entry.getValue() != null) {
					ret.append(entry.getValue());
				}
			}
			ret.append("\r\n}");
			
			return ret.toString();
		} finally {
			ret.setLength(0);
		}
	}

	public static void JSONToProps(JSONObject jsonObject, PropSet props) {
		// Every double quote is removed, including those inside string values, before the pairs
		// are merged into props.
		String json = jsonObject.toString().replace("\"", "");
		props.loadJSONPropSet(json);
	}
}
