package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.settle;

import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.order3.ParcelableList;
import app.order3.StringUtils;
import app.valromex.HttpDataCapture;
import pricing.DataCallback;
import pricing.DataRequest;
import pricing.ErrorListener;

/**
 * Bills saved through the app's own bill post (Bill2.api), as a saved bill leaves the bill screen,
 * for the jobs that list, inspect, audit or report bills.
 */
public final class SavedBill {
    private SavedBill() {
    }

    private static HttpDataCapture server() {
        return new HttpDataCapture(new WeakReference<>(RuntimeEnvironment.getApplication()));
    }

    /** The first row the server answers to the request, through the app's request layer. */
    public static Map<String, String> read(Object... request) {
        List<Map<String, String>> rows = new ArrayList<>();
        server().query(new DataCallback() {
            @Override
            public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty) {
                rows.addAll(data);
            }

            @Override
            public void onRequestError(String message, Exception e) {
                throw new AssertionError(message, e);
            }
        }, request);
        for (int i = 0; i < 100 && rows.isEmpty(); i++) settle(50);
        return rows.get(0);
    }

    /** A goods line from warehouse 1 in the base unit. */
    public static Map<String, String> line(int goods, String qty, String price, String gift) {
        String amount = new BigDecimal(qty).multiply(new BigDecimal(price)).toPlainString();
        Map<String, String> line = new HashMap<>();
        for (String[] kv : new String[][]{{"商品ID", String.valueOf(goods)}, {"单位ID", "1"}, {"仓库ID", "1"}, {"数量", qty},
                {"换算率", "1"}, {"单价", price}, {"折扣", "100"}, {"折后单价", price}, {"金额", amount},
                {"折后金额", amount}, {"赠品", gift}})
            line.put(kv[0], kv[1]);
        return line;
    }

    /** The bill OrderSubmitPresenter posts: the type, to the partner by staff 1 from store 1. */
    public static Bundle bill(int orderTypeId, int partner, Date date, boolean submit, List<Map<String, String>> lines) {
        Bundle bill = new Bundle();
        bill.putInt("ordertypeid", orderTypeId);
        bill.putSerializable("orderdatetime", date);
        bill.putBoolean("submit", submit);
        bill.putString("orderdate", StringUtils.DATE_FORMAT.format(date));
        bill.putInt("partnerid", partner);
        bill.putInt("outstockid", 1);
        bill.putInt("staffid", 1);
        bill.putInt("auditid", -1);
        bill.putParcelable("list1", new ParcelableList<>(new ArrayList<>(lines)));
        return bill;
    }

    /** Posts the bill to Bill2.api through the request (the server, or the offline file); returns the reply. */
    public static JSONObject post(DataRequest<?> request, Bundle bill) {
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
        if (reply[0] == null) throw new AssertionError("bill not saved: " + error[0]);
        return reply[0];
    }

    /** Saves a bill of the type to partner 1: 3 bottles of goods 1 at 2.5; returns its id. */
    public static int save(int orderTypeId, boolean submit) {
        return post(server(), bill(orderTypeId, 1, new Date(), submit, List.of(line(1, "3", "2.5", "否")))).optInt("BillID");
    }

    /** The sale of qty of goods 1 at price to the partner, paid in cash (account 1). */
    public static Bundle sale(int partner, String qty, String price, String paid) {
        Bundle bill = bill(1, partner, new Date(), true, List.of(line(1, qty, price, "否")));
        bill.putInt("accountid", 1);
        bill.putString("paymoney", paid);
        return bill;
    }

    /** Posts that sale to the server; returns the reply's Result. */
    public static JSONObject sell(int partner, String qty, String price, String paid) {
        return post(server(), sale(partner, qty, price, paid)).optJSONObject("Result");
    }
}
