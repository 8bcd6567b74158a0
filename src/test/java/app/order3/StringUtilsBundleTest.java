/*
 * Runs under Robolectric with a plain Application so Bundle and Parcel work off-device. The first
 * test writes a draft with saveBundle and reads it back, reads a file of raw Parcel bytes the same
 * way, and expects null for a file that does not exist; the second checks that prepareBundle wraps
 * list1 and vipCard.
 */
package app.order3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stashed draft and the crash bundle of a bill, and the forms prepareBundle gives its lists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilsBundleTest {
    /**
     * Each test gets fresh files, deleted after it ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedAndCrashBundlesLoad() throws Exception {
        Bundle draft = new Bundle();
        draft.putInt("ordertypeid", 1);
        draft.putString("orderno", "XS-1");
        File stash = folder.newFile();
        StringUtils.saveBundle(stash, draft);
        Bundle loaded = StringUtils.loadBundle(stash);
        assertEquals(1, loaded.getInt("ordertypeid"));
        assertEquals("XS-1", loaded.getString("orderno"));

        // written the way BaseApplication's crash handler writes it
        File crash = folder.newFile();
        Parcel parcel = Parcel.obtain();
        // loadBundle must also accept the bytes of Parcel.marshall after writeToParcel.
        draft.writeToParcel(parcel, 0);
        try (FileOutputStream out = new FileOutputStream(crash)) {
            out.write(parcel.marshall());
        }
        // Returns the Parcel to its pool once its bytes are written.
        parcel.recycle();
        assertEquals("XS-1", StringUtils.loadBundle(crash).getString("orderno"));

        assertNull(StringUtils.loadBundle(new File(folder.getRoot(), "missing")));
    }

    @Test
    public void prepareBundleGivesTheParcelableForms() {
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(Collections.singletonMap("数量", "2"));
        HashMap<String, String> card = new HashMap<>();
        card.put("卡号", "8");
        Bundle bill = new Bundle();
        // The cast only types rows for putSerializable; the object is the ArrayList built above.
        bill.putSerializable("list1", (ArrayList<Map<String, String>>) rows);
        bill.putSerializable("vipCard", card);
        StringUtils.prepareBundle(bill);
        assertTrue(bill.getParcelable("list1") instanceof ParcelableList);
        // The wrapper's items equal the rows that went in.
        assertEquals(rows, ((ParcelableList<?>) bill.getParcelable("list1")).getItems());
        assertTrue(bill.getParcelable("vipCard") instanceof ParcelableMap);
        // Keys absent before stay absent.
        assertNull(bill.get("list2"));
    }
}
