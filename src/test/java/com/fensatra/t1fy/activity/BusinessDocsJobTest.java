/*
 * Drives the home screen's business-documents popup under Robolectric to reach bill searches, then
 * checks the listed rows, the refreshed total and the intent that opens a bill's detail. It also
 * starts the partner-orders result screen directly with its extras. Each test saves a bill through
 * SavedBill first, so the list has a known row, and opens a search through openFromHome.
 * openFromHome chains tapTile, a reflected read of the home fragment's popup and follow. The
 * helpers are static and package-visible so other tests in the package can call them.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;

import app.order2.HomeFragment;
import app.order3.AppUtil;
import views.XListView;

/**
 * J6: the home "业务单据" popup → a bill type's search → its bill list [89] (950: [112]) → a bill's detail; a partner's
 * orders in Business_Doc_Result [72]. The helpers here drive the home screen for the other jobs' tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessDocsJobTest {
    @Before
    public void signedIn() {
        // Runs before every test, so each test starts from the state signIn leaves.
        signIn();
    }

    /** Taps the home tile with the label, then the entry of the popup it opens. */
    static BaseFragmentActivity openFromHome(String tile, String entry) throws Exception {
        // The popup is held in a private field of HomeFragment rather than in the view tree, so
        // every fragment in the manager is inspected for it.
        MainActivity main = tapTile(tile);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // If the field is renamed, getDeclaredField throws NoSuchFieldException, and the
            // method passes it to the caller instead of reporting a missing entry.
            Field field = HomeFragment.class.getDeclaredField("popupWindow");
            field.setAccessible(true);
            PopupWindow popup = (PopupWindow) field.get(fragment);
            // Skips popups that were never created or are closed, so only the popup the tile just
            // opened is searched.
            if (popup == null || !popup.isShowing()) continue;
            GridView grid = popup.getContentView().findViewById(R.id.gridView);
            ListAdapter adapter = grid.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each cell is built fresh from the adapter rather than read from the grid's
                // children, so entries count even if the grid has laid none out. The click goes to
                // the cell's layout child.
                View item = adapter.getView(i, null, grid);
                if (entry.equals(((TextView) item.findViewById(R.id.item_name)).getText().toString())) {
                    item.findViewById(R.id.layout).performClick();
                    // follow turns what main started into the search screen, typed as
                    // BaseFragmentActivity.
                    return follow(main, BaseFragmentActivity.class);
                }
            }
        }
        // Reached when no showing popup has a cell whose item_name text equals entry exactly.
        throw new AssertionError("no popup entry " + entry);
    }

    /** Starts the home screen and taps the tile with the label. */
    static MainActivity tapTile(String tile) {
        MainActivity main = start(MainActivity.class, null);
        // The loop drains every intent main has recorded so far, so a later getNextStartedActivity
        // call cannot return the Login started at launch.
        settle(1500);
        while (shadowOf(main).getNextStartedActivity() != null) continue; // the licence refusal's Login
        // findText returns null when no TextView matches, so a missing tile fails with a
        // NullPointerException on the click that follows.
        View label = findText(main.getWindow().getDecorView(), tile);
        ((View) label.getParent().getParent()).performClick();
        settle(1000);
        return main;
    }

    /**
     * Depth-first pre-order search that returns the first TextView whose whole text equals text,
     * hidden ones included, or null.
     */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the screen's animations end and its requests answer. */
    static void run(long ms) {
        // The main looper always idles a fixed 500 ms before settle runs, so run(1500) covers 500
        // ms of looper time and then settle(1500).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle(ms);
    }

    static View row(ListView list, int position) {
        // position counts bill rows only, and the header count is added to it. For example, with
        // one header, row(list, 0) asks the adapter for index 1.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    @Test
    public void aSavedSaleIsListedAndOpensItsDetail() throws Exception {
        // save returns the new bill's id, which the detail intent must carry as 单据ID.
        int billId = SavedBill.save(1, true);
        BaseFragmentActivity search = openFromHome("业务单据", "销售单");
        assertEquals("销售单查询", ((TextView) search.findViewById(R.id.title)).getText().toString());
        search.findViewById(R.id.search).performClick();
        run(1500);
        ListView list = search.findViewById(R.id.containlist);
        View row = row(list, 0);
        assertEquals("华联超市", text(row, R.id.cust_comp));
        assertEquals("金额:7.50", text(row, R.id.money));
        assertEquals("已过账", text(row, R.id.orderstat));
        // The position passed includes the headers, so it names the same row that row(list, 0)
        // built.
        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        settle(1000);
        // Robolectric records started activities without launching them, so only the detail
        // intent's target and extras are checked.
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(Orders_Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(billId), detail.getStringExtra("单据ID"));
        assertEquals("销售单单据详情", detail.getStringExtra("title"));
    }

    /** A pull refresh merges a sale saved since the list loaded, and the total line adds its 7.50 once. */
    @Test
    public void aPullRefreshAddsTheNewSaleToTheTotal() throws Exception {
        SavedBill.save(1, true);
        BaseFragmentActivity search = openFromHome("业务单据", "销售单");
        search.findViewById(R.id.search).performClick();
        run(1500);
        XListView list = search.findViewById(R.id.containlist);
        // Read before the second save. The label prefix and thousands separators are stripped so
        // BigDecimal can parse the rest; for example, "总金额：1,234.50" becomes 1234.50.
        BigDecimal before = new BigDecimal(text(search, R.id.totalcount).substring("总金额：".length()).replace(",", ""));
        SavedBill.save(1, true);
        // The refresh callback is a private field of XListView, so it is read reflectively and
        // called the way a pull would call it.
        Field listener = XListView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((XListView.XListViewListener) listener.get(list)).onRefresh();
        run(1500);
        assertEquals("金额:7.50", text(row(list, 0), R.id.money));
        // The expected total is the earlier one plus 7.5, formatted by AppUtil.formatAmount; for
        // example, 1234.50 becomes formatAmount(1242.00). The assertion fails if the refresh
        // counted the new bill twice or dropped the old one.
        assertEquals("总金额：" + AppUtil.formatAmount(before.add(new BigDecimal("7.5"))), text(search, R.id.totalcount));
    }

    /** 盘点采集单 (950) → OrderSearchFragment3 → OrderListFragment2 [112]. */
    @Test
    public void aStockCountCollectionIsListedBy112() throws Exception {
        SavedBill.save(950, true);
        BaseFragmentActivity search = openFromHome("业务单据", "盘点采集单");
        search.findViewById(R.id.search).performClick();
        run(1500);
        View row = row(search.findViewById(R.id.containlist), 0);
        // Bill type 950 fills a different row layout, so owner, warehouse, type and audit state
        // are read from their own ids.
        assertEquals("张三", text(row, R.id.custNO));
        assertEquals("总仓", text(row, R.id.cust_comp));
        assertEquals("盘点采集单", text(row, R.id.order_type));
        assertEquals("已提交", text(row, R.id.audit_stat));
    }

    /** The "yw" search reopens with the bill status chosen when it was left. */
    @Test
    public void theBillSearchReopensWithItsBillStatus() {
        Intent intent = new Intent().putExtra("name", "销售单");
        // setup runs the search screen through create, start and resume with only the name extra.
        ActivityController<Bussiness_Doc_Search> first = Robolectric.buildActivity(Bussiness_Doc_Search.class, intent).setup();
        ((Spinner) first.get().findViewById(R.id.orderstat)).setSelection(2);
        settle(300);
        // The first instance is destroyed before the second starts, so the choice can only come
        // back through what the screen stored, not through the live view.
        first.pause().stop().destroy();
        Spinner status = start(Bussiness_Doc_Search.class, intent).findViewById(R.id.orderstat);
        assertEquals("正式单据", status.getSelectedItem());
    }

    /** The partner's orders, as CustomerDetail's "relete" opens them: [72] rows → the detail. */
    @Test
    public void aPartnersOrdersListTheSavedSalesOrder() {
        int billId = SavedBill.save(6, true);
        // Empty dates and bill number leave only partner 1 and order type 6 to filter on, and 6
        // matches the type given to SavedBill.save. Both isDD and isdd are set because Bundle keys
        // are case-sensitive.
        Bundle extras = new Bundle();
        extras.putString("startdate", "");
        extras.putString("enddate", "");
        extras.putInt("ordertypeid", 6);
        extras.putString("ordertypename", "销售订单");
        extras.putString("orderno", "");
        extras.putInt("partnerid", 1);
        extras.putBoolean("isDD", true);
        extras.putString("title", "订单管理");
        extras.putBoolean("isdd", true);
        // Started directly, with no search screen before it.
        Business_Doc_Result result = start(Business_Doc_Result.class, new Intent().putExtras(extras));
        settle(1500);
        ListView list = result.findViewById(R.id.containlist);
        View row = row(list, 0);
        assertEquals("华联超市", text(row, R.id.cust_comp));
        assertEquals("销售订单", text(row, R.id.order_type));
        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        settle(1000);
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals(Orders_Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(billId), detail.getStringExtra("单据ID"));
    }
}
