/*
 * Collects row builders and turns bundle data into a JSON array of arrays. Callers first add
 * blocks through addBlock, then call fillRows. fillRows walks every map in each block's parcelled
 * list and resolves that block's entries against the map into one inner array. writeTo then puts
 * the collected rows under this builder's name. Rows from all blocks share one outer array, block
 * after block.
 */
package app.order;

import android.os.Bundle;

import app.order3.ParcelableList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBlockList extends NamedJsonBuilder {
    private final JSONArray rows;
    private final List<JsonRowBuilder> blocks;

    public final List<JsonRowBuilder> getBlocks() {
        return this.blocks;
    }

    public final JSONArray getRows() {
        return this.rows;
    }

    /**
     * The callback gets the new row and the current block count as its index, so the first block
     * sees 0. That index is the n that fillRows uses for the block's bundle key.
     */
    public final void addBlock(Function2<? super JsonRowBuilder, ? super Integer, Unit> init) {
        JsonRowBuilder row = new JsonRowBuilder("", this.getDataBundle());
        init.invoke(row, this.blocks.size());

        this.blocks.add(row);
    }

    /** Block n reads its source rows from the bundle entry "list" + (n + 1). */
    public void fillRows() {
        int index = 0;
        for (JsonRowBuilder block : this.blocks) {
            Bundle bundle = this.getDataBundle();
            index++;
            // A missing entry, or a list whose items are null, adds no rows for that block. The
            // index still advances, so later blocks keep their keys.
            ParcelableList parcelable = (ParcelableList) bundle.getParcelable("list" + index);
            List list;
            if (parcelable != null) {
                list = parcelable.getItems();
            } else {
                list = null;
            }
            if (list != null) {
                for (Map map : (List<Map>) list) {
                    MapRowLookup lookup = new MapRowLookup(map);
                    Iterable<Resolver<Object, Object>> fields = block.getList();
                    JSONArray row = new JSONArray();
                    for (Resolver<Object, Object> field : fields) {
                        // One value per entry, in getList order. That order fixes each value's
                        // column.
                        row.put(field.resolve(lookup));
                    }
                    // Rows are appended and never cleared, so calling fillRows twice duplicates
                    // every row.
                    this.rows.put(row);
                }
            }
        }
    }

    @Override
    public void writeTo(JSONObject jsonObject) {
        try {
            jsonObject.put(this.getName(), this.rows);
        } catch (JSONException e) {
            throw JsonBlockList.<RuntimeException>sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public JsonBlockList(final String name, final Bundle dataBundle) {
        super(name, dataBundle);
        this.rows = new JSONArray();
        this.blocks = new ArrayList<>();
    }
}
