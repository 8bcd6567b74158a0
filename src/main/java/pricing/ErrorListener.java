package pricing;

import org.json.JSONObject;

/**
 * A DataCallback that also takes a reply that has no rows, as the whole JSON object.
 */
public interface ErrorListener extends DataCallback {
    void onJsonLoaded(JSONObject json);
}
