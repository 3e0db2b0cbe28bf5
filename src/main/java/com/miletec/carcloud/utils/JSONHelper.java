package com.miletec.carcloud.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers over org.json that throw no checked exception. Values are matched by their text, so a
 * key holding the number 12 matches "12".
 */
public class JSONHelper {

	/**
	 * Value at a dotted path through nested objects, e.g. "vodo0.clodo". Null when a step is
	 * missing or is not an object.
	 */
	public static Object findValuebyDomain(JSONObject obj, String domain) {
		String[] names = domain.split("\\.");
		Object cur = obj;
		for (String name : names) {
			if (!(cur instanceof JSONObject))
				return null;
			cur = ((JSONObject) cur).opt(name);
		}
		return cur;
	}

	public static Object domainOpt(JSONObject obj, String domain) {
		return findValuebyDomain(obj, domain);
	}

	/**
	 * Copies every key of src into dst, replacing values of the same key. Nested values are
	 * shared, not cloned. Nothing happens when either is null.
	 */
	public static void softCopy(JSONObject dst, JSONObject src) {
		if (dst == null || src == null)
			return;
		Iterator<String> keys = src.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			silentPut(dst, key, src.opt(key));
		}
	}

	/**
	 * Removes every key, keeping the object itself, so holders of it see it empty.
	 */
	public static void clear(JSONObject obj) {
		if (obj == null)
			return;
		List<String> keys = new ArrayList<String>();
		Iterator<String> it = obj.keys();
		while (it.hasNext()) {
			keys.add(it.next());
		}
		for (String key : keys) {
			obj.remove(key);
		}
	}

	/**
	 * put() that ignores a failure, such as a NaN number. A null value removes the key.
	 */
	public static void silentPut(JSONObject obj, String key, Object value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
		}
	}

	/**
	 * An empty object when the text is null or not a JSON object.
	 */
	public static JSONObject silentCreateJSONObject(String text) {
		if (text != null) {
			try {
				return new JSONObject(text);
			} catch (JSONException e) {
			}
		}
		return new JSONObject();
	}

	/**
	 * Objects and arrays are indented by the given spaces; anything else is String.valueOf.
	 */
	public static String silentToString(Object obj, int indent) {
		try {
			if (obj instanceof JSONObject)
				return ((JSONObject) obj).toString(indent);
			if (obj instanceof JSONArray)
				return ((JSONArray) obj).toString(indent);
		} catch (JSONException e) {
		}
		return String.valueOf(obj);
	}

	private static boolean matches(JSONObject item, String key, String value) {
		return item != null && value != null && value.equals(item.optString(key, null));
	}

	/**
	 * First element whose key has the given value; null when none or the array is null.
	 */
	public static JSONObject findJSONObject(JSONArray array, String key, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (matches(item, key, value))
				return item;
		}
		return null;
	}

	public static JSONObject findJSONObject(JSONArray array, String key, int value) {
		return findJSONObject(array, key, Integer.toString(value));
	}

	public static JSONObject findJSONObject(List<JSONObject> list, String key, String value) {
		if (list != null) {
			for (JSONObject item : list) {
				if (matches(item, key, value))
					return item;
			}
		}
		return null;
	}

	public static boolean hasJSONObject(JSONArray array, String key, String value) {
		return findJSONObject(array, key, value) != null;
	}

	public static boolean hasJSONObject(List<JSONObject> list, String key, String value) {
		return findJSONObject(list, key, value) != null;
	}

	/**
	 * Every element whose key has the given value, in order; null when there is none.
	 */
	public static List<JSONObject> findAllJSONObject(List<JSONObject> list, String key, String value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (list != null) {
			for (JSONObject item : list) {
				if (matches(item, key, value))
					found.add(item);
			}
		}
		return found.isEmpty() ? null : found;
	}

	/**
	 * Every element whose key has the given value, in order; null when there is none.
	 */
	public static JSONArray findAllData(JSONArray array, String key, String value) {
		JSONArray found = new JSONArray();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (matches(item, key, value))
				found.put(item);
		}
		return found.length() == 0 ? null : found;
	}

	public static boolean containString(JSONArray array, String s) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optString(i).equals(s))
				return true;
		}
		return false;
	}

	/**
	 * Each left element gets the fields of the first right element with the same key value,
	 * replacing its own. Left elements without a match are left as they are.
	 */
	public static void leftJoinByStringKey(JSONArray left, JSONArray right, String key) {
		for (int i = 0; left != null && i < left.length(); i++) {
			JSONObject item = left.optJSONObject(i);
			if (item != null)
				softCopy(item, findJSONObject(right, key, item.optString(key, null)));
		}
	}

	/**
	 * Each left element gets, under siblingName, a new object with only the listed fields of the
	 * first right element with the same key value. Left elements without a match are left as they
	 * are.
	 */
	public static void leftSiblingJoinByStringKey(List<JSONObject> left, List<JSONObject> right, String key, String siblingName, String[] fields) {
		if (left == null)
			return;
		for (JSONObject item : left) {
			JSONObject match = item == null ? null : findJSONObject(right, key, item.optString(key, null));
			if (match == null)
				continue;
			JSONObject sibling = new JSONObject();
			for (String field : fields) {
				silentPut(sibling, field, match.opt(field));
			}
			silentPut(item, siblingName, sibling);
		}
	}

	public static JSONArray toJSONAryay(List<JSONObject> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (JSONObject item : list) {
				array.put(item);
			}
		}
		return array;
	}
}
