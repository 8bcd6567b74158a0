/*
 * Gives a JsonBuilder a fixed name, for subclasses that write their output under that one key.
 */
package app.order;

import android.os.Bundle;

public abstract class NamedJsonBuilder extends JsonBuilder {
    private final String name;

    public final String getName() {
        return this.name;
    }

    public NamedJsonBuilder(String name, Bundle dataBundle) {
        super(dataBundle);

        this.name = name;
    }
}
