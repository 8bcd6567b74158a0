/*
 * Entry point for the DSL: creates a JsonBuilder over the bundle, runs the build callback on it
 * and returns it.
 */
package app.order;

import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class JsonBuilderKt
{
    public static final JsonBuilder buildJson(Bundle dataBundle, Function1<? super JsonBuilder, Unit> build)
    {
        JsonBuilder jsonBuilder = new JsonBuilder(dataBundle);
        build.invoke(jsonBuilder);
        return jsonBuilder;
    }
}
