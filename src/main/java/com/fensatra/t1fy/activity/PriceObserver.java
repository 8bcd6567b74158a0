/*
 * Boolean Kotlin observable delegate for the sales history screen: after each assignment it
 * unboxes the old and new values and tells the screen's list adapter to redraw, so masked or
 * visible prices refresh.
 */
package com.fensatra.t1fy.activity;

import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;

public final class PriceObserver extends ObservableProperty {
    final SalesHistory history;
    final Object captured;

    public PriceObserver(Object captured, Object defaultValue, SalesHistory history) {
        super(defaultValue);
        this.captured = captured;
        this.history = history;
    }

    @Override
    protected void afterChange(KProperty property, Object oldValue, Object newValue) {
        ((Boolean)newValue).booleanValue();
        ((Boolean)oldValue).booleanValue();
        history.getAdapter().notifyDataSetChanged();
    }
}
