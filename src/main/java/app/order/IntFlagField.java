package app.order;

import app.order3.AppUtil;

public final class IntFlagField extends KeyedField {
    public IntFlagField(String key) {
        super(key);
    }

    /**
     * Returns the Integer from getBoolInt, so callers get 1 or 0 rather than a Boolean or the raw
     * stored value.
     */
    @Override
    public Object resolve(ValueLookup dataSupply) {
        return getBoolInt(dataSupply);
    }

    // 1 when the value stored under the key counts as true, otherwise 0
    public Integer getBoolInt(ValueLookup<? extends Object> dataSupply) {
        return AppUtil.isTrue(dataSupply.lookup(getKey())) ? 1 : 0;
    }

}
