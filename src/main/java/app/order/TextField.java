/*
 * Reads the field's key from the lookup and turns the value into text, with null becoming "". It
 * then returns the transform's result for that text and the lookup, cast to String. resolve simply
 * delegates to format.
 */
package app.order;

import kotlin.jvm.functions.Function2;

public final class TextField extends KeyedField {
    @Override
    public Object resolve(ValueLookup valueSupply) {
        return this.format(valueSupply);
    }

    public String format(ValueLookup<? extends Object> dataSupply) {
        Function2 transform = this.getTransform();
        Object value = dataSupply.lookup(this.getKey());
        String text;
        if (value == null || (text = value.toString()) == null) {
            text = "";
        }

        return (String) transform.invoke(text, dataSupply);
    }

    public TextField(String key) {
        super(key);
    }
}
