package com.peldatix;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the arguments the page passes to the plugin without throwing: a missing or null value
 * gives "", 0, an empty array or null (for an object).
 */
public class ParseUtils {
    private static final String TAG = "ParseUtils";

    private static ParseUtils instance;

    public static synchronized ParseUtils getInstance() {
        if (instance == null) {
            instance = new ParseUtils();
        }
        return instance;
    }

    private ParseUtils() {
    }

    /**
     * @return the element as text (an object or array as its JSON), "" when missing or null
     */
    public String safeJSONArray2String(JSONArray array, int index) {
        if (array == null || array.isNull(index)) {
            return "";
        }
        return array.optString(index, "");
    }

    /**
     * @return the first element as an object
     */
    public JSONObject safeJSONArray2JSONObject(JSONArray array) {
        return safeJSONArray2JSONObject(array, 0);
    }

    /**
     * @return the element as an object (also when it is JSON text), null when it is none
     */
    public JSONObject safeJSONArray2JSONObject(JSONArray array, int index) {
        if (array == null || array.isNull(index)) {
            return null;
        }
        Object value = array.opt(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                Log.e(TAG, "not an object: " + value);
            }
        }
        return null;
    }

    public String safeJSONObject2String(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return "";
        }
        return object.optString(key, "");
    }

    public int safeJSONObject2Int(JSONObject object, String key) {
        if (object == null) {
            return 0;
        }
        return object.optInt(key, 0);
    }

    public int[] safeJSONObject2ArrInt(JSONObject object, String key) {
        JSONArray array = object == null ? null : object.optJSONArray(key);
        if (array == null) {
            return new int[0];
        }
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optInt(i, 0);
        }
        return values;
    }

    public String[] safeJSONObject2ArrString(JSONObject object, String key) {
        JSONArray array = object == null ? null : object.optJSONArray(key);
        if (array == null) {
            return new String[0];
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.isNull(i) ? "" : array.optString(i, "");
        }
        return values;
    }

    /**
     * @return the value of key in the JSON object text json, "" when it has none or is no object
     */
    public String safeString2JSONObject(String json, String key) {
        if (json == null || json.isEmpty()) {
            return "";
        }
        try {
            return safeJSONObject2String(new JSONObject(json), key);
        } catch (JSONException e) {
            Log.e(TAG, "not an object: " + json);
            return "";
        }
    }
}
