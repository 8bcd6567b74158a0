/*
 * Shows six labelled values passed in the launching intent. The string-array extra "type" gives
 * six keys in display order, and each key's value is read from the same extras.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.order3.StringUtils;

/**
 * 预警商品详情页面，显示制单日期、单据编号、提货日期、单据金额、仓库名称、收款账户
 */
public class GoodDetail extends BaseActivity {
    private void bindDetails() {
        TextView docDate = (TextView) findViewOrThrow(R.id.docdate);
        TextView docNo = (TextView) findViewOrThrow(R.id.docno);
        TextView deliveryDate = (TextView) findViewOrThrow(R.id.delivery_date);
        TextView docAmount = (TextView) findViewOrThrow(R.id.doc_amont);
        TextView storeName = (TextView) findViewOrThrow(R.id.store_name);
        TextView payAccount = (TextView) findViewOrThrow(R.id.pay_account);

        Bundle bundle = getIntent().getExtras();
        // The keys serve as both the labels and the lookup names, so the caller controls the
        // wording shown. If the array is missing or has fewer than six entries, no text is set;
        // entries after the sixth are ignored.
        String[] data = bundle.getStringArray("type");
        if (data != null && data.length >= 6) {
            docDate.setText(StringUtils.join(new String[]{data[0], ":", bundle.getString(data[0])}));
            docNo.setText(StringUtils.join(new String[]{data[1], ":", bundle.getString(data[1])}));
            deliveryDate.setText(StringUtils.join(new String[]{data[2], ":", bundle.getString(data[2])}));
            docAmount.setText(StringUtils.join(new String[]{data[3], ":", bundle.getString(data[3])}));
            storeName.setText(StringUtils.join(new String[]{data[4], ":", bundle.getString(data[4])}));
            payAccount.setText(StringUtils.join(new String[]{data[5], ":", bundle.getString(data[5])}));
        }
    }

    /**
     * bindDetails runs after super.onCreate and after the title is set, and it fills the views
     * once from the intent.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "预警商品信息";
        actionVisible = false;
        bindDetails();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.shelflifedetail);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
