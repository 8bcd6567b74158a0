/*
 * Adapts a Kotlin one-argument function to an RxJava Consumer, handing each accepted value to it
 * unchanged.
 */
package com.fensatra.t1fy.activity;

import io.reactivex.functions.Consumer;

import kotlin.jvm.functions.Function1;

final class FunctionConsumer implements Consumer {
	
	private final Function1 callback;
	
	@Override
	public final void accept(Object obj) {
		callback.invoke(obj);
	}
	
	FunctionConsumer(Function1 callback) {
		this.callback = callback;
	}

}
