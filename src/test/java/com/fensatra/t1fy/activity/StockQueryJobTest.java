/*
 * Robolectric test of the stock query: a scanned barcode and the warehouse and goods pickers fill
 * the search form, the search opens the stock list, the title menu switches its unit, and a row
 * opens the goods' stock per warehouse. Each picker result is returned to the search screen before
 * the form's text is checked.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: the stock query (kc tile): warehouse and goods picked, the stock list (91) in two units, a goods' stock per warehouse (92). */
@RunWith(RobolectricTestRunner.class)
public class StockQueryJobTest {
    @Before
    public void login() {
        signIn();
    }

    @Test
    public void pickedWarehouseAndGoodsGiveTheStockListAndItsDetail() {
        NowStockSearch search = start(NowStockSearch.class, new Intent());
        // onScanResult is called directly in place of a camera scan; the name check after it shows
        // the barcode was matched to goods.
        search.onScanResult("6901234500035");
        settle(800);
        assertEquals("可乐", text(search, R.id.goodsname));

        search.findViewById(R.id.stocktext).performClick();
        EDchoiceActivility stores = follow(search, EDchoiceActivility.class);
        settle(800);
        openRow(stores, 0);
        returnTo(search, stores);
        assertEquals("总仓", text(search, R.id.stocktext));
        search.findViewById(R.id.imageView).performClick();
        GoodsManage goods = follow(search, GoodsManage.class);
        settle(800);
        openRow(goods, 0);
        returnTo(search, goods);
        assertEquals("矿泉水", text(search, R.id.goodsname));

        search.findViewById(R.id.search).performClick();
        NowStockList list = follow(search, NowStockList.class);
        settle(800);
        assertEquals(1, rows(list));
        // Pulls the number out of the row text, e.g. "现存数量:\n48瓶" gives "48", so the later checks
        // follow whatever stock the server reports.
        String bottles = rowText(list, 0, R.id.stocknum).replaceAll("现存数量:\n(.*)瓶", "$1");
        assertEquals("现存量合计:" + bottles + "\n可用量合计:***", text(list, R.id.totalcount));
        // The title's unit menu: the next larger unit (a box of 24).
        list.titleView.performClick();
        popup().findViewById(R.id.week).performClick();
        settle(800);
        // With 48 bottles the row must read "现存数量:\n2.00箱", 48 / 24 formatted to two decimals.
        assertEquals(String.format("现存数量:\n%.2f箱", Double.parseDouble(bottles) / 24), rowText(list, 0, R.id.stocknum));

        openRow(list, 0);
        StockListDetal stock = follow(list, StockListDetal.class);
        settle(800);
        // Headers and footers are taken off the list count so only data rows are counted; 2 means
        // two warehouse rows.
        assertEquals(2, stock.listView.getCount() - stock.listView.getHeaderViewsCount() - stock.listView.getFooterViewsCount());
    }
}
