/*
 * Static helpers around org.json that read, write and reshape JSONObject and JSONArray data. Most
 * readers go through exGet. It walks a dot-separated path through nested object keys and array
 * indexes, and it returns null instead of throwing. The typed getters, lookups, grouping and
 * sorting all build on exGet, so a change to its path rules changes every one of them. Writers
 * such as put, exPut and copyProps catch and print their exceptions rather than pass them on. The
 * list, map and array converters build new containers and skip null inputs where they check for
 * them.
 */
package com.zenlatro.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	/**
	 * Predicate used by filterArray; it receives null for array elements that are not objects.
	 */
	public static interface Filter {
		public boolean test(JSONObject json);
	}

	/**
	 * Returns null rather than throwing when the text is not a JSON object; strToJSON throws
	 * instead.
	 */
	public static JSONObject parseJSON(String jsonString) {
		try {
			return new JSONObject(jsonString);
		} catch (JSONException e) {
			return null;
		}
	}

	public static void put(JSONObject json, String key, Object value) {
		if (json != null) {
			try {
				json.put(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The last path segment is the key, and everything before it must already resolve to an object
	 * through exGetJSON, e.g. "a.b.c" stores key "c" in the object at "a.b". Missing parents are
	 * not created: leaf is null, the resulting exception is caught and printed, and nothing is
	 * stored.
	 */
	public static void exPut(JSONObject json, String path, Object value) {
		try {
			int i = path.lastIndexOf(".");
			if (i == -1) {
				json.put(path, value);
			} else {
				String branch = path.substring(0, i);
				JSONObject leaf = exGetJSON(json, branch);
				leaf.put(path.substring(i + 1), value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Text that Utils.isEmptyString accepts yields a new empty object; any parse failure is
	 * wrapped in a RuntimeException.
	 */
	public static JSONObject strToJSON(String string) {
		try {
			if (Utils.isEmptyString(string)) {
				return new JSONObject();
			}
			return new JSONObject(string);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	//根据路径取值(现在可用.'. 表示空key的）
	public static Object exGet(JSONObject source, String path) {
		//path不能为空
		if (source != null && path != null) {
			try {
				//为空或者以.结尾的补上
				if (path.length() == 0 || path.charAt(path.length() - 1) == '.') {
					// String.split drops trailing empty strings, so a trailing dot would lose its
					// empty last key; appending the ' marker keeps it. For example, "a." becomes
					// "a.'" and reads key "" under "a", and an empty path reads key "" of source.
					path += "'";
				}
				// Splits on literal dots; an empty segment from ".." also reads key "", the same
				// as the ' marker.
				String[] paths = path.split("\\.");
				Object r = source;
				for (String p : paths) {
					//字符串'为空key
					if ("'".equals(p)) {
						p = "";
					}
					// Each segment steps one level: objects by key through opt, which yields null
					// when the key is absent, and arrays by numeric index, e.g. "items.0.name". A
					// stored JSON null comes back as JSONObject.NULL, which callers see as
					// non-null.
					if (r instanceof JSONObject) {
						r = ((JSONObject) r).opt(p);
					} else if (r instanceof JSONArray) {
						// A non-numeric segment throws NumberFormatException, which the empty
						// catch turns into a null result.
						r = ((JSONArray) r).opt(Integer.parseInt(p));
					} else {
						//r没有对应子类继续取值, 返回空值
						return null;
					}
				}
				return r;
			} catch (Exception e) {
			}
		}
		return null;
	}

	public static Object exGet(JSONObject source, String path, Object defValue) {
		Object v = exGet(source, path);
		return v == null ? defValue : v;
	}

	/**
	 * JSONObject.NULL counts as a value here, because exGet returns it as a non-null object.
	 */
	public static boolean hasValue(JSONObject source, String path) {
		return exGet(source, path) != null;
	}

	/**
	 * Any non-object result, including a missing path, yields null, so callers cannot tell missing
	 * from mistyped.
	 */
	public static JSONObject exGetJSON(JSONObject source, String path) {
		Object v = exGet(source, path);
		return v instanceof JSONObject ? (JSONObject) v : null;
	}
	
	public static JSONObject exGetJSON(JSONObject source, String path, JSONObject defValue) {
		JSONObject v = exGetJSON(source, path);
		return v == null ? defValue : v;
	}

	public static JSONArray exGetArray(JSONObject source, String path) {
		Object v = exGet(source, path);
		return v instanceof JSONArray ? (JSONArray) v : null;
	}
	
	/**
	 * Delegates to jsonArrayToList, so a missing array yields an empty list and non-object
	 * elements become null entries.
	 */
	public static List<JSONObject> exGetList(JSONObject source, String path) {
		return jsonArrayToList(exGetArray(source, path));
	}
	
	public static int exGetArrayLength(JSONObject source, String path) {
		JSONArray v = exGetArray(source, path);
		return v == null ? 0 : v.length();
	}

	/**
	 * Any present value is rendered through toString, so numbers and nested objects come back as
	 * their text.
	 */
	public static String exGetString(JSONObject source, String path, String defValue) {
		Object v = exGet(source, path);
		return v != null ? v.toString() : defValue;
	}

	public static String exGetString(JSONObject source, String path) {
		return exGetString(source, path, "");
	}

	public static String exGetStringOfLang(JSONObject source, String path, String lang) {
		return exGetStringOfLang(source, path, lang, "");
	}

	public static String exGetStringOfLang(JSONObject source, String path, String lang, String defValue) {
		// Reads path.lang, or path.' (the empty key) when lang is empty, and falls back to the
		// empty-key entry when that read is blank. For example, with {"t":{"en":"Hi","":"Hola"}},
		// path "t" and lang "fr" return "Hola".
		String v = exGetString(source, path + "." + (Utils.isEmptyString(lang) ? "'" : lang), "");
		return Utils.isEmptyString(v) ? exGetString(source, path + ".'", defValue) : v;
	}

	/**
	 * defValue applies only when the path is missing or an exception escapes; a present value goes
	 * to Utils.parseInt with 0 as its fallback.
	 */
	public static int exGetInt(JSONObject source, String path, int defValue) {
		try {
			Object v = exGet(source, path);
			return v == null ? defValue : Utils.parseInt(v.toString(), 0);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static int exGetInt(JSONObject source, String path) {
		return exGetInt(source, path, 0);
	}

	/**
	 * As in exGetInt, a present value is parsed with 0 as its fallback, not defValue.
	 */
	public static double exGetDouble(JSONObject source, String path, double defValue) {
		try {
			Object v = exGet(source, path);
			return v == null ? defValue : Utils.parseDouble(v.toString(), 0);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static double exGetDouble(JSONObject source, String path) {
		return exGetDouble(source, path, 0);
	}

	public static boolean exGetBoolean(JSONObject source, String path, boolean defValue) {
		try {
			Object v = exGet(source, path);
			// Boolean.parseBoolean gives true only for "true" in any case, so any other present
			// value such as "1" or "yes" gives false, not defValue.
			return v == null ? defValue : Boolean.parseBoolean(v.toString());
		} catch (Exception e) {
			return defValue;
		}
	}

	public static boolean exGetBoolean(JSONObject source, String path) {
		return exGetBoolean(source, path, false);
	}
	
	public static void copyProps(JSONObject source, JSONObject target) {
		copyProps(source, target, null);
	}
	
	/**
	 * With props null, every source key is copied. With a list, each named key is copied when
	 * present and removed from target when absent, so target mirrors source for those keys.
	 */
	public static void copyProps(JSONObject source, JSONObject target, String[] props) {
		if (source == null || target == null) {
			return;
		}
		try {
			if (props == null) {
				// The array is sized to the key count and filled in iterator order.
				props = new String[source.length()];
				int i = 0;
				Iterator<String> keys = source.keys();
				while (keys.hasNext()) {
					props[i] = keys.next();
					i++;
				}
			}
			for (String property : props) {
				if (source.has(property)) {
					target.put(property, source.opt(property));
				} else {
					target.remove(property);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies only top-level keys and puts the same instances that opt returns, so nested objects
	 * and arrays are shared with source. A null source throws inside the try, the exception is
	 * printed, and the method returns null.
	 */
	public static JSONObject cloneJSON(JSONObject source) {
		try {
			JSONObject target = new JSONObject();
			Iterator<String> keys = source.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				target.put(key, source.opt(key));
			}
			return target;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**创建JSONObject
	 * @param params key1, value1, key2, value2, key3, value3...
	 * @return 返回合成的JSONObject
	 */
	public static JSONObject createJSON(Object... params) {
		// Reads params as key/value pairs, so the count must be even. Each key goes through
		// toString, and each pair goes through put, which prints rather than throws when a value
		// is rejected.
		JSONObject json = new JSONObject();
		for (int i = 0; i < params.length; i += 2) {
			put(json, params[i].toString(), params[i + 1]);
		}
		return json;
	}

	/**
	 * Adds one entry per element; elements that are not objects become null, so the list length
	 * always equals the array length.
	 */
	public static List<JSONObject> jsonArrayToList(JSONArray array) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.optJSONObject(i));
			}
		}
		return list;
	}

	public static List<Object> simpleArrayToList(JSONArray array) {
		List<Object> list = new ArrayList<Object>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.opt(i));
			}
		}
		return list;
	}

	/**
	 * The key is the value at keyPath in each element. A later element with the same key replaces
	 * the earlier one, and elements lacking the key share the null key.
	 */
	public static Map<Object, JSONObject> jsonArrayToMap(JSONArray array, String keyPath) {
		Map<Object, JSONObject> map = new HashMap<Object, JSONObject>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				map.put(JSONUtils.exGet(json, keyPath), json);
			}
		}
		return map;
	}
	
	/**根据指定的路径对一JSONArray的json进行分组
	 * @param array Array of JSONObject
	 * @param groupBy 分组路径，支持原生的.'.处理
	 * @return 返回[{<groupBy>:XXX,list:[JSON,JSON...]},{<groupBy>:YYY,list:[JSON,JSON...]}...]
	 */
	public static List<JSONObject> groupJsonArray(JSONArray array, String groupBy) {
		List<JSONObject> groups = new ArrayList<JSONObject>();
		if (array != null) {
			// The LinkedHashMap finds an existing group by key, while groups keeps the groups in
			// first-seen order. For example, [{t:"a"},{t:"b"},{t:"a"}] grouped by "t" gives
			// [{t:"a",list:[#0,#2]},{t:"b",list:[#1]}].
			Map<Object, JSONObject> map = new LinkedHashMap<Object, JSONObject>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				Object groupKey = exGet(json, groupBy);
				JSONObject group = map.get(groupKey);
				if (group == null) {
					// The key is stored under the literal groupBy string, not nested along its
					// path, so "a.b" becomes one key named "a.b".
					group = createJSON(groupBy, groupKey, "list", new JSONArray());
					map.put(groupKey, group);
					groups.add(group);
				}
				exGetArray(group, "list").put(json);
			}
		}
		return groups;
	}
	
	/**根据指定的路径对一List的json进行分组
	 * @param list List of JSONObject
	 * @param groupBy 分组路径，支持原生的.'.处理
	 * @return 返回[{<groupBy>:XXX,list:[JSON,JSON...]},{<groupBy>:YYY,list:[JSON,JSON...]}...]
	 */
	public static List<JSONObject> groupJsonList(List<JSONObject> list, String groupBy) {
		return groupJsonArray(listToJsonArray(list), groupBy);
	}

	public static Map<String, Object> jsonToMap(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();
		// A null json throws NullPointerException here, whereas jsonKeys returns an empty list.
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			map.put(key, json.opt(key));
		}
		return map;
	}

	public static List<String> jsonKeys(JSONObject json) {
		List<String> list = new ArrayList<String>();
		if (json != null) {
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				list.add(it.next());
			}
		}
		return list;
	}

	public static JSONArray listToJsonArray(List list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (Object value : list) {
				array.put(value);
			}
		}
		return array;
	}

	public static JSONArray listToJsonArray(Object[] list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (Object value : list) {
				array.put(value);
			}
		}
		return array;
	}

	public static JSONArray mergeArray(JSONArray first, JSONArray second) {
		JSONArray newArray = new JSONArray();
		// Null arrays are skipped, so merging with null yields a copy of the other array's
		// elements.
		for (JSONArray array : new JSONArray[] { first, second }) {
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					newArray.put(array.opt(i));
				}
			}
		}
		return newArray;
	}

	/** Find a JSON in JSONArray
	 * @param array JSONArray to be found
	 * @param key Key of the condition
	 * @param value Value of the condition
	 * @return Found JSON if available, null otherwise
	 */
	public static JSONObject findFromArray(JSONArray array, String key, Object value) {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				Object keyValue = exGet(item, key);
				// Matching is by identity or equals, so types must agree: an Integer 1 does not
				// equal a Long 1. A null value matches the first element lacking the key,
				// including non-object elements.
				if ((value == keyValue) || (value != null && value.equals(keyValue))) {
					return item;
				}
			}
		}
		return null;
	}
	
	/** Find a JSON in List
	 * @param list JSONObject list to be found
	 * @param key Key of the condition
	 * @param value Value of the condition
	 * @return Found JSON if available, null otherwise
	 */
	public static JSONObject findFromList(List<JSONObject> list, String key, Object value) {
		if (list != null) {
			for (JSONObject item : list) {
				Object keyValue = exGet(item, key);
				if ((value == keyValue) || (value != null && value.equals(keyValue))) {
					return item;
				}
			}
		}
		return null;
	}
	
	/** Sort List, put the items in array first
	 * @param list JSONObject list to be sorted
	 * @param key Key of the condition
	 * @param array Array for sort
	 * @return Sorted list
	 */
	public static List<JSONObject> sortList(List<JSONObject> list, String key, JSONArray array) {
		// Items matching the defining array come first, in its order, each found as findFromList's
		// first match. The remaining items follow in list order. A value repeated in the defining
		// array adds its item twice, while the contains check keeps already placed items out of
		// the second loop.
		List<JSONObject> sortedList = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = findFromList(list, key, array.opt(i));
			if (item != null) {
				sortedList.add(item);
			}
		}
		for (JSONObject item : list) {
			if (!sortedList.contains(item)) {
				sortedList.add(item);
			}
		}
		return sortedList;
	}
	
	/** Sort JSONArray, put the items in defineArray first
	 * @param array JSONArray to be sorted
	 * @param key Key of the condition
	 * @param defineArray Array for sort
	 * @return Sorted array in List
	 */
	public static List<JSONObject> sortJsonArray(JSONArray array, String key, JSONArray defineArray) {
		// Uses the same ordering as sortList, reading defining values through findFromArray and
		// the remainder from array in its own order.
		List<JSONObject> sortedList = new ArrayList<JSONObject>();
		for (int i = 0; i < defineArray.length(); i++) {
			JSONObject item = findFromArray(array, key, defineArray.opt(i));
			if (item != null) {
				sortedList.add(item);
			}
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (!sortedList.contains(item)) {
				sortedList.add(item);
			}
		}
		return sortedList;
	}

	public static JSONArray filterArray(JSONArray source, Filter filter) {
		JSONArray array = new JSONArray();
		for(int i = 0; i < source.length(); i++){
			// Elements that are not objects reach the filter as null.
			if(filter.test(source.optJSONObject(i))){
				array.put(source.optJSONObject(i));
			}
		}
		return array;
	}

	public static boolean isEmptyArray(JSONArray array) {
		return array == null || array.length() == 0;
	}
	
	/**将JSONArray的简单内容拼接为字符串
	 * @param array 简单类型为内容的JSONArray
	 * @param splitter 拼接字符串
	 * @return 拼接好的字符串
	 */
	public static String join(JSONArray array, String splitter) {
		if (array == null || array.length() == 0) {
			return "";
		}

		int length = array.length();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				sb.append(splitter);
			}
			// Each element is appended through StringBuilder.append(Object), e.g. [1,"a",true]
			// joined with "," gives "1,a,true".
			sb.append(array.opt(i));
		}
		return sb.toString();
	}

	/**创建JSONArray
	 * @param objects 以逗","隔开的object
	 * @return 返回JSONArray
	 */
	public static JSONArray createArray(Object... objects){
		JSONArray array = new JSONArray();
		for(int i = 0; i < objects.length; i++){
			array.put(objects[i]);
		}
		return array;
	}
}
