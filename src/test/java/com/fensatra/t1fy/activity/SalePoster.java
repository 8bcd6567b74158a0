package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.settle;

import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.order3.ParcelableList;
import app.order3.StringUtils;
import app.valromex.HttpDataCapture;
import pricing.DataRequest;
import pricing.ErrorListener;

/** Posts a sale bill (type 1, one line) to Bill2.api through the app's request layer, as a saved bill leaves the bill screen. */
final class SalePoster {
    private SalePoster() {
    }

    /** Sells qty of goods 1 at price to the partner, paid in cash (account 1); returns the reply's Result. */
    static JSONObject sell(int partner, String qty, String price, String paid) {
        return post(new HttpDataCapture(new WeakReference<>(RuntimeEnvironment.getApplication())), sale(partner, qty, price, paid))
                .optJSONObject("Result");
    }

    /** The bill OrderSubmitPresenter posts for such a sale. */
    static Bundle sale(int partner, String qty, String price, String paid) {
        String amount = new java.math.BigDecimal(qty).multiply(new java.math.BigDecimal(price)).toPlainString();
        Map<String, String> line = new HashMap<>();
        for (String[] kv : new String[][]{{"商品ID", "1"}, {"单位ID", "1"}, {"仓库ID", "1"}, {"数量", qty}, {"换算率", "1"},
                {"单价", price}, {"折扣", "100"}, {"折后单价", price}, {"金额", amount}, {"折后金额", amount}, {"赠品", "否"}})
            line.put(kv[0], kv[1]);
        ParcelableList<Map<String, String>> list = new ParcelableList<>();
        list.setItems(new ArrayList<>(List.of(line)));
        Bundle bill = new Bundle();
        bill.putInt("ordertypeid", 1);
        bill.putSerializable("orderdatetime", new Date());
        bill.putBoolean("submit", true);
        bill.putString("orderdate", StringUtils.DATE_FORMAT.format(new Date()));
        bill.putInt("partnerid", partner);
        bill.putInt("outstockid", 1);
        bill.putInt("staffid", 1);
        bill.putInt("auditid", -1);
        bill.putInt("accountid", 1);
        bill.putString("paymoney", paid);
        bill.putParcelable("list1", list);
        return bill;
    }

    /** Posts the bill to Bill2.api through the request (the server, or the offline file); returns the reply. */
    static JSONObject post(DataRequest<?> request, Bundle bill) {
        JSONObject[] reply = new JSONObject[1];
        String[] error = new String[1];
        request.post(new ErrorListener() {
            @Override
            public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty) {
            }

            @Override
            public void onRequestError(String message, Exception e) {
                error[0] = message;
            }

            @Override
            public void onJsonLoaded(JSONObject result) {
                reply[0] = result;
            }
        }, String.format("%s/Bill2.api?UID=%sX%s/%s", BaseApplication.getUrl(), BaseApplication.getUid(),
                BaseApplication.getPtCode(), BaseApplication.getZtName()), bill);
        for (int i = 0; i < 100 && reply[0] == null && error[0] == null; i++) settle(50);
        if (reply[0] == null) throw new AssertionError("sale not saved: " + error[0]);
        return reply[0];
    }
}
