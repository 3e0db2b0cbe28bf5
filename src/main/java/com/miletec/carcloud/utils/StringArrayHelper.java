/*
 * Static conversions between strings, String arrays, collections and JSONArray. Empty collections
 * and empty JSONArrays give null rather than an empty array, and a null array input gives null or
 * false.
 */
package com.miletec.carcloud.utils;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;

public class StringArrayHelper {

	public static String[] splitWithTrim(String params, String delimiter) {
		if(params == null)
			return null;
		
		// The delimiter is a regular expression, so "|" or "." need escaping; "a, b ,c" with ","
		// gives a, b and c.
		String[] result = params.split(delimiter);
		
		if(result != null) {
			for(int i=0; i < result.length; i++) {
				if(result[i] != null)
					result[i] = result[i].trim();
			}
		}
		
		return result;
	}
	
	/**
	 * An empty set gives null; element order follows the HashSet's iteration order.
	 */
	public static String[] toArray(HashSet<String> set) {
		if(set.size() == 0 )
			return null;
		
		String[] array = new String[set.size()];
		set.toArray(array);
		return array;
	}

	public static String[] toArray(ArrayList<String> arrList) {
		if(arrList.size() == 0)
			return null;
		
		String[] array = new String[arrList.size()];
		arrList.toArray(array);
		return array;
	}
	
	/**
	 * Joins with no separator and skips null entries, so a, null and b give "ab".
	 */
	public static String merge(String[] array) {
		if(array == null)
			return null;
		
		StringBuilder sb = new StringBuilder();
		
		try {	
			for(int i=0; i < array.length; i++) {
				if(array[i] != null)
					sb.append(array[i]);
			}
			
			return sb.toString();
		}
		finally {
			// Runs after toString has already built the returned string, so the result is
			// unaffected.
			sb.setLength(0);
		}
	}
	
	public static String[] toArray(JSONArray jsonArray) {
		if(jsonArray == null || jsonArray.length() == 0)
			return null;
		
		int nrow = jsonArray.length();
		String[] array = new String[nrow];
	
		for(int i=0; i < nrow; i++){
			array[i] = jsonArray.optString(i);
		}
		return array;
	}
	
	public static boolean contains(String[] array, String value) {
		if(array == null)
			return false;
		
		// A null value matches a null element; otherwise equals is used, so null elements never
		// match.
		if(value == null) {
			for(int i=0; i < array.length; i++) {
				if(array[i] == null)
					return true;
			}
			
			return false;
		}
		else {
			for(int i=0; i < array.length; i++) {
				if(value.equals(array[i]))
					return true;
			}
		
			return false;
		}
	}
}
