/*
 * Shows the receivable and payable amounts of one sales order. onCreate reads the order id from
 * the intent, starts a permission lookup that sets canViewAmount, and sends query 11 for the order
 * and the logged-in user. The base class then delivers column names through onStringsLoaded and
 * rows through onDataLoaded. The six column names in fieldNames serve both as the keys into the
 * first row and as the text of six label views. So onStringsLoaded must run before a non-empty
 * onDataLoaded.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.order3.AppUtil;
import app.order3.PermissionManager;
import app.order3.StringUtils;

import java.util.List;
import java.util.Map;

public class Salesreceive extends BaseActivity {
    private TextView popMms, popTel, headerText, sfText, isReceivedText, remarkText;
    private TextView beginPay, alreadyPay, payBalance;
    private TextView beginReceive, received, receiveBalance;
    /**
     * Starts false and is set only by the permission listener. Rows rendered while it is still
     * false show "***" instead of amounts.
     */
    private boolean canViewAmount;
    /**
     * Column names from onStringsLoaded. Indexes 1 to 6 are read, so a non-empty result needs at
     * least seven names.
     */
    private String[] fieldNames;

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.salesreceive);
    }

    private void bindViews() {
        beginPay = (TextView) findViewOrThrow(R.id.beginpay);
        alreadyPay = (TextView) findViewOrThrow(R.id.alreadypay);
        payBalance = (TextView) findViewOrThrow(R.id.paybalance);
        beginReceive = (TextView) findViewOrThrow(R.id.beginreceive);
        received = (TextView) findViewOrThrow(R.id.received);
        receiveBalance = (TextView) findViewOrThrow(R.id.receivebalance);

        popMms = (TextView) findViewOrThrow(R.id.popmms);
        popTel = (TextView) findViewOrThrow(R.id.poptel);
        headerText = (TextView) findViewOrThrow(R.id.textView3);
        sfText = (TextView) findViewOrThrow(R.id.sf);
        isReceivedText = (TextView) findViewOrThrow(R.id.isrecevied);
        remarkText = (TextView) findViewOrThrow(R.id.fdsfs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "销售应收款";
        filterVisible = false;
        actionVisible = false;
        titleClickable = false;
        bindViews();
        Intent intent = getIntent();
        // The id arrives as a string extra under "ID" and is converted with AppUtil.toInt before
        // it goes into the query.
        int orderId = AppUtil.toInt(intent.getStringExtra("ID"));
        PermissionManager permissionManager = new PermissionManager(this, "ordergoods");
        permissionManager.setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> data) {
                canViewAmount = data.get("查看金额权限").booleanValue();
            }
        });
        request.query(this, 11, orderId, BaseApplication.getLoginUserId());
    }

    @SuppressWarnings({"unchecked", "ConstantConditions", "PointlessBooleanExpression"})
    @Override
    public void onDataLoaded(List<Map<String, String>> result, String[] columnTitles, boolean empty) {
        super.onDataLoaded(result, columnTitles, empty);
        // Views are filled only from a non-empty result (empty false), and only the first row is read.
        if (!empty) {
            Map<String, String> fieldValues = result.get(0);
            // Each amount is looked up under the column name at the same index. For example,
            // fieldNames[1] keys the opening payable. It is formatted by AppUtil.formatAmount and
            // followed by "元", or shown as "***元" when canViewAmount is false.
            beginPay.setText(StringUtils.join(new String[]{canViewAmount == true?AppUtil.formatAmount((Object) fieldValues.get(fieldNames[1])):"***", "元"}));
            alreadyPay.setText(StringUtils.join(new String[]{canViewAmount == true?AppUtil.formatAmount((Object) fieldValues.get(fieldNames[2])):"***", "元"}));
            // These lines append "元" before joining, so the array passed to join has one element
            // rather than two.
            payBalance.setText(StringUtils.join(new String[]{(canViewAmount==true?AppUtil.formatAmount((Object) fieldValues.get(fieldNames[3])):"***")+"元"}));
            beginReceive.setText(StringUtils.join(new String[]{(canViewAmount==true?AppUtil.formatAmount((Object) fieldValues.get(fieldNames[4])):"***")+"元"}));
            received.setText(StringUtils.join(new String[]{(canViewAmount==true?AppUtil.formatAmount((Object) fieldValues.get(fieldNames[5])):"***")+"元"}));
            receiveBalance.setText(StringUtils.join(new String[]{(canViewAmount==true?AppUtil.formatAmount((Object) fieldValues.get(fieldNames[6])):"***")+"元"}));
            // The label views get the same column names that were used as keys above, so each
            // label names the amount it sits beside.
            popMms.setText(fieldNames[1]);
            popTel.setText(fieldNames[2]);
            headerText.setText(fieldNames[3]);
            sfText.setText(fieldNames[4]);
            isReceivedText.setText(fieldNames[5]);
            remarkText.setText(fieldNames[6]);
        }
    }

    @Override
    public void onStringsLoaded(String[] result) {
        super.onStringsLoaded(result);
        fieldNames = result;
    }

    @Override
    protected void initToolbar() {
        // The toolbar is looked up in this screen's own layout and installed as the support action
        // bar.
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
