/*
 * Contract for any builder part that adds its keys into a shared JSONObject.
 */
package app.order;

import org.json.JSONObject;

public interface JsonWriter
{
    void writeTo(JSONObject t);
}
