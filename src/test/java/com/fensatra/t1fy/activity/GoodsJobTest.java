/*
 * Covers the goods screens. One long test walks list, detail, stock, edit, and an add with a
 * picture; two short tests start GoodsAddActivity directly to check how a scan result and a crop
 * result land. Camera and crop answers are simulated by writing an 8×8 PNG to pics.png in the
 * external cache directory. receiveResult is then given the intent the activity recorded. The new
 * goods' picture is fetched from the URL that StringUtils.getImageUrl builds, to show that the
 * upload reached the server.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import app.order3.StringUtils;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** J13: goods (sp tile): the list, a goods' detail, its stock per warehouse, editing it and adding one with a picture. */
@RunWith(RobolectricTestRunner.class)
public class GoodsJobTest {
    @Before
    public void login() {
        signIn();
    }

    @Test
    public void goodsShowDetailAndStockAndAreEditedAndAddedWithAPicture() throws Exception {
        GoodsManage list = start(GoodsManage.class, new Intent().putExtra("title", "商品列表"));
        settle(1000);
        int goods = rows(list);
        assertTrue(goods >= 4);
        assertEquals("单位:瓶", rowText(list, 0, R.id.no));
        openRow(list, 0);
        GoodsDescription detail = follow(list, GoodsDescription.class);
        settle(800);
        assertEquals("矿泉水", text(detail, R.id.name));
        assertEquals("零售价:2.00元", text(detail, R.id.retailprice));

        detail.findViewById(R.id.stock_search).performClick();
        StockListDetal stock = follow(detail, StockListDetal.class);
        settle(800);
        // Counts warehouse rows only. For example, a count of 4 with one header and one footer
        // gives the 2 rows expected.
        assertEquals(2, stock.listView.getCount() - stock.listView.getHeaderViewsCount() - stock.listView.getFooterViewsCount());

        // Edit (permission 83, save 110, the detail reloaded by 13).
        detail.actionButton.performClick();
        popup().findViewById(R.id.mmslayout).performClick();
        settle(800);
        GoodsAddActivity edit = follow(detail, GoodsAddActivity.class);
        settle(800);
        assertEquals(text(detail, R.id.spec), "规格:" + text(edit, R.id.spec));
        // A spec with a varying number, so the saved value differs from the one the form opened
        // with.
        String spec = System.nanoTime() % 1000 + "ml";
        ((EditText) edit.findViewById(R.id.spec)).setText(spec);
        edit.actionButton.performClick();
        settle(1000);
        assertEquals("修改成功", latestToast());
        returnTo(detail, edit);
        assertEquals("规格:" + spec, text(detail, R.id.spec));

        // A new goods: class and unit picked, a photo taken, saved (110) and its picture uploaded (addimage.api).
        list.actionButton.performClick();
        settle(800);
        GoodsAddActivity add = follow(list, GoodsAddActivity.class);
        settle(800);
        String name = "苏打水" + System.nanoTime() % 1000;
        ((EditText) add.findViewById(R.id.name)).setText(name);
        add.findViewById(R.id.category).performClick();
        CustTypeChoose classes = follow(add, CustTypeChoose.class);
        settle(800);
        ListView tree = classes.findViewById(R.id.listView);
        // Class tree entry 0 is the class the form must then show as 饮料.
        tree.getAdapter().getView(0, null, tree).findViewById(R.id.ratio).performClick();
        classes.actionButton.performClick();
        returnTo(add, classes);
        assertEquals("饮料", text(add, R.id.category));
        add.findViewById(R.id.unitCode).performClick();
        settle(300);
        AlertDialog units = latestAlert();
        // Walks the unit dialog's items until it reaches 瓶. If 瓶 is absent, getItem runs past the
        // end and the test fails there.
        int bottle = 0;
        while (!"瓶".equals(units.getListView().getAdapter().getItem(bottle))) bottle++;
        choose(units, bottle);
        ((EditText) add.findViewById(R.id.price)).setText("3.5");
        add.findViewById(R.id.pic).performClick();
        // The first choice of the picture dialog starts the camera, and its intent is captured so
        // it can be answered.
        choose(latestAlert(), 0);
        Intent camera = shadowOf(add).getNextStartedActivity();
        // The photo is written to pics.png before the result is delivered, so the picture exists
        // when the activity handles the result.
        try (FileOutputStream out = new FileOutputStream(new File(add.getExternalCacheDir(), "pics.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera answer carries no data intent; only the file written above stands for the
        // photo.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        add.actionButton.performClick();
        settle(1500);
        assertEquals("新增成功", latestToast());
        returnTo(list, add);
        // After the add, the list is filtered by the new name in its search box, so exactly one
        // row is expected.
        assertEquals(name, text(list, R.id.search_text));
        assertEquals(1, rows(list));
        assertEquals(name, rowText(list, 0, R.id.product_name));
        // The adapter id of the first row after the headers is used as the goods id in the image
        // URL.
        int id = (int) list.contentList.getAdapter().getItemId(list.contentList.getHeaderViewsCount());
        try (InputStream picture = new URL(StringUtils.getImageUrl(String.valueOf(id))).openStream()) {
            // Any non-empty body from the image URL counts as the uploaded picture.
            assertTrue(picture.readAllBytes().length > 0);
        }
    }

    @Test
    public void aScanAfterAMiddleUnitIsDeletedFillsTheRowItWasStartedFrom() {
        GoodsAddActivity add = start(GoodsAddActivity.class, new Intent());
        add.findViewById(R.id.addUnit).performClick();
        // Two taps add two unit rows, each with a barcode row. Deleting one of them shifts the
        // rows after it, and the scan started from barcode row 1 must still fill row 1.
        add.findViewById(R.id.addUnit).performClick();
        ViewGroup units = add.findViewById(R.id.unitLayout);
        ViewGroup codes = add.findViewById(R.id.barCodeLayout);
        units.getChildAt(2).findViewById(R.id.unitno).performClick(); // 辅助单位1 deleted
        codes.getChildAt(1).findViewById(R.id.barCodeScan).performClick();
        // The scanner's answer comes back as the result extra of the data intent.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", "6901234500011"));
        assertEquals("6901234500011", text(codes.getChildAt(1), R.id.barCode));
    }

    @Test
    public void aCropThatAnswersWithItsOutputFileKeepsThePicture() throws Exception {
        GoodsAddActivity add = start(GoodsAddActivity.class, new Intent());
        File pic = new File(add.getExternalCacheDir(), "pics.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        add.findViewById(R.id.crop).performClick();
        // The crop answers with its data pointing at the output file itself. The file must still
        // hold bytes afterwards.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        assertTrue(pic.length() > 0);
    }
}
