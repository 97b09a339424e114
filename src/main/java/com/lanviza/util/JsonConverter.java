/*
 * Converts Java collections and Android Bundles into org.json values. The Set and List overloads
 * copy elements into a JSONArray as they are; the Map and Bundle overloads copy key by key,
 * sending nested List, Map and Bundle values to JsonUtils and putting every other value unchanged.
 */
package com.lanviza.util;

import android.os.Bundle;

import com.lanviza.screenshot.JsonUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonConverter {

    public static JSONArray toJsonArray(Set set) {
        // A null set returns null rather than an empty array.
        if (null == set) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (Object obj : set) {
            jsonArray.put(obj);
        }

        return jsonArray;
    }

    public static JSONArray toJsonArray(List list) {
        JSONArray jsonArray = new JSONArray();

        for (Object obj : list) {
            jsonArray.put(obj);
        }

        return jsonArray;
    }

    public static JSONObject toJsonObject(Map map) throws JSONException {
        JSONObject json = new JSONObject();
        // Keys are taken as Strings; a map with keys of another type fails with ClassCastException
        // in the loop.
        Set<String> keys = map.keySet();

        for (String key : keys) {
            Object obj = map.get(key);
            if (obj instanceof List) {
                obj = JsonUtils.listToJsonArray((List) obj);
            } else if (obj instanceof Map) {
                obj = JsonUtils.mapToJson((Map) obj);
            } else if (obj instanceof Bundle) {
                obj = JsonUtils.bundleToJson((Bundle) obj);
            }

            // JSONObject.put removes the key when the value is null, so null entries are absent
            // from the result, and it throws JSONException for NaN or infinite doubles.
            json.put(key, obj);
        }

        return json;
    }

    public static JSONObject toJsonObject(Bundle bundle) throws JSONException {
        if (null == bundle) {
            return null;
        }

        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();

        for (String key : keys) {
            Object obj = bundle.get(key);
            if (obj instanceof List) {
                obj = JsonUtils.listToJsonArray((List) obj);
            } else if (obj instanceof Map) {
                obj = JsonUtils.mapToJson((Map) obj);
            } else if (obj instanceof Bundle) {
                obj = JsonUtils.bundleToJson((Bundle) obj);
            }

            json.put(key, obj);
        }

        return json;
    }
}
