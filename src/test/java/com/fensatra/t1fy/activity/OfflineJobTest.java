package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static com.fensatra.t1fy.activity.DailyReportJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataCallback;
import pricing.DataRequest;

/** J22: the offline data download, a price answered from the downloaded file, and the upload of a bill saved offline. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest {
    private ServiceController<MyService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void theDownloadedFileAnswersOfflineAndABillSavedOfflineIsUploaded() {
        signIn();
        // the system binds OfflineManageFragment to the running MyService
        service = Robolectric.buildService(MyService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MyService.class), service.get().onBind(new Intent()));
        ActivityOfflineManage manage = start(ActivityOfflineManage.class, new Intent()); // Settings "offine"
        manage.findViewById(R.id.download).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the log grows, then the download starts
        for (int i = 0; i < 100 && !texts(manage).contains("离线数据状态:已完成"); i++) settle(200);
        assertShows(manage, "离线数据状态:已完成", "更新日期:" + StringUtils.DATE_FORMAT.format(new Date()));

        // offline (Login's offline box) with no server to reach: the partner list (10), a sale line's price (94, as
        // OrderGoodsFragment asks it) and a saved bill come from the file
        BaseApplication.setOfflineMode(true);
        BaseApplication.setUrl("127.0.0.1:1");
        Customer_Manage partners = start(Customer_Manage.class, new Intent().putExtra("title", "往来单位列表")); // tile kh
        settle(1000);
        assertShows(partners, "华联超市", "好又多便利店");
        DataRequest<?> offline = PriceProviderFactory.createPriceProvider(manage, 1);
        List<Map<String, String>>[] price = new List[1];
        offline.queryList(new DataCallback() {
            public void onDataLoaded(List<Map<String, String>> rows, String[] columns, boolean empty) {
                price[0] = rows;
            }

            public void onRequestError(String message, Exception e) {
                throw new AssertionError(message, e);
            }
        }, Arrays.asList(94, 1, 1, 1, 1, 2, 1, 11, "", 1, 1, "", 0, 1.0));
        settle(1000);
        assertEquals("2.2", price[0].get(0).get("单价")); // 门店仓's own retail price, not the goods' 2.00
        assertEquals("单据保存成功", SavedBill.post(offline, SavedBill.sale(2, "3", "2.2", "0")).optJSONObject("Result").optString("Mess"));

        // online again: the sync tab uploads the bill saved offline
        BaseApplication.setOfflineMode(false);
        BaseApplication.setUrl(SERVER);
        ActivityOfflineManage sync = start(ActivityOfflineManage.class, new Intent());
        sync.findViewById(R.id.tab2).performClick();
        settle(500);
        assertShows(sync, "|1|销售单|");
        sync.findViewById(R.id.sync).performClick();
        settle(300);
        choose(latestAlert(), 1); // 过账单
        settle(3000);
        String log = ((TextView) sync.findViewById(R.id.scrolResult)).getText().toString();
        assertTrue(log, log.contains("同步完成:成功1张,失败0张"));
        assertShows(sync, "|0|销售单|");
    }
}
