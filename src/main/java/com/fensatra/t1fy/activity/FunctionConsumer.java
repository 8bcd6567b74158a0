package com.fensatra.t1fy.activity;

import h.a.d.Consumer;

import i.d.a.Function1;

/**
 * Adapts a Function1 to Consumer. The result of invoke is discarded.
 */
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
