package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static com.fensatra.t1fy.activity.SavedBill.bill;
import static com.fensatra.t1fy.activity.SavedBill.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import app.adapter.AuditListAdapter2;
import app.order3.AppUtil;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** J11: the warning grid (yj tile) with its counts, and each warning opening its own list. */
@RunWith(RobolectricTestRunner.class)
public class WarningJobTest {
    @Before
    public void login() {
        signIn();
    }

    /** The count the grid shows on a cell, "" when it is hidden (zero). */
    private static String count(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        TextView number = cell.findViewById(R.id.number);
        return number.getVisibility() == View.VISIBLE ? number.getText().toString() : "";
    }

    /** Rows the list screen shows, or its "nothing found" footer when the server had none. */
    private static int rows(SearchListActivity list) {
        return list.contentList.getCount() - list.contentList.getHeaderViewsCount() - list.contentList.getFooterViewsCount();
    }

    @Test
    public void everyWarningShowsItsCountAndOpensItsList() {
        Warnning warn = start(Warnning.class, new Intent());
        // A sale on credit three days ago to a partner who pays at once, and a sales order due today.
        SavedBill.post(warn.getRequest(), bill(1, 2, new Date(System.currentTimeMillis() - 3 * 86400000L), true, List.of(line(1, "2", "2", "否"))));
        SavedBill.post(warn.getRequest(), bill(6, 1, new Date(), true, List.of(line(1, "24", "1.8", "否"))));
        // A sale of 方便面 without a batch, from 总仓's batch of 240: no negative stock.
        SavedBill.post(warn.getRequest(), bill(1, 1, new Date(), true, List.of(line(4, "2", "4.5", "否"))));
        warn.actionButton.performClick();
        settle(1000);
        GridView grid = warn.findViewById(R.id.gridView);
        AuditListAdapter2 cells = (AuditListAdapter2) grid.getAdapter();
        assertEquals(9, cells.getCount());
        for (int i = 0; i < cells.getCount(); i++) {
            String item = cells.getItemText(i);
            grid.performItemClick(null, i, 0);
            settle(600);
            SearchListActivity list = (SearchListActivity) follow(warn, AppUtil.getActivityMap().get(item));
            settle(800);
            assertEquals(item, list.title);
            String shown = count(grid, i);
            assertEquals(item, shown.isEmpty() ? 0 : Integer.parseInt(shown), rows(list));
            if (rows(list) == 0) assertEquals(item, "没有找到符合的内容", latestToast());
            if (item.equals("负库存报警")) assertEquals(0, rows(list));
            if (item.equals("超期应收款")) {
                openRow(list, 0);
                OutTimeWarnDetail detail = follow(list, OutTimeWarnDetail.class);
                settle(500);
                assertTrue(((TextView) detail.findViewById(R.id.supplier_name)).getText().toString().startsWith("往来单位："));
            }
            if (item.equals("销售订单")) {
                openRow(list, 0);
                follow(list, AuditDetail.class);
            }
            if (item.equals("商品保质期报警")) {
                assertTrue(shown, rows(list) == 2);
                openRow(list, 0);
                GoodDetail detail = follow(list, GoodDetail.class);
                assertEquals("商品名称:方便面", ((TextView) detail.findViewById(R.id.docno)).getText().toString());
            }
        }
    }
}
