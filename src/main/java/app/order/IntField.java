/*
 * Holds an int under a name and writes it into a JSONObject as that key and value. The value stays
 * 0 until setValue is called.
 */
package app.order;

import android.os.Bundle;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class IntField extends NamedJsonBuilder {
	private int value;

	public final void setValue(int value) {
		this.value = value;
	}

	public IntField(@NotNull String name, @NotNull Bundle dataBundle) {
		super(name, dataBundle);
		Intrinsics.checkParameterIsNotNull(name, "name");
		Intrinsics.checkParameterIsNotNull(dataBundle, "dataBundle");
	}

	@Override
	public void writeTo(@NotNull JSONObject jsonObject) {
		Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
		try {
			jsonObject.put(this.getName(), this.value);
		} catch (JSONException e) {
			// The JSONException from put is passed on unchecked, so writeTo needs no throws
			// clause.
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
