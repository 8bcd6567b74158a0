package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.settle;

import android.os.Bundle;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.order3.ParcelableList;
import app.order3.StringUtils;
import app.valromex.HttpDataCapture;
import pricing.DataCallback;
import pricing.ErrorListener;

/** A bill saved through the app's own bill post (Bill2.api), for the jobs that list, inspect or audit bills. */
final class SavedBill {
    /** The first row the server answers to the request, through the app's request layer. */
    static Map<String, String> read(Object... request) {
        List<Map<String, String>> rows = new ArrayList<>();
        new HttpDataCapture(new WeakReference<>(RuntimeEnvironment.getApplication())).query(new DataCallback() {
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

    /** Saves a bill of the type to partner 1 from store 1: 3 bottles of goods 1 at 2.5; returns its id. */
    static int save(int orderTypeId, boolean submit) {
        Map<String, String> line = new HashMap<>(Map.of("商品ID", "1", "单位ID", "1", "仓库ID", "1", "数量", "3", "换算率", "1",
                "单价", "2.5", "折扣", "100", "折后单价", "2.5", "金额", "7.5", "折后金额", "7.5"));
        line.put("赠品", "否");
        ParcelableList<Map<String, String>> list = new ParcelableList<>();
        list.setItems(new ArrayList<>(List.of(line)));
        Bundle bill = new Bundle();
        bill.putInt("ordertypeid", orderTypeId);
        bill.putSerializable("orderdatetime", new java.util.Date());
        bill.putBoolean("submit", submit);
        bill.putString("orderdate", StringUtils.DATE_FORMAT.format(new java.util.Date()));
        bill.putInt("partnerid", 1);
        bill.putInt("outstockid", 1);
        bill.putInt("staffid", 1);
        bill.putInt("auditid", -1);
        bill.putParcelable("list1", list);
        JSONObject[] reply = new JSONObject[1];
        new HttpDataCapture(new WeakReference<>(RuntimeEnvironment.getApplication())).post(new ErrorListener() {
            @Override
            public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty) {
            }

            @Override
            public void onRequestError(String message, Exception e) {
                throw new AssertionError(message, e);
            }

            @Override
            public void onJsonLoaded(JSONObject result) {
                reply[0] = result;
            }
        }, String.format("%s/Bill2.api?UID=%sX%s/%s", BaseApplication.getUrl(), BaseApplication.getUid(),
                BaseApplication.getPtCode(), BaseApplication.getZtName()), bill);
        for (int i = 0; i < 100 && reply[0] == null; i++) settle(50);
        return reply[0].optInt("BillID");
    }
}
