/*
 * Saves a sale, then follows the audit path: the 审核中心 tile, the grid of pending counts by type,
 * the pending sales list, one bill's detail, and its approve button. tapTile, row and run come
 * from BusinessDocsJobTest, and texts from OrderQueryJobTest. Robolectric does not deliver results
 * between activities by itself, so the detail's result is handed to the list by hand, after which
 * the bill must be gone from the pending rows.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static com.fensatra.t1fy.activity.BusinessDocsJobTest.*;
import static com.fensatra.t1fy.activity.OrderQueryJobTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J10: 审核中心 → pending counts [74] → a type's pending bills [74] → the bill's tabs [58][57][88] → approve [56]. */
@RunWith(RobolectricTestRunner.class)
public class AuditJobTest {
    @Before
    public void signedIn() {
        signIn();
    }

    @Test
    public void aPostedSaleIsApprovedFromTheAuditCentre() {
        // The saved sale guarantees a pending sale for the grid count and the list.
        SavedBill.save(1, true);
        Audit_list audit = follow(tapTile("审核中心"), Audit_list.class);
        settle(1000);
        GridView grid = audit.findViewById(R.id.gridView);
        int sale = 0;
        while (!texts(grid.getAdapter().getView(sale, null, grid)).contains("销售单")) sale++;
        List<String> cell = texts(grid.getAdapter().getView(sale, null, grid));
        assertTrue(cell + "", Integer.parseInt(cell.get(0)) > 0); // the pending count of [74](-1)
        grid.performItemClick(null, sale, 0);
        CommonAuditList list = follow(audit, CommonAuditList.class);
        settle(1000);
        ListView rows = list.findViewById(R.id.containlist);
        List<String> row = texts(row(rows, 0));
        // The first pending row shows customer and status, and its third text is the bill number,
        // which is then looked for in the detail and later in the list.
        assertEquals(List.of("华联超市", "未审核"), row.subList(0, 2));
        String billNo = row.get(2);
        // The click passes the row's view and its position counted past the list headers.
        rows.performItemClick(row(rows, 0), rows.getHeaderViewsCount(), 0);
        settle(1000);
        AuditDetail detail = follow(list, AuditDetail.class);
        run(1500);
        List<String> tabs = texts(detail.getWindow().getDecorView());
        // The detail must show its title, number, customer, item, quantity and amount with two
        // decimals, and its unapproved state.
        for (String shown : List.of("销售单详情", "单据编号:" + billNo, "客户名称:华联超市", "矿泉水", "数量:3.00", "金额:7.50", "未审核")) {
            assertTrue(shown + " in " + tabs, tabs.contains(shown));
        }
        detail.findViewById(R.id.actionbtn).performClick(); // 审核
        settle(1500);
        assertEquals("审核通过", latestToast());
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // Hands the detail's RESULT_OK to the list, after which the list must no longer show the
        // bill number.
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        settle(1000);
        assertFalse(texts(rows).contains(billNo)); // no longer pending
    }
}
