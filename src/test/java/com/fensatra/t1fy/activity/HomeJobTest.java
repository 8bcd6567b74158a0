/*
 * Checks that the home screen's controls start the expected activities: tiles on the view pager,
 * the new-document grid and the new-partner entry of the "+" popup, and the menu button. opened
 * waits, takes MainActivity's next recorded intent and clears the rest. Each check therefore sees
 * only what the last tap started.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4: the home tiles open their screens, the "+" popup's new-document grid, the menu to Settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    /** The clickable tile around the label. */
    static View tile(View root, String label) {
        // A label matches by id itemtext and exact text. The search then climbs to the nearest
        // ancestor with a click listener, the view a real tap would reach.
        if (root.getId() == R.id.itemtext && label.equals(((TextView) root).getText().toString())) {
            while (!root.hasOnClickListeners()) root = (View) root.getParent();
            return root;
        }
        // Depth-first search over the children that returns the first tile found, or null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = tile(((ViewGroup) root).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static Intent opened(MainActivity main) {
        settle(1000);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Clearing drops any further intents from the same tap, so they cannot answer the next
        // check.
        shadowOf(main).clearNextStartedActivities();
        return next;
    }

    @Test
    public void tilesPlusGridAndMenuOpenTheirScreens() {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        settle(2500);
        // Starting MainActivity must start MyService, and it is the first service recorded.
        assertEquals(MyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Discards the intent recorded at launch, so the first tile check does not read it.
        opened(main); // the licence check's way back to Login

        tile(main.getWindow().getDecorView(), "实时库存").performClick();
        assertEquals(NowStockSearch.class.getName(), opened(main).getComponent().getClassName());
        tile(main.getWindow().getDecorView(), "往来单位").performClick(); // after the [83] view right
        Intent customers = opened(main);
        assertEquals(Customer_Manage.class.getName(), customers.getComponent().getClassName());
        assertEquals("往来单位管理", customers.getStringExtra("title"));

        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewpage)).setCurrentItem(2);
        settle(200);
        tile(main.getWindow().getDecorView(), "销售退货单").performClick(); // a bill tile: startOrderAdd
        // The -1 default makes a missing ordertypeid fail instead of matching.
        assertEquals(4, opened(main).getIntExtra("ordertypeid", -1));

        main.findViewById(R.id.actionadd).performClick();
        popup().findViewById(R.id.neworder).performClick();
        GridView grid = popup().findViewById(R.id.gridView);
        // Grid cell 3 must read 销售单 and start BaseOrderAdd with ordertypeid 1.
        View item = grid.getAdapter().getView(3, null, grid);
        assertEquals("销售单", ((TextView) item.findViewById(R.id.item_name)).getText().toString());
        item.findViewById(R.id.layout).performClick();
        Intent bill = opened(main);
        assertEquals(BaseOrderAdd.class.getName(), bill.getComponent().getClassName());
        assertEquals(1, bill.getIntExtra("ordertypeid", -1));

        main.findViewById(R.id.actionadd).performClick();
        popup().findViewById(R.id.customer_layout).performClick();
        assertEquals(AddnewCustomer.class.getName(), opened(main).getComponent().getClassName());

        main.findViewById(R.id.actionmenu).performClick();
        assertEquals(Settings.class.getName(), opened(main).getComponent().getClassName());
    }
}
