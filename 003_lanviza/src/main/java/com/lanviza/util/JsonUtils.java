package com.lanviza.util;

import android.os.Bundle;

import com.lanviza.common.JsonCodec;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {

	/**
	 * A null set gives null, while the List version below throws on null.
	 */
	public static JSONArray toJsonArray(Set set){
		if(set == null){
			return null;
		}
		JSONArray jsonArray = new JSONArray();
		for(Object s : set){
			jsonArray.put(s);
		}
		return jsonArray;
	}

	public static JSONArray toJsonArray(List list){
		JSONArray jsonArray = new JSONArray();
		for(Object s : list){
			jsonArray.put(s);
		}
		return jsonArray;
	}

	/**
	 * Create JSONObject defined by map
	 * @param map Map which describes JSONObject structure
	 * @return JSONObject instance
	 * @throws JSONException
	 */
	public static JSONObject toJsonObject(Map map) {
		// Keys must be Strings; any other key type throws ClassCastException when read.
		JSONObject object = new JSONObject();
		Iterator<String> keys = (Iterator<String>) map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object v = map.get(key);
			// Expecting map values to be: List, Map, Bundle and None of them
			if (v instanceof List){
				v = JsonCodec.toJson((List)v);
			}
			else if(v instanceof Map){
				v = JsonCodec.toJson((Map)v);
			}
			else if(v instanceof Bundle){
				v = JsonCodec.toJson((Bundle)v);
			}
			// Other values are stored as-is. With org.json, a null value removes the key instead
			// of storing it.
			object.put(key, v);
		}
		return object;
	}

	/**
	 * Create JSONObject defined by bundle
	 * @param bundle Bundle which describes JSONObject structure
	 * @return JSONObject instance
	 * @throws JSONException
	 */
	public static JSONObject toJsonObject(Bundle bundle){
		// A null bundle gives null, unlike the Map version, which throws.
		if(bundle == null) {
			return null;
		}
		JSONObject object = new JSONObject();
		Iterator keys = bundle.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String)keys.next();
			Object v = bundle.get(key);
			// Expecting bundle values to be: List, Map, Bundle and None of them
			if (v instanceof List){
				v = JsonCodec.toJson((List)v);
			}
			else if(v instanceof Map){
				v = JsonCodec.toJson((Map)v);
			}
			else if(v instanceof Bundle){
				v = JsonCodec.toJson((Bundle)v);
			}
			// As with the Map version, only top-level values are converted here; nested ones go
			// through JsonCodec.
			object.put(key, v);
		}
		return object;
	}
}
