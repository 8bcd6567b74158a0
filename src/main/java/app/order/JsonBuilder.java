/*
 * Root of a small builder DSL that assembles a JSONObject from values and bundle data. Each helper
 * creates a child writer, lets the caller's callback configure it, finishes it at once (buildRows
 * or fillRows where needed) and appends it to children. writeTo then has each child write its own
 * keys into one object, in the order the children were added. getJsonObject builds that object
 * lazily on first use and caches it, so helpers called after that no longer change the result.
 * toString returns the same cached JSON.
 */
package app.order;

import android.os.Bundle;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;

import org.json.JSONObject;

public class JsonBuilder implements JsonWriter {
    private final Bundle dataBundle;

    private final Lazy jsonObject$delegate;

    private final ArrayList<JsonWriter> children = new ArrayList<>();


    @Override
    public String toString() {
        return this.getJsonObject().toString();
    }

    protected final Bundle getDataBundle() {
        return this.dataBundle;
    }

    public final void version(Function1<? super JsonStringField, String> init) {
        JsonStringField field = new JsonStringField("VER", this.dataBundle);
        field.setValue(init.invoke(field));
        this.children.add(field);
    }

    public final void userId(Function1<? super IntField, Integer> init) {
        IntField field = new IntField("UserID", this.dataBundle);
        field.setValue(init.invoke(field).intValue());
        this.children.add(field);
    }

    public final void addData(Function1<? super JsonRowBuilder, Unit> init) {
        JsonRowBuilder row = new JsonRowBuilder("M_Data", this.dataBundle);
        init.invoke(row);
        row.buildRows();
        this.children.add(row);
    }

    /**
     * count must be positive. Each block is passed its index 0..count-1, so addRepeatedData(2,
     * ...) reads the bundle entries list1 and list2 into one D_Data1 array.
     */
    public final void addRepeatedData(int count, Function2<? super JsonRowBuilder, ? super Integer, Unit> init) {
        if (count <= 0) {
            throw new IllegalArgumentException("\u5fc5\u987b\u5927\u4e8e0");
        }
        JsonBlockList list = new JsonBlockList("D_Data1", this.dataBundle);
        for (int i = 0; i < count; i++) {
            list.addBlock(init);
        }
        list.fillRows();
        this.children.add(list);
    }

    public final void addCall(Function1<? super JsonStringField, String> init) {
        JsonStringField field = new JsonStringField("Call", this.dataBundle);
        field.setValue(init.invoke(field));
        this.children.add(field);
    }

    /**
     * This overload builds a JsonArrayTask named D_Data2 with one block, where the string overload
     * builds a Call field.
     */
    public final void addCall(Function2<? super JsonRowBuilder, ? super Integer, Unit> init) {
        JsonArrayTask block = new JsonArrayTask("D_Data2", this.dataBundle);
        block.addBlock(init);
        block.fillRows();
        this.children.add(block);
    }

    @Override
    public void writeTo(JSONObject jsonObject) {
        // A later child writing an existing key replaces the earlier value, because JSONObject.put
        // overwrites.
        for (JsonWriter child : this.children) {
            child.writeTo(jsonObject);
        }
    }

    public final JSONObject getJsonObject() {
        return (JSONObject) this.jsonObject$delegate.getValue();
    }

    public JsonBuilder(Bundle dataBundle) {
        jsonObject$delegate = LazyKt.lazy(new Function0<JSONObject>() {
            @Override
            public JSONObject invoke() {
                JSONObject object = new JSONObject();
                JsonBuilder.this.writeTo(object);
                return object;
            }
        });
        this.dataBundle = dataBundle;


    }
}
