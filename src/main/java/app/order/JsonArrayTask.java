/*
 * Turns each row block of a JsonBlockList into a nested JSON array. For every block, the entries
 * are resolved against the data bundle and appended in the block's list order, so the outer rows
 * array gets one inner array per block.
 */
package app.order;

import android.os.Bundle;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

import java.util.Iterator;

public final class JsonArrayTask extends JsonBlockList {
    public JsonArrayTask(@NotNull String name, @NotNull Bundle dataBundle) {
        super(name, dataBundle);
    }

    // each block is written as one JSON array of its resolved entries
    @Override
    public void fillRows() {
        Iterable<JsonRowBuilder> blocks = this.getBlocks();
        JSONArray rows = this.getRows();
        for (JsonRowBuilder builder : blocks) {
            // A new BundleDataSupply is made for each block, over the same data bundle. Example:
            // blocks of 3 and 5 entries add two inner arrays holding 3 and 5 values.
            BundleDataSupply bundleDataSupply = new BundleDataSupply(this.getDataBundle());
            Iterable list = builder.getList();
            JSONArray e = new JSONArray();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Resolver i = (Resolver) iterator.next();
                e.put(i.resolve(bundleDataSupply));
            }
            rows.put(e);
        }
    }
}
