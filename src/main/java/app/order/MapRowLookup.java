/*
 * Adapts one row map to ValueLookup. Each name is answered with the map's value for that key, or
 * null when the key is absent.
 */
package app.order;

import java.util.Map;

public final class MapRowLookup implements ValueLookup {
    private final Map<String, String> map;

    public String lookup2(String key) {
        return map.get(key);
    }

    @Override
    public Object lookup(String name) {
        return lookup2(name);
    }

    public MapRowLookup(Map<String, String> map) {

        this.map = map;
    }
}
