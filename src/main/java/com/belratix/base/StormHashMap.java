/*
 * Reads values from a String-keyed HashMap as int, long, float, boolean, string, list or nested
 * map. When a key is missing or its value cannot be converted, it returns a default instead of
 * throwing. Numeric getters use a boxed value directly when the type matches and otherwise parse
 * its toString() form, so 42 and "42" both give 42. The list and map getters only cast and never
 * convert.
 */
package com.belratix.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StormHashMap extends HashMap<String, Object> {
	
	public static final StormHashMap EMPTY_MAP = new ImmutableStormHashMap();
	
	private static final long serialVersionUID = -6716264854954954958L;

	/**
	 * Each entry is written as (key=>value) with no separator, in HashMap iteration order. An
	 * empty map gives an empty string.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> me : entrySet()) {
			sb.append("(" + me.getKey() + "=>" + me.getValue() + ")");
		}
		return sb.toString(); 
	}
	
	/**
	 * A missing key and unparsable text such as "1.5" both give 0, so the result cannot tell them
	 * from a stored zero.
	 */
	public int getInt(String key) {
		Object v = get(key);
		if (v != null) {
			if (v instanceof Integer) return ((Integer)v).intValue();
			try {
				return Integer.parseInt(v.toString());
			} catch (NumberFormatException e) {}
		}
		return 0;
	}
	
	public long getLong(String key) {
		Object v = get(key);
		if (v != null) {
			if (v instanceof Integer) return ((Integer)v).intValue();
			if (v instanceof Long) return ((Long)v).longValue();
			try {
				return Long.parseLong(v.toString());
			} catch (NumberFormatException e) {}
		}
		return 0;
	}
	
	public float getFloat(String key) {
		Object v = get(key);
		if (v != null) {
			if (v instanceof Integer) return ((Integer) v).intValue();
			if (v instanceof Long) return ((Long) v).longValue();
			if (v instanceof Float) return ((Float) v).floatValue();
			try {
				return Float.parseFloat(v.toString());
			} catch (NumberFormatException e) {}
		}
		return 0;
	}
	
	/**
	 * A missing key gives false. Numbers and numeric text are true when non-zero, so "2" gives
	 * true. Other text is true only for "true" in any case, so "yes" gives false.
	 */
	public boolean getBoolean(String key) {
		boolean result = true;
		Object v = get(key);
		if (v != null) {
			if (v instanceof Boolean) result = ((Boolean) v).booleanValue();
			else if (v instanceof Integer) result = ((Integer) v).intValue() != 0;
			else if ("true".equalsIgnoreCase(v.toString())) result = true;
			else {
				try {
					result = Integer.parseInt(v.toString()) != 0;
				} catch (NumberFormatException e) {
					result = Boolean.parseBoolean(v.toString());
				}
			}
		}
		else {
			result = false;
		}
		return result;
	}
	
	public String getString(String key) {
		Object v = get(key);
		return (v != null) ? v.toString() : "";
	}
	
	public String getName(String key) {
		String name = getString(key);
		if (name.length() == 0) {
			name = "No Name";
		}
		return name;
	}
	
	/**
	 * This gives null for a missing key or a non-List value. The two-argument form returns def in
	 * those cases instead.
	 */
	public List<?> getArray(String key) {
		Object daoOb = get(key);
		List<?> daoVec  = (daoOb != null) ? 
						  (((daoOb instanceof List<?>) == true) ? (List<?>)daoOb : null)
						  : null;
		return daoVec;
	}
	
	public List<?> getArray(String key, List<?> def) {
		List<?> daoVec = def;
		Object daoOb = get(key);
		daoVec = (daoOb != null) ? 
				 (((daoOb instanceof List<?>) == true) ? (List<?>)daoOb : daoVec)
				 : daoVec;
		return daoVec;
	}
	
	public StormHashMap getDictionary(String key) {
		Object daoOb = get(key);
		StormHashMap daoDict = (daoOb != null) ? 
							   (((daoOb instanceof StormHashMap) == true) ? (StormHashMap)daoOb : null)
							   : null;
		return daoDict;
	}
	
	public StormHashMap getDictionary(String key, StormHashMap def) {
		StormHashMap daoDict = def;
		Object daoOb = get(key);
		daoDict = (daoOb != null) ? 
				  (((daoOb instanceof StormHashMap) == true) ? (StormHashMap)daoOb : daoDict) 
				  : daoDict;
		return daoDict;
	}
	
	/**
	 * This overloads equals(Object) rather than overriding it. A null value here matches a key
	 * that is absent from dict.
	 */
	public boolean equals(StormHashMap dict) {
		
		if (size() != dict.size()) {
			return false;
		}
		
		Iterator<String> it = keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Object ov1 = get(key);
			Object ov2 = dict.get(key);

			if (ov1 == null && ov2 != null) {
				return false;
			}
			if (ov1 != null && !ov1.equals(ov2)) {
				return false;
			}
		}

		return true;
	}
}
