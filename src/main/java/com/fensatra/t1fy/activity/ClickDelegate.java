/*
 * Adapts a Kotlin one-argument function to an Android click listener, passing the clicked view
 * straight to the function.
 */
package com.fensatra.t1fy.activity;

import android.view.View;

import kotlin.jvm.functions.Function1;

final class ClickDelegate implements View.OnClickListener {
	
	private final Function1 callback;
	
	@Override
	public final void onClick(View view) {
		callback.invoke(view);
	}
	
	ClickDelegate(Function1 callback) {
		this.callback = callback;
	}
}
