package app.valromex;

import static com.fensatra.t1fy.activity.AppDriver.signIn;
import static com.fensatra.t1fy.activity.SavedBill.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.SavedBill;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Date;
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
        assertEquals("登录成功", read(71, "admin", "123456", "2.3.1").get("登录信息"));
        assertEquals("密码错误", read(71, "admin", "bad", "2.3.1").get("登录信息"));
    }

    @Test
    public void aSavedBillIsReadBackByCode58() {
        int billId = SavedBill.save(1, true);
        assertTrue(billId > 0);
        Map<String, String> line = read(58, 1, 2, billId, BaseApplication.getLoginUserId());
        assertEquals("1", line.get("商品ID"));
        assertEquals(0, new BigDecimal("3").compareTo(AppUtil.toBigDecimal(line.get("数量"))));
    }

    /** Each bill type's total and quantity are read from where its writer (app/order) puts them. */
    @Test
    public void savedBillsOfEachTypeKeepTheirTotalAndQuantity() {
        for (int type : new int[]{0, 4, 6}) {
            Map<String, String> head = read(57, type, 2, SavedBill.save(type, true), 1);
            assertEquals(type + " 含税金额", "7.5", head.get("含税金额"));
            assertEquals(type + " 数量", "3", head.get("数量"));
        }
    }

    @Test
    public void theDailySummaryCountsASavedSale() {
        String today = StringUtils.DATE_FORMAT.format(new Date());
        BigDecimal before = AppUtil.toBigDecimal(read(15, today, 1).get("今日销售"));
        SavedBill.save(1, true);
        BigDecimal after = AppUtil.toBigDecimal(read(15, today, 1).get("今日销售"));
        assertEquals(0, new BigDecimal("7.5").compareTo(after.subtract(before)));
    }
}
