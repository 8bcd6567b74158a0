package pricing;

import org.json.JSONObject;

/**
 * A bill as the server takes it.
 */
public interface OrderPayload {
    JSONObject toJson();
}
