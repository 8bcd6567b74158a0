package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

/**
 * Null-safe reads from org.json values. A missing or mistyped value gives the fallback's result.
 */
public final class JsonHelper {
    private JsonHelper() {
    }

    public static int optInt(JSONObject json, String key) {
        return json.optInt(key);
    }

    public static JSONArray optArray(JSONObject json, String key, Function0<JSONArray> fallback) {
        JSONArray array = json.optJSONArray(key);
        return array != null ? array : fallback.invoke();
    }

    public static JSONArray optArray(JSONArray json, int index, Function0<JSONArray> fallback) {
        JSONArray array = json.optJSONArray(index);
        return array != null ? array : fallback.invoke();
    }

    public static String optString(JSONObject json, String key, Function0<String> fallback) {
        return json.has(key) && !json.isNull(key) ? json.optString(key) : fallback.invoke();
    }

    public static String optString(JSONArray json, int index, Function0<String> fallback) {
        return index < json.length() && !json.isNull(index) ? json.optString(index) : fallback.invoke();
    }

    /**
     * The last index of array, for the inclusive ranges the callers loop over; -1 when empty.
     */
    public static int lengthOf(JSONArray array) {
        return array == null ? -1 : array.length() - 1;
    }
}
