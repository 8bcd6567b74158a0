/*
 * Exercises the app's request layer against the server at AppDriver's address, with signIn setting
 * the logged-in state before every test. SavedBill.read sends a request code with its arguments
 * and returns one row as a column map; SavedBill.save and SavedBill.post write bills. Several
 * tests read a value, save a bill and read again, then check only the difference, so other data
 * already on the server does not change the result.
 */
package app.valromex;

import static com.fensatra.t1fy.activity.AppDriver.signIn;
import static com.fensatra.t1fy.activity.SavedBill.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.SavedBill;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.StringUtils;

/** The app's own request layer (HttpDataCapture) against the running replacement server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    @Before
    public void connect() {
        signIn();
    }

    @Test
    public void loginAnswersTheRightAndTheWrongPassword() {
        // Request 71 answers both passwords, and the outcome comes back in the 登录信息 column.
        assertEquals("登录成功", read(71, "admin", "123456", "2.3.1").get("登录信息"));
        assertEquals("密码错误", read(71, "admin", "bad", "2.3.1").get("登录信息"));
    }

    @Test
    public void aSavedBillIsReadBackByCode58() {
        // save returns the new bill's id. Request 58 reads the bill's line back using that id and
        // the signed-in user's id.
        int billId = SavedBill.save(1, true);
        assertTrue(billId > 0);
        Map<String, String> line = read(58, 1, 2, billId, BaseApplication.getLoginUserId());
        assertEquals("1", line.get("商品ID"));
        // compareTo compares by value alone, so a quantity text such as "3.00" still equals 3.
        assertEquals(0, new BigDecimal("3").compareTo(AppUtil.toBigDecimal(line.get("数量"))));
    }

    /** Each bill type's total and quantity are read from where its writer (app/order) puts them. */
    @Test
    public void savedBillsOfEachTypeKeepTheirTotalAndQuantity() {
        // Types 0, 4 and 6 are each saved and read back with request 57; every one must report
        // total 7.5 and quantity 3, and the type prefixes each message.
        for (int type : new int[]{0, 4, 6}) {
            Map<String, String> head = read(57, type, 2, SavedBill.save(type, true), 1);
            assertEquals(type + " 含税金额", "7.5", head.get("含税金额"));
            assertEquals(type + " 数量", "3", head.get("数量"));
        }
    }

    /** A receipt (101) of 180.50 to 工商银行 and 20 in 现金: its list amount, its account lines and the receivable it settles. */
    @Test
    public void aReceiptIsListedWithItsAccountsAndLowersTheReceivable() {
        BigDecimal before = AppUtil.toBigDecimal(read(11, 1, 1).get("应收余额"));
        // Two account lines of 180.5 and 20 add up to 200.5. The listing from request 89 must show
        // that sum, and the receivable must fall by the same amount.
        Bundle receipt = SavedBill.bill(101, 1, new Date(), true, List.of(SavedBill.line(2, "1", "180.5", "否"), SavedBill.line(1, "1", "20", "否")));
        JSONObject saved = SavedBill.post(new HttpDataCapture(new WeakReference<>(RuntimeEnvironment.getApplication())), receipt);
        // The bill number is read from o_BillSN inside Result, while the bill id is read from
        // BillID at the top level.
        String number = saved.optJSONObject("Result").optString("o_BillSN");
        assertEquals("200.5", read(89, 20, 1, "", "", 101, number, 0, 0, 0, 0, 2, "", "", "", 1).get("金额"));
        Map<String, String> account = read(58, 101, 2, saved.optInt("BillID"), 1);
        assertEquals("账户明细", account.get("显示类型"));
        assertEquals("工商银行", account.get("商品名称")); // column 3
        assertEquals("180.5", account.get("折后金额")); // column 13
        BigDecimal after = AppUtil.toBigDecimal(read(11, 1, 1).get("应收余额"));
        assertEquals(0, new BigDecimal("-200.5").compareTo(after.subtract(before)));
    }

    @Test
    public void theDailySummaryCountsASavedSale() {
        // Today's sales must grow by exactly 7.5, the total of one saved sale, whatever earlier
        // tests have saved.
        String today = StringUtils.DATE_FORMAT.format(new Date());
        BigDecimal before = AppUtil.toBigDecimal(read(15, today, 1).get("今日销售"));
        SavedBill.save(1, true);
        BigDecimal after = AppUtil.toBigDecimal(read(15, today, 1).get("今日销售"));
        assertEquals(0, new BigDecimal("7.5").compareTo(after.subtract(before)));
    }
}
