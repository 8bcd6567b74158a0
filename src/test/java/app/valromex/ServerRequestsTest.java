package app.valromex;

import static com.fensatra.t1fy.activity.AppDriver.settle;
import static com.fensatra.t1fy.activity.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.fensatra.t1fy.activity.BaseApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.ParcelableList;
import app.order3.StringUtils;
import pricing.ErrorListener;

/** The app's own request layer against the running replacement server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    private HttpDataCapture capture;
    private List<Map<String, String>> rows;
    private String error;
    private JSONObject json;

    private final ErrorListener listener = new ErrorListener() {
        @Override
        public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty) {
            rows = data;
        }

        @Override
        public void onRequestError(String message, Exception e) {
            error = message;
        }

        @Override
        public void onJsonLoaded(JSONObject result) {
            json = result;
        }
    };

    @Before
    public void connect() {
        signIn();
        capture = new HttpDataCapture(new WeakReference<>(RuntimeEnvironment.getApplication()));
    }

    private void await() {
        rows = null;
        error = null;
        json = null;
        for (int i = 0; i < 100 && rows == null && error == null && json == null; i++) settle(50);
    }

    private Map<String, String> first(Object... args) {
        capture.query(listener, args);
        await();
        assertTrue("no rows, error " + error, rows != null && !rows.isEmpty());
        return rows.get(0);
    }

    /** A posted sale (type 1) of one line: 3 bottles of goods 1 at 2.5 to customer 1. */
    private int saveSale() {
        Map<String, String> line = new HashMap<>();
        line.put("商品ID", "1");
        line.put("单位ID", "1");
        line.put("仓库ID", "1");
        line.put("数量", "3");
        line.put("换算率", "1");
        line.put("单价", "2.5");
        line.put("折扣", "100");
        line.put("折后单价", "2.5");
        line.put("金额", "7.5");
        line.put("折后金额", "7.5");
        line.put("赠品", "否");
        ParcelableList<Map<String, String>> list = new ParcelableList<>();
        list.setItems(new ArrayList<>(List.of(line)));
        Bundle bill = new Bundle();
        bill.putInt("ordertypeid", 1);
        bill.putSerializable("orderdatetime", new java.util.Date());
        bill.putBoolean("submit", true);
        bill.putString("orderdate", StringUtils.DATE_FORMAT.format(new java.util.Date()));
        bill.putInt("partnerid", 1);
        bill.putInt("outstockid", 1);
        bill.putInt("staffid", 1);
        bill.putInt("auditid", -1);
        bill.putParcelable("list1", list);
        capture.post(listener, String.format("%s/Bill2.api?UID=%sX%s/%s", BaseApplication.getUrl(),
                BaseApplication.getUid(), BaseApplication.getPtCode(), BaseApplication.getZtName()), bill);
        await();
        assertNotNull("no reply, error " + error, json);
        return json.optInt("BillID");
    }

    @Test
    public void loginAnswersTheRightAndTheWrongPassword() {
        assertEquals("登录成功", first(71, "admin", "123456", "2.3.1").get("登录信息"));
        assertEquals("密码错误", first(71, "admin", "bad", "2.3.1").get("登录信息"));
    }

    @Test
    public void aSavedBillIsReadBackByCode58() {
        int billId = saveSale();
        assertTrue(billId > 0);
        Map<String, String> line = first(58, 1, 2, billId, BaseApplication.getLoginUserId());
        assertEquals("1", line.get("商品ID"));
        assertEquals(0, new BigDecimal("3").compareTo(AppUtil.toBigDecimal(line.get("数量"))));
    }

    @Test
    public void theDailySummaryCountsASavedSale() {
        String today = StringUtils.DATE_FORMAT.format(new java.util.Date());
        BigDecimal before = AppUtil.toBigDecimal(first(15, today, 1).get("今日销售"));
        saveSale();
        BigDecimal after = AppUtil.toBigDecimal(first(15, today, 1).get("今日销售"));
        assertEquals(0, new BigDecimal("7.5").compareTo(after.subtract(before)));
    }
}
