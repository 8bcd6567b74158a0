package com.fensatra.t1fy.activity;

import java.util.List;

import app.order.DataResult;
import app.order3.PriceProviderFactory;
import kotlin.jvm.functions.Function1;
import pricing.DataCallback;
import pricing.DataRequest;

/**
 * Static front over the request of the calling activity, the topmost one not finishing.
 */
final class ReportRequester {
    private ReportRequester() {
    }

    private static DataRequest<DataResult> request() {
        List<BaseActivity> activities = PriceProviderFactory.getActivities();
        // A screen that has just finished stays on the stack until it is destroyed, after its
        // caller's onActivityResult; its request drops every reply, so the caller's is taken.
        int top = activities.size() - 1;
        while (top > 0 && activities.get(top).isFinishing())
            top--;
        return activities.get(top).getRequest();
    }

    static void query(DataCallback callback, Object... args) {
        request().query(callback, args);
    }

    static void queryList(DataCallback callback, List<?> args) {
        request().queryList(callback, (List<Object>) args);
    }

    static void queryListMapped(DataCallback callback, Function1<DataResult, DataResult> func, List<?> args) {
        request().queryListMapped(callback, func, (List<Object>) args);
    }

    static void queryListWithLoading(DataCallback callback, List<?> args, boolean showLoading) {
        request().queryListWithLoading(callback, (List<Object>) args, showLoading);
    }
}
