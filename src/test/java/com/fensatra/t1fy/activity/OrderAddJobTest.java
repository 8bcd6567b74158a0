package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

import app.order3.PermissionManager;
import app.order3.PrefsUtil;
import views.XListView;

/** J5: a business document entered on BaseOrderAdd, submitted to Bill2.api and listed back. */
@RunWith(RobolectricTestRunner.class)
public class OrderAddJobTest {
    @Before
    public void login() {
        signIn();
        PermissionManager.clearCache();
    }

    /** As a HomeFragment tile or the "+" grid: the default settings, the 录入 right, then the screen. */
    static BaseOrderAdd open(int type, String name) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManager.startOrderAdd(home, type, name, null);
        settle(1500);
        BaseOrderAdd add = follow(home, BaseOrderAdd.class);
        settle(1500);
        return add;
    }

    /** The position of the first row of list that is item, or a map showing it, once loaded. */
    static int row(ListView list, Object item) {
        for (int wait = 0; wait < 50; wait++) {
            ListAdapter rows = list.getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                Object row = rows.getItem(i);
                if (item.equals(row) || row instanceof Map && ((Map<?, ?>) row).containsValue(item)) return i;
            }
            settle(100);
        }
        throw new AssertionError(item + " not listed");
    }

    /** Taps the view, which opens a picker, and taps its row showing text. */
    static Activity pick(Activity from, int viewId, String text) {
        from.findViewById(viewId).performClick();
        settle(300);
        String picker = shadowOf(from).peekNextStartedActivity().getComponent().getClassName();
        Activity screen;
        try {
            screen = follow(from, Class.forName(picker).asSubclass(Activity.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        XListView list = screen.findViewById(R.id.containlist);
        list.performItemClick(null, row(list, text), 0);
        settle(1000);
        return screen;
    }

    /** Hands the picker's answer back to the screen that asked for it. */
    /** The entry's submit action and the given choice of its save dialog (0 draft, 1 post, …), then the save's reply. */
    static void submit(Activity entry, int choice) {
        entry.findViewById(R.id.action_view).performClick();
        settle(1000);
        choose(latestAlert(), choice);
        settle(3000);
    }

    static void answer(Activity from, Activity picker) {
        Intent asked = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle(800);
    }

    @Test
    public void aSaleIsEnteredSubmittedAndListed() {
        ShadowBuild.setModel("U+2000");
        PrefsUtil.getUserPrefs(RuntimeEnvironment.getApplication()).edit().putString("defaultnum", "3").commit();
        BaseOrderAdd add = open(1, "销售单");
        assertEquals("销售单录入", text(add, R.id.title));
        answer(add, pick(add, R.id.partnername, "华联超市"));
        answer(add, pick(add, R.id.outstocktext, "总仓"));
        assertEquals("华联超市", text(add, R.id.partnername));
        assertEquals("张三", text(add, R.id.staffnaeme)); // the partner's salesman

        // Goods tab, 3 of each ("defaultnum"): boxes of water scanned (request 80, priced by 94 at
        // the partner's quote of 40), bottles of water from the picker's multiple choice (priced
        // there, 2) and bottles of cola picked singly (priced by 94 here, 3).
        add.findViewById(R.id.tab2).performClick();
        add.sendBroadcast(new Intent("com.android.server.scannerservice.broadcast").putExtra("scannerdata", "6901234500028"));
        settle(1500);
        Activity goods = pick(add, R.id.multadd, "矿泉水");
        goods.findViewById(R.id.action_view).performClick();
        settle(500);
        answer(add, goods);
        answer(add, pick(add, R.id.singleadd, "可乐"));
        assertEquals("金额合计:135.00", text(add, R.id.totalmoney));
        assertEquals("条目数量:3", text(add, R.id.countNum));

        // Submit and post (过账).
        submit(add, 1);
        assertEquals("提交成功", latestToast());
        Activity list = follow(add, BaseFragmentActivity.class);
        XListView rows = list.findViewById(R.id.containlist);
        Map<?, ?> bill = (Map<?, ?>) rows.getAdapter().getItem(row(rows, "华联超市"));
        assertEquals("销售单", bill.get("单据类型"));
        assertEquals("张三", bill.get("经手人"));
        assertEquals("152.55", bill.get("金额")); // 135 with 13% tax
    }

    /** A paid amount with more decimals than amounts take is refused, not kept rounded. */
    @Test
    public void aPaidAmountWithTooManyDecimalsIsCleared() {
        BaseOrderAdd add = open(1, "销售单");
        EditText paid = add.findViewById(R.id.pay_money);
        paid.requestFocus();
        paid.setText("12.345");
        paid.getOnFocusChangeListener().onFocusChange(paid, false);
        settle(300);
        assertEquals("超过金额位数限制", latestToast());
        assertEquals("", text(add, R.id.pay_money));
    }

    @Test
    public void everyOtherHeaderTypeStarts() {
        String[] names = {"进货单", "销售退货单", "进货订单", "销售订单", "同价调拨单", "销售换货单", "收款单", "盘点采集单"};
        int[] types = {0, 4, 5, 6, 7, 14, 101, 950};
        for (int i = 0; i < types.length; i++) {
            assertEquals(names[i] + "录入", text(open(types[i], names[i]), R.id.title));
        }
    }
}
