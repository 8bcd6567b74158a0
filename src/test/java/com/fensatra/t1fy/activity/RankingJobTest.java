/*
 * Walks the Ranking screen's three tabs: goods, customers and staff. On each tab it presses the
 * "more" button of an entry, follows the list that opens, and taps a row through to the bill saved
 * at the start. more searches the window for an image button whose parent shows all the given
 * texts, and clicks the first one it finds. The @Config qualifier makes the screen 1200dp tall.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static com.fensatra.t1fy.activity.DailyReportJobTest.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.fensatra.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J19: the goods, customer and salesman rankings (tile ph), their full lists and what a row opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RankingJobTest {
    /** Presses the "more" button of the ranking entry that shows all the texts. */
    static void more(Activity a, String... shown) {
        // On a miss the error lists every text on the screen, so a failure shows what was there
        // instead.
        if (!more(a.getWindow().getDecorView(), shown)) throw new AssertionError("no entry " + String.join(",", shown) + ": " + texts(a));
        settle(1000);
    }

    private static boolean more(View v, String... shown) {
        // Only an imageButton with a ViewGroup parent qualifies. Every given text must appear
        // among the parent's texts, so a string that belongs to another entry makes it skip.
        if (v.getId() == R.id.imageButton && v.getParent() instanceof ViewGroup) {
            for (String s : shown) if (!texts((View) v.getParent()).contains(s)) return false;
            return v.performClick();
        }
        // The search stops at the first match, so at most one button is pressed.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (more(((ViewGroup) v).getChildAt(i), shown)) return true;
        return false;
    }

    @Test
    public void rankingsOpenTheirListsAndTheBillsBehindARow() throws Exception {
        signIn();
        // A sale of 6 at 2.5, which is 15.00, paid 15, to partner 2. Its bill number is what the
        // staff row's deals must list at the end.
        String billNo = SavedBill.sell(2, "6", "2.5", "15").getString("o_BillSN");
        Ranking ranking = start(Ranking.class, new Intent());
        settle(1500);
        more(ranking, "销量最大"); // today's first, and the five of RankingMore
        RankingMore goods = follow(ranking, RankingMore.class);
        assertShows(goods, "今日销量排行", "SP001|矿泉水");
        tapRow(goods, "矿泉水");
        assertShows(follow(goods, List_Item_Detail.class), "商品销售明细", billNo);

        more(ranking, "商品销售排行榜");
        BaseFragmentActivity search = follow(ranking, BaseFragmentActivity.class);
        search.findViewById(R.id.search).performClick();
        settle(1500);
        assertShows(search, "商品销售排行榜列表", "矿泉水|SP001");
        tapRow(search, "矿泉水");
        assertShows(follow(search, SalesHistory.class), "矿泉水历史售价", "售价:2.50");

        // Switches to the second tab before looking for its "贡献最大" entry.
        ranking.findViewById(R.id.tab2).performClick();
        settle(1000);
        more(ranking, "贡献最大");
        RankingMore customers = follow(ranking, RankingMore.class);
        tapRow(customers, "好又多便利店");
        assertShows(follow(customers, Sales_Statisic_List.class), "经营历程", billNo);

        ranking.findViewById(R.id.tab3).performClick();
        settle(1000);
        more(ranking, "成单最多");
        RankingMore staff = follow(ranking, RankingMore.class);
        tapRow(staff, "张三");
        MostDeal deals = follow(staff, MostDeal.class);
        tapRow(deals, billNo);
        assertShows(follow(deals, Sales_Order_Detail.class), "单据编号:" + billNo, "矿泉水", "15.00");
    }
}
