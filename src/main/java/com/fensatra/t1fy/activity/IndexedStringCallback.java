/*
 * Adapts a Kotlin two-argument function to a DialogUtils choice callback, passing the chosen
 * string and then its index.
 */
package com.fensatra.t1fy.activity;

import kotlin.jvm.functions.Function2;

import app.order3.DialogUtils;

final class IndexedStringCallback implements DialogUtils.ChoiceCallback {
	
	private final Function2 callback;
	
	@Override
	public final void onChoice(String s, int i) {
		callback.invoke(s, i);
	}
	
	IndexedStringCallback(Function2 callback) {
		this.callback = callback;
	}

}
