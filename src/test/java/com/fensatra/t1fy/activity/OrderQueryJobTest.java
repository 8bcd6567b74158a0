/*
 * Drives the order-query screens through Robolectric, each test signed in first by the @Before
 * method. Each test seeds bills with SavedBill, opens a search form, presses its search button and
 * reads the first list row with texts. texts lists the visible TextView strings in depth-first
 * order. The assertions compare fixed subList slices of that list, so they depend on the order in
 * which each row lays out its text views. The department picker and the result-returning details
 * are driven by hand: the test starts the next activity from the recorded intent and feeds its
 * result back.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static com.fensatra.t1fy.activity.BusinessDocsJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.order2.OrderSearchFragment;
import app.order2.SimpleBillSearchFragment;
import app.order3.PrefsUtil;

/** J9: the home "订单查询" popup → order list [72], tracking [117], execution [119]; the sales ranking list [118]. */
@RunWith(RobolectricTestRunner.class)
public class OrderQueryJobTest {
    @Before
    public void signedIn() {
        signIn();
    }

    /**
     * Walks the tree depth-first, parent before children. A visible TextView with no text still
     * adds an empty string, which is why the execution row expects "" entries.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the view's own visibility is checked. A visible TextView inside a hidden group is
        // still collected, because the recursion below never looks at the group's visibility.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Presses the search form's button and gives the texts of the first row the list shows. */
    static List<String> searchedRow(BaseFragmentActivity search) {
        search.findViewById(R.id.search).performClick();
        // Gives the search request time to answer before the list is read. If the wait is too
        // short, row 0 may not exist yet.
        run(1500);
        return texts(row(search.findViewById(R.id.containlist), 0));
    }

    @Test
    public void theSalesOrderQueryListsASavedOrderAndOpensIt() throws Exception {
        // A submitted bill of type 6 with 3 of goods 1 at 2.5. The amount is 3 × 2.5 = 7.5, which
        // the list shows as 金额:7.50.
        int billId = SavedBill.save(6, true);
        BaseFragmentActivity search = openFromHome("订单查询", "销售订单");
        List<String> row = searchedRow(search);
        // The first two texts of the row are skipped, and the next five are matched in order.
        assertEquals(List.of("张三", "华联超市", "销售订单", "金额:7.50", "未审核"), row.subList(2, 7));
        ListView list = search.findViewById(R.id.containlist);
        // The position is the header count, so the click lands on the first data row rather than
        // on a header.
        list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
        settle(1000);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(Orders_Detail.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the saved id as a string extra, so the int from save is turned
        // into a string for the comparison.
        assertEquals(String.valueOf(billId), detail.getStringExtra("单据ID"));
    }

    @Test
    public void theTrackingAndExecutionReportsShowAnUnexecutedOrder() throws Exception {
        SavedBill.save(6, true);
        BaseFragmentActivity tracking = openFromHome("订单查询", "销售订单跟踪表");
        List<String> row = searchedRow(tracking);
        // The 3 and 7.50 are the saved quantity and its 3 × 2.5 amount.
        assertEquals(List.of("华联超市", "张三", "未审核", "未执行", "3", "0", "7.50"), row.subList(3, 10));
        List<String> all = texts(tracking.findViewById(R.id.containlist));
        // An exact count of one fails both when the totals row is missing and when it shows up in
        // the list as well as the footer.
        assertEquals(1, java.util.Collections.frequency(all, "合计")); // [117]'s totals row went to the footer

        BaseFragmentActivity execution = openFromHome("订单查询", "销售订单执行表");
        execution.findViewById(R.id.department).performClick(); // the department picker [64]: 销售部
        // Robolectric records the picker launch but does not run it. The test starts the picker
        // from that intent, taps its first row and hands its result code and intent back to the
        // execution form.
        Intent picker = shadowOf(execution).getNextStartedActivity();
        EDchoiceActivility departments = start(EDchoiceActivility.class, picker);
        settle(1000);
        ListView list = departments.findViewById(R.id.containlist);
        list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
        shadowOf(execution).receiveResult(picker, shadowOf(departments).getResultCode(), shadowOf(departments).getResultIntent());
        assertEquals("销售部", text(execution.getWindow().getDecorView(), R.id.department));
        row = searchedRow(execution);
        assertEquals(List.of("华联超市", "", "张三", "矿泉水", "", "普通装", "550ml", "3.00", "0.00", "7.50", "0.00"),
                row.subList(3, 14));
    }

    /** 已过期 unticked on the tracking form (its stored bits, 0x3f) stays unticked when the form opens again. */
    @Test
    public void theTrackingFormShowsTheStoredStatuses() {
        // 0x3f sets the six low bits, bits 0 to 5. The form should then tick list items 0 to 5 and
        // leave item 6 unticked, which is what the two assertions check.
        PrefsUtil.putValue(RuntimeEnvironment.getApplication(), "OrderSearchFragmentstatus", 0x3fL);
        Intent intent = new Intent().putExtra("name", "销售订单跟踪表").putExtra("id", 6)
                .putExtra("className", OrderSearchFragment.class.getCanonicalName());
        BaseFragmentActivity tracking = start(BaseFragmentActivity.class, intent);
        tracking.findViewById(R.id.additions).performClick();
        settle(300);
        assertTrue(latestAlert().getListView().isItemChecked(5));
        assertFalse(latestAlert().getListView().isItemChecked(6));
    }

    /** The goods sales ranking's "more" (GoodsRankingSummaryFragment) → SimpleBillSearchFragment → [118]. */
    @Test
    public void theSalesStatisticsListASoldGoods() {
        SavedBill.save(1, true);
        Intent intent = new Intent().putExtra("name", "商品销售排行榜")
                .putExtra("className", SimpleBillSearchFragment.class.getCanonicalName());
        BaseFragmentActivity search = start(BaseFragmentActivity.class, intent);
        // The first search fills the list so that the filter has rows to narrow.
        searchedRow(search);
        search.findViewById(R.id.filter).performClick(); // filter by goods name (type 0)
        answer(latestAlert(), "矿泉");
        run(1000);
        List<String> row = texts(row(search.findViewById(R.id.containlist), 0));
        assertEquals(List.of("矿泉水", "SP001", "550ml", "普通装"), row.subList(0, 4));
        // The check is at least rather than exactly the 3 units saved here. The row is the
        // message, so a failure shows every text in it.
        assertTrue(row + "", Double.parseDouble(row.get(4)) >= 3); // 数量
    }
}
