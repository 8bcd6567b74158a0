package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.order2.BillListFragment;
import app.order2.OrderDetailFragment;
import app.order2.PurchaseProductFragment;
import app.order2.VendorDetailFragment;
import app.order3.ParcelableList;
import app.order3.PermissionManager;
import app.order3.StringUtils;
import app.valromex.HttpDataCapture;
import pricing.ErrorListener;
import views.XListView;

/** J7: a saved bill opened from its list on Orders_Detail: its tabs, print, copy, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailJobTest {
    @Before
    public void login() {
        signIn();
        PermissionManager.clearCache();
    }

    /** A sale of 3 bottles of water at 2.5 to 华联超市 from 总仓, saved as the app posts it: posted or a draft. */
    static void saveSale(boolean post) {
        Map<String, String> line = new HashMap<>();
        for (String[] kv : new String[][]{{"商品ID", "1"}, {"单位ID", "1"}, {"数量", "3"}, {"换算率", "1"}, {"单价", "2.5"},
                {"折扣", "100"}, {"折后单价", "2.5"}, {"金额", "7.5"}, {"折后金额", "7.5"}, {"赠品", "否"}}) line.put(kv[0], kv[1]);
        Bundle bill = new Bundle();
        bill.putInt("ordertypeid", 1);
        bill.putBoolean("submit", post);
        bill.putSerializable("orderdatetime", new java.util.Date());
        bill.putString("orderdate", StringUtils.DATE_FORMAT.format(new java.util.Date()));
        bill.putInt("partnerid", 1);
        bill.putInt("outstockid", 1);
        bill.putInt("staffid", 1);
        bill.putParcelable("list1", new ParcelableList<>(new ArrayList<>(List.of(line))));
        final JSONObject[] reply = new JSONObject[1];
        new HttpDataCapture(new WeakReference<>(RuntimeEnvironment.getApplication())).post(new ErrorListener() {
            public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty) {}
            public void onRequestError(String message, Exception e) { throw new AssertionError(message); }
            public void onJsonLoaded(JSONObject result) { reply[0] = result; }
        }, String.format("%s/Bill2.api?UID=%sX%s/%s", BaseApplication.getUrl(), BaseApplication.getUid(),
                BaseApplication.getPtCode(), BaseApplication.getZtName()), bill);
        for (int i = 0; i < 100 && reply[0] == null; i++) settle(50);
        assertTrue(String.valueOf(reply[0]), reply[0].optInt("BillID") > 0);
    }

    /** The sales list as BaseOrderAdd opens it after a save, and the latest bill in state tapped. */
    static Orders_Detail openDetail(String state) {
        // The main menu has loaded the goods rights (81) since the login; the list's draft filter reads them.
        new PermissionManager(RuntimeEnvironment.getApplication(), "ordergoods").load();
        settle(500);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra("className", BillListFragment.class.getCanonicalName()).putExtra("ordertypeid", 1)
                .putExtra("ordertypename", "销售单").putExtra("title", "销售单列表").putExtra("billState", -1);
        Activity list = start(BaseFragmentActivity.class, intent);
        XListView rows = list.findViewById(R.id.containlist);
        rows.performItemClick(null, OrderAddJobTest.row(rows, state), 0);
        settle(500);
        Orders_Detail detail = follow(list, Orders_Detail.class);
        settle(2500);
        return detail;
    }

    static View tab(Orders_Detail detail, Class<?> type) {
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void aDraftShowsItsTabsPrintsCopiesAndIsDeleted() {
        saveSale(false);
        Orders_Detail detail = openDetail("草稿");
        assertEquals("销售单单据详情", text(detail, R.id.title));
        OrderAddJobTest.row(tab(detail, PurchaseProductFragment.class).findViewById(R.id.listView), "矿泉水"); // lines, 58
        View header = tab(detail, OrderDetailFragment.class); // 57
        assertTrue(text(header, R.id.docno).startsWith("单据编号:XS-"));
        assertEquals("经手人:张三", text(header, R.id.handin));
        assertEquals("金额:7.50", text(header, R.id.order_money));
        assertEquals("未审核", text(tab(detail, VendorDetailFragment.class), R.id.textView)); // no audit trail, 88

        // The partner card's phone choice dials the partner's mobile.
        header.findViewById(R.id.custlayout).performClick();
        popup().findViewById(R.id.tellayout).performClick();
        popup().findViewById(R.id.tel_layout).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13600000001", dial.getDataString());

        // Print: with no default printer yet, the printer settings open (see PrintJobTest).
        detail.findViewById(R.id.button).performClick();
        settle(1500);
        assertEquals(BluetoothMain.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Copy: a new sale with the draft's partner and lines.
        detail.findViewById(R.id.actionbtn).performClick();
        settle(1000);
        BaseOrderAdd copy = follow(detail, BaseOrderAdd.class);
        settle(1500);
        assertEquals("销售单录入", text(copy, R.id.title));
        assertEquals("华联超市", text(copy, R.id.partnername));
        assertEquals("金额合计:7.50", text(copy, R.id.totalmoney));
        // Saved as a draft, the copy gets a number of its own (the reply's o_BillSN), not its source's.
        OrderAddJobTest.submit(copy, 0);
        XListView rows = follow(copy, BaseFragmentActivity.class).findViewById(R.id.containlist);
        Map<?, ?> saved = (Map<?, ?>) rows.getAdapter().getItem(OrderAddJobTest.row(rows, "草稿"));
        assertNotEquals(text(header, R.id.docno), "单据编号:" + saved.get("单据编号"));

        // Delete: Bill2.api with isdelete, and the page closes for the list to drop the row.
        detail.findViewById(R.id.delbtn).performClick();
        settle(500);
        assertEquals("是否确认删除?", AppDriver.text(latestAlert()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(2000);
        assertEquals("删除成功！", latestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    /** Recreated with its detail loaded (a rotation), the header still shows the amount to a user with the right. */
    @Test
    public void aRecreatedDetailStillShowsTheAmount() {
        saveSale(false);
        Orders_Detail detail = openDetail("草稿");
        ActivityController<Orders_Detail> again = Robolectric.buildActivity(Orders_Detail.class, detail.getIntent()).setup();
        settle(2500);
        again.recreate();
        settle(1500);
        assertEquals("金额:7.50", text(tab(again.get(), OrderDetailFragment.class), R.id.order_money));
    }

    @Test
    public void aDraftIsEditedAndSavedAgain() {
        saveSale(false);
        Orders_Detail detail = openDetail("草稿");
        detail.findViewById(R.id.action_view).performClick(); // 编辑
        settle(1000);
        BaseOrderAdd edit = follow(detail, BaseOrderAdd.class);
        settle(1500);
        assertEquals("销售单编辑", text(edit, R.id.title));
        String number = text(edit, R.id.docno);
        ((TextView) edit.findViewById(R.id.note)).setText("改过的摘要");
        edit.findViewById(R.id.note).requestFocus();
        edit.findViewById(R.id.docno).requestFocus();
        OrderAddJobTest.submit(edit, 0); // 保存草稿
        assertEquals("提交成功", latestToast());
        Activity list = follow(edit, BaseFragmentActivity.class);
        XListView rows = list.findViewById(R.id.containlist);
        Map<?, ?> bill = (Map<?, ?>) rows.getAdapter().getItem(OrderAddJobTest.row(rows, "改过的摘要"));
        assertEquals(number, bill.get("单据编号"));
        assertEquals("草稿", bill.get("单据状态"));
    }
}
