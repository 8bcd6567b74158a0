/*
 * Runs the sales detail query end to end. It posts a sale with one sold line and one gift line of
 * the same goods. It then fills the search form through a scan, the customer picker and the staff
 * picker, plus the bill number. Each picker is followed, its first row is opened, and returnTo
 * carries the choice back to the form before the next field is checked. The search opens
 * SalesDetailList, whose rows are built straight from its adapter and read with texts.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.fensatra.resources.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** J15: the sales detail query (xs tile): goods scanned, customer and staff picked, the lines of a posted sale (93). */
@RunWith(RobolectricTestRunner.class)
public class SalesDetailJobTest {
    @Before
    public void login() {
        signIn();
    }

    /**
     * Same rule as the other helpers: a visible TextView adds its text even if it is empty, and
     * the children of every group are visited. Results go into the caller's list.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    @Test
    public void aPostedSaleIsFoundByItsGoodsCustomerStaffAndNumber() {
        SalesDetailSearch search = start(SalesDetailSearch.class, new Intent());
        // The two lines are 5 at 3 not marked as a gift, and 1 at 3 marked "是". The reply's Result
        // carries the bill number that is typed into the form later.
        String billNo = SavedBill.post(search.getRequest(), SavedBill.bill(1, 1, new Date(), true,
                List.of(SavedBill.line(2, "5", "3", "否"), SavedBill.line(2, "1", "3", "是")))).optJSONObject("Result").optString("o_BillSN");

        // The scan result is fed straight to the activity, and the wait lets the lookup fill the
        // goods field.
        search.onScanResult("6901234500035");
        settle(800);
        assertEquals("2", text(search, R.id.goodsname));
        search.findViewById(R.id.dealinglayout).performClick();
        Customer_Manage customers = follow(search, Customer_Manage.class);
        settle(800);
        assertEquals("华联超市", rowText(customers, 0, R.id.comp));
        assertEquals("类型:客户", rowText(customers, 0, R.id.type));
        assertEquals("电话:0571-86000001", rowText(customers, 0, R.id.phone));
        openRow(customers, 0);
        // returnTo delivers the picker's result to the form, so the chosen name shows in its
        // field.
        returnTo(search, customers);
        assertEquals("华联超市", text(search, R.id.org));
        search.findViewById(R.id.handinlayout).performClick();
        EDchoiceActivility staff = follow(search, EDchoiceActivility.class);
        settle(800);
        openRow(staff, 0);
        returnTo(search, staff);
        assertEquals("张三", text(search, R.id.handin));
        ((EditText) search.findViewById(R.id.orderno)).setText(billNo);

        search.findViewById(R.id.search).performClick();
        SalesDetailList list = follow(search, SalesDetailList.class);
        settle(800);
        // Headers and footers are taken off the count, so only the two bill lines are counted.
        assertEquals(2, list.listView.getCount() - list.listView.getHeaderViewsCount() - list.listView.getFooterViewsCount());
        // getView with a null convertView builds the row fresh, even if it is not laid out.
        // Indices start after the headers because the adapter's positions include them.
        List<String> sold = texts(list.listView.getAdapter().getView(list.listView.getHeaderViewsCount(), null, list.listView), new ArrayList<>());
        assertTrue(sold.toString(), sold.containsAll(List.of(billNo, "华联超市", "可乐", "5.00", "15.00")));
        List<String> gift = texts(list.listView.getAdapter().getView(list.listView.getHeaderViewsCount() + 1, null, list.listView), new ArrayList<>());
        assertTrue(gift.toString(), gift.containsAll(List.of("0.00", "1.00")));
    }
}
