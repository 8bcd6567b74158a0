/*
 * Runs the daily report screens against one sale made through SavedBill.sell. It checks each
 * summary button, each report and their drill-downs by searching the visible text of the
 * activity's whole view tree. texts flattens visible views into one string, and assertShows,
 * tapRow and press are built on it. Reports are picked by their position in the report list, and
 * each pick redraws the report screen in place.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the daily report, its reports and their drill-downs, after a sale of 7 × 3.1 to 好又多便利店 paid 5 in cash. */
@RunWith(RobolectricTestRunner.class)
public class DailyReportJobTest {
    /** The texts of the visible views, joined by '|'. */
    static String texts(View v) {
        // A view that is not VISIBLE adds nothing, and neither do its children, even visible ones.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each TextView, buttons included, adds its text and a '|'; for example, a label and an
        // amount give "今日销售|21.70|".
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static void assertShows(Activity a, String... parts) {
        // texts is rebuilt for every part, and a failure message names the screen's class and all
        // its text.
        for (String part : parts) assertTrue(a.getClass().getSimpleName() + " lacks " + part + ": " + texts(a), texts(a).contains(part));
    }

    /** Taps the table row showing text, as the report tables (AccountListAdapter) take a row tap. */
    static void tapRow(Activity a, String text) {
        // Fails with the whole screen text when no row matches.
        if (!tapRow(a.getWindow().getDecorView(), text)) throw new AssertionError("no row " + text + ": " + texts(a));
        settle(1000);
    }

    private static boolean tapRow(View v, String text) {
        // Only a direct child of a ListView that has a titlecolum cell counts as a row; the tap
        // goes to that cell, not through the list's item click.
        View cell = v.getParent() instanceof ListView ? v.findViewById(R.id.titlecolum) : null;
        // The match is by substring, and the first matching row in depth-first order is the one
        // tapped.
        if (cell != null && texts(v).contains(text)) return cell.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tapRow(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Clicks the view, waits, then hands the started screen to follow as the given type.
     */
    static <T extends Activity> T press(Activity a, int id, Class<T> next) {
        a.findViewById(id).performClick();
        settle(1000);
        return follow(a, next);
    }

    @Test
    public void theDayOfASaleShowsInTheReportsAndTheirDetails() throws Exception {
        signIn();
        // Sells 7 at 3.1 with 5 paid, so the sale screens must show 7 × 3.1 = 21.70 and the income
        // screens 5.00. The bill number is kept for the searches below.
        String billNo = SavedBill.sell(2, "7", "3.1", "5").getString("o_BillSN");
        Daily_Report report = start(Daily_Report.class, new Intent());
        settle(1000);
        assertShows(report, "资金日报(", "今日销售");
        assertShows(press(report, R.id.today_sale_btn, Today_Sale_Pur.class), billNo, "好又多便利店", "21.70");
        assertShows(press(report, R.id.today_in_btn, Today_Income.class), "好又多便利店", "5.00");
        assertShows(press(report, R.id.cash_btn, Cash_List.class), "现金");
        assertShows(press(report, R.id.stock_btn, Stock_List.class), "总仓");

        ListView reports = report.findViewById(R.id.listView);
        // The child index, the position and the id are all the report's index. This holds only
        // while every report row is laid out and the list has no headers.
        reports.performItemClick(reports.getChildAt(1), 1, 1); // 回款日报
        settle(1000);
        // action_view opens the detail screen of the report chosen just before.
        Daily_Income income = press(report, R.id.action_view, Daily_Income.class);
        assertShows(income, "好又多便利店");
        tapRow(income, "好又多便利店");
        Daily_Pay_In_ItemDetail bills = follow(income, Daily_Pay_In_ItemDetail.class);
        bills.findViewById(R.id.filter).performClick();
        // The filter dialog is answered with the bill number, so the list narrows to this sale.
        answer(latestAlert(), billNo); // 单据编号
        assertShows(bills, "客户应收明细", billNo, "21.70");

        reports.performItemClick(reports.getChildAt(3), 3, 3); // 销售日报
        settle(1000);
        Daily_Sales_List sales = press(report, R.id.action_view, Daily_Sales_List.class);
        assertShows(sales, "矿泉水");
        tapRow(sales, "矿泉水");
        assertShows(follow(sales, List_Item_Detail.class), billNo);

        // The last three reports draw their figures on the report screen itself, so no new
        // activity is followed.
        reports.performItemClick(reports.getChildAt(6), 6, 6); // 收入日报
        settle(1000);
        assertShows(report, "饮料:");
        reports.performItemClick(reports.getChildAt(7), 7, 7); // 经营指标
        settle(1000);
        assertShows(report, "毛利", "采购/入库");
        reports.performItemClick(reports.getChildAt(8), 8, 8); // 收支流水
        settle(1000);
        assertShows(report, "收支流水(", "现金", "工商银行");
    }

    @Test
    public void tappingTheShownReportKeepsItOnScreen() {
        signIn();
        Daily_Report report = start(Daily_Report.class, new Intent());
        settle(1000);
        ListView reports = report.findViewById(R.id.listView);
        // Index 0 is the report shown at start; picking it again must leave its content in place.
        reports.performItemClick(reports.getChildAt(0), 0, 0); // 资金日报, shown already
        settle(1000);
        assertShows(report, "资金日报(", "今日销售");
    }
}
