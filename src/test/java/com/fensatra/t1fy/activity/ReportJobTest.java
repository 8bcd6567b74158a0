/*
 * Steps through Report's menu entries: profit, stock funds, sales trend and the receivable ledger.
 * For each entry it asserts what the chart shows, then presses action and asserts the list that
 * replaces the chart. For the ledger, action opens a filter dialog instead. The test narrows the
 * ledger to one customer and opens that customer's bills, filtered down to the sale saved at the
 * start.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static com.fensatra.t1fy.activity.DailyReportJobTest.*;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.fensatra.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** J18: the charts and the receivable ledger of Report (tile bb), each as chart and as list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReportJobTest {
    /** The action button: flips a chart to its list (after the 2 × 300 ms animation), or filters the ledger. */
    static void action(Report report) {
        report.findViewById(R.id.action_view).performClick();
        // 700 ms covers the two 300 ms animation steps (600 ms) with room to spare. The settle
        // that follows lets the list load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        settle(300);
    }

    @Test
    public void chartsTurnIntoListsAndTheLedgerOpensACustomersBills() {
        signIn();
        // 5 at 2.5 is 12.5, with "0" paid, so the sale adds to what the customer owes in the
        // ledger.
        String billNo = SavedBill.sell(2, "5", "2.5", "0").optString("o_BillSN");
        // The pattern "M" gives the month with no leading zero, for example 3. The bars fence it
        // so that it matches a whole cell.
        String month = "|" + new SimpleDateFormat("M").format(new Date()) + "|"; // the row of this month
        Report report = start(Report.class, new Intent());
        settle(1000);
        assertShows(report, "利润变动分析");
        action(report);
        assertShows(report, "年月|毛利|", month);

        ListView menu = report.findViewById(R.id.listView);
        // The position and id both follow the menu order, so indices 1 to 3 select the next three
        // reports.
        menu.performItemClick(menu.getChildAt(1), 1, 1); // 库存资金占用
        settle(1000);
        assertShows(report, "总仓:", "门店仓:");
        action(report);
        assertShows(report, "仓库", "总仓");

        menu.performItemClick(menu.getChildAt(2), 2, 2); // 销售趋势分析
        settle(1000);
        action(report);
        assertShows(report, "年月|销售金额|", month);

        menu.performItemClick(menu.getChildAt(3), 3, 3); // 往来对账
        settle(1000);
        assertShows(report, "华联超市", "好又多便利店");
        action(report);
        // Filtering on a part of the customer's name has to hide the other customer, which the
        // next assertion checks.
        answer(latestAlert(), "好又多");
        settle(1000);
        assertFalse(texts(report).contains("华联超市"));
        tapRow(report, "好又多便利店");
        Daily_Pay_In_ItemDetail ledger = follow(report, Daily_Pay_In_ItemDetail.class);
        ledger.findViewById(R.id.filter).performClick();
        answer(latestAlert(), billNo); // 单据编号
        assertShows(ledger, "期初余额", billNo);
    }
}
