/*
 * Holds a string value, empty until setValue is called; writeTo puts it into a JSONObject under
 * the field's name, and any Throwable from put is rethrown unchanged.
 */
package app.order;

import android.os.Bundle;

import org.json.JSONObject;

public final class JsonStringField extends NamedJsonBuilder {
    private String value = "";

    public final void setValue(String value) {
        this.value = value;
    }

    @Override
    public void writeTo(JSONObject jsonObject) {
        try {
            jsonObject.put(this.getName(), this.value);
        } catch (Throwable thrown) {
            // rethrows the checked JSON exception without declaring it
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable itself is thrown.
        throw (T) thrown;
    }

    public JsonStringField(String name, Bundle dataBundle) {
        super(name, dataBundle);
    }
}
