package com.lanviza.screenshot;

import android.os.Bundle;

import com.lanviza.http.ResponseCallback;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public byte[] data;
    public Map values;
    public ResponseCallback callback;

    /**
     * Holds metadata, file bytes and a response callback, with no conversion done here.
     */
    public JsonUtils(Map metaData, byte[] fileData, ResponseCallback callback) {
        values = metaData;
        data = fileData;
        this.callback = callback;
    }

    /**
     * A null set gives null. Elements are added as they are, with no nested conversion.
     */
    public static JSONArray setToJsonArray(Set set) {
		if (set == null) {
            return null;
        }
		
		JSONArray jsonArray = new JSONArray();
		Iterator setIt = set.iterator();
		while (setIt.hasNext()) {
			jsonArray.put(setIt.next());
		}
		return jsonArray;
    }


    /**
     * Converts list to JSONArray
     *
     * @param list A list
     * @return JSONArray instance containing objects from the list
     */
    public static JSONArray listToJsonArray(List list) {
		JSONArray jsonArray = new JSONArray();
		Iterator listIt = list.iterator();
		while (listIt.hasNext()) {
			jsonArray.put(listIt.next());
		}
		return jsonArray;
    }

    /**
     * Converts map to JSONObject. Please note that JSON doesn't guarantee field order, thererfore
     * the JSONObject we create is only valid for key-value lookups.
     *
     * @param map The map to build JSON from
     * @return The resulting JSONObject instance
     */
    public static JSONObject mapToJson(Map map) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		Iterator keyIt = map.keySet().iterator();
		while (keyIt.hasNext()) {
			// Keys must be Strings, otherwise a ClassCastException is thrown.
			String key = (String) keyIt.next();
			Object value = map.get(key);

			// Lists, Maps and Bundles are converted recursively. A map that contains itself
			// recurses until the stack overflows.
			if (value instanceof List) {
				value = listToJsonArray((List) value);
			} else if (value instanceof Map) {
				value = mapToJson((Map) value);
			} else if (value instanceof Bundle) {
				value = bundleToJson((Bundle) value);
			}

			// In org.json, putting a null value removes the key, so null entries do not appear in
			// the result.
			jsonObject.put(key, value);
		}

		return jsonObject;
    }


    /**
     * Converts bundle to JSONObject. Please note that JSON doesn't guarantee field order, thererfore
     * the JSONObject we create is only valid for key-value lookups.
     *
     * @param b Bundle
     * @return JSONObject instance containing bundle data
     */
    public static JSONObject bundleToJson(Bundle b) throws JSONException {
        // A null Bundle gives null. As a nested value this means the key is dropped by put.
        if (b == null) {
            return null;
        }

		JSONObject jsonObject = new JSONObject();

		Iterator keyIt = b.keySet().iterator();
		while (keyIt.hasNext()) {
			String key = (String) keyIt.next();
			Object value = b.get(key);

			if (value instanceof List) {
				value = listToJsonArray((List) value);
			} else if (value instanceof Map) {
				value = mapToJson((Map) value);
			} else if (value instanceof Bundle) {
				value = bundleToJson((Bundle) value);
            }

			jsonObject.put(key, value);
		}

		return jsonObject;
    }


    public JsonUtils() {
		
	}
}
