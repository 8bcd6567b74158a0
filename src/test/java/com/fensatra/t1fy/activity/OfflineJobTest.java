/*
 * Covers offline mode end to end, plus the schema versions of the local order database. The main
 * test downloads the offline data through MyService and switches the app offline with an
 * unreachable url. It then checks that lists, pickers and prices still answer and that a sale
 * saves locally, goes back online, and uploads that sale from the sync tab. Two tests open
 * hand-built SQLite files stamped with an older and a newer version and expect version 22 once
 * opened. The last test writes a bill with a gift line straight into a local file and uploads it
 * with prices refreshed. The service field is shared, so @After can destroy it whichever test
 * started it.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static com.fensatra.t1fy.activity.DailyReportJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.order.OrderDatabase;
import app.order3.ParcelableList;
import app.order3.PermissionManager;
import app.order3.PrefsUtil;
import app.order3.StringUtils;
import views.XListView;

/**
 * J22: the offline data download; with the network away, the partner list and a sale entered from home answered by the
 * downloaded file and saved locally; its upload once the network is back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest {
    /**
     * Stays null in tests that never call startService, which is why stopService checks for null.
     */
    private ServiceController<MyService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void theDownloadedFileAnswersOfflineAndABillSavedOfflineIsUploaded() {
        signIn();
        startService();
        ActivityOfflineManage manage = start(ActivityOfflineManage.class, new Intent()); // Settings "offine"
        manage.findViewById(R.id.download).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the log grows, then the download starts
        // Polls at most 100 times, so a download that never finishes fails the assertion below
        // instead of looping forever.
        for (int i = 0; i < 100 && !texts(manage).contains("离线数据状态:已完成"); i++) settle(200);
        assertShows(manage, "离线数据状态:已完成", "更新日期:" + StringUtils.DATE_FORMAT.format(new Date()));

        // the network away (Login's offline box): the partner list, and from home a sale whose pickers, price and number come
        // from the file, saved locally
        BaseApplication.setOfflineMode(true);
        // Port 1 on the local host has no server to answer, so only the downloaded file can supply
        // data.
        BaseApplication.setUrl("127.0.0.1:1");
        // Cached rights are dropped so that they are read again while offline.
        PermissionManager.clearCache();
        Customer_Manage partners = start(Customer_Manage.class, new Intent().putExtra("title", "往来单位列表")); // tile kh
        settle(1000);
        assertShows(partners, "华联超市", "好又多便利店");
        // Set before the sale opens, because the quantity 3 behind the 4.50 total comes from this
        // default.
        PrefsUtil.getUserPrefs(manage).edit().putString("defaultnum", "3").commit();
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.actionadd).performClick(); // offline: the new-document grid
        GridView grid = popup().findViewById(R.id.gridView);
        grid.getAdapter().getView(3, null, grid).findViewById(R.id.layout).performClick(); // 销售单
        settle(1500);
        BaseOrderAdd add = follow(main, BaseOrderAdd.class);
        settle(1500);
        OrderAddJobTest.answer(add, OrderAddJobTest.pick(add, R.id.partnername, "好又多便利店"));
        OrderAddJobTest.answer(add, OrderAddJobTest.pick(add, R.id.outstocktext, "总仓"));
        OrderAddJobTest.answer(add, OrderAddJobTest.pick(add, R.id.staffnaeme, "李四"));
        add.findViewById(R.id.tab2).performClick();
        OrderAddJobTest.answer(add, OrderAddJobTest.pick(add, R.id.singleadd, "矿泉水"));
        assertEquals("金额合计:4.50", text(add, R.id.totalmoney)); // 3 at the partner's 批发价 1.50, as the server prices it
        OrderAddJobTest.submit(add, 3); // 保存本地
        XListView local = follow(add, BaseFragmentActivity.class).findViewById(R.id.containlist);
        // The saved bill is found by partner name rather than by position, since the local list
        // may hold other rows.
        Map<?, ?> saved = (Map<?, ?>) local.getAdapter().getItem(OrderAddJobTest.row(local, "好又多便利店"));
        assertEquals("李四", saved.get("经手人"));
        assertEquals("草稿", saved.get("单据状态"));

        // online again: the sync tab uploads the bill saved offline, which the server then lists
        BaseApplication.setOfflineMode(false);
        BaseApplication.setUrl(SERVER);
        PermissionManager.clearCache(); // the rights the file gave
        ActivityOfflineManage sync = start(ActivityOfflineManage.class, new Intent());
        sync.findViewById(R.id.tab2).performClick();
        settle(500);
        // The sales count shows 1 before the upload and 0 after it, so it drops by the one bill
        // saved offline.
        assertShows(sync, "|1|销售单|");
        String log = uploadPosted(sync, 3000);
        assertTrue(log, log.contains("同步完成:成功1张,失败0张"));
        assertShows(sync, "|0|销售单|");
        // The row read back from the server must carry the local bill's 平台编号 and be posted, since
        // the upload sent it as a posted bill.
        Map<String, String> listed = SavedBill.read(89, 20, 1, "", "", 1, "", 2, 2, 0, 0, -1, "", "", "", 1);
        assertEquals(saved.get("平台编号"), listed.get("平台编号"));
        assertEquals("已过账", listed.get("单据状态"));
    }

    @Test
    public void aLocalDatabaseOfSchemaVersion5IsUpgraded() {
        // A version-5 file holding only bare tables must come out at version 22 once this code
        // opens it.
        assertEquals(22, reopen(5, "create table orderMain(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, orderno)",
                "create table orderGoodsList(g_ID INTEGER PRIMARY KEY AUTOINCREMENT, s_ID int, 数量)",
                "create table tablesinfo(tablename)"));
    }

    @Test
    public void aLocalDatabaseLeftByANewerVersionOpens() {
        // A file stamped 23, one above 22, must still open, and it is then reported as 22; its
        // tables come from the app's own create statements.
        assertEquals(22, reopen(23, RuntimeEnvironment.getApplication().getString(R.string.creatmaintable),
                RuntimeEnvironment.getApplication().getString(R.string.creatgoodstable)));
    }

    @Test
    public void aBillWithGiftsUploadedWithPricesRefreshedIsPostedOnce() {
        signIn();
        // A file of its own, gifts.db, keeps this bill apart from any other local orders.
        BaseApplication.setFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gifts.db"));
        Bundle bill = SavedBill.bill(1, 1, new Date(), true, List.of(SavedBill.line(1, "2", "2.5", "否")));
        // The gift line, with 赠品 set to 是 and price 0, goes under list2, beside the paid line of 2
        // at 2.5 given to SavedBill.bill.
        bill.putParcelable("list2", new ParcelableList<>(new ArrayList<>(List.of(SavedBill.line(1, "1", "0", "是")))));
        bill.putInt("userid", BaseApplication.getLoginUserId());
        new OrderDatabase(RuntimeEnvironment.getApplication(), BaseApplication.getFile()).saveOrder(bill);
        startService();
        ActivityOfflineManage sync = start(ActivityOfflineManage.class, new Intent());
        sync.findViewById(R.id.tab2).performClick();
        settle(500);
        ((CheckBox) sync.findViewById(R.id.getprice)).setChecked(true);
        String log = uploadPosted(sync, 4000);
        assertTrue(log, log.endsWith("同步完成:成功1张,失败0张\n"));
    }

    /** The system binds OfflineManageFragment to the running MyService. */
    private void startService() {
        service = Robolectric.buildService(MyService.class).create();
        // Robolectric returns this binder for any bind to MyService, so the sync screen reaches
        // the service created above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MyService.class), service.get().onBind(new Intent()));
    }

    /** Uploads the saved bills as posted bills (过账单) and gives the sync log. */
    private static String uploadPosted(ActivityOfflineManage sync, long wait) {
        sync.findViewById(R.id.sync).performClick();
        settle(300);
        choose(latestAlert(), 1);
        // Each caller passes its own wait: 3000 for the plain upload, 4000 when prices are
        // refreshed as well.
        settle(wait);
        return ((TextView) sync.findViewById(R.id.scrolResult)).getText().toString();
    }

    /** The local order file as an older or newer app left it, opened by this version. */
    private static int reopen(int version, String... tables) {
        // The version is part of the file name, so the two schema tests never share a file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "orders" + version);
        SQLiteDatabase left = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String table : tables) left.execSQL(table);
        // Stamps the file with the version that OrderDatabase will find when it opens it.
        left.setVersion(version);
        left.close();
        // Opening for writing goes through OrderDatabase, and the version read afterwards is the
        // result the tests compare with 22.
        return new OrderDatabase(RuntimeEnvironment.getApplication(), file).getWritableDatabase().getVersion();
    }
}
