/*
 * Shows and edits the defaults that new orders start with: customer, supplier, in- and
 * out-warehouse, staff member, department, pay and income accounts, a default quantity and a
 * prefix code. initViews fills the views from a JSON string kept in user preferences and wires
 * every selectable row to a picker activity. onActivityResult writes each pick into settingsJson
 * and its label view. onDestroy writes settingsJson, the quantity and the prefix back to
 * preferences. settingsJson is the one shared state, and it may still be null when nothing was
 * stored or the stored text failed to parse.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.order3.AppUtil;
import app.order3.PrefsUtil;
import app.order3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Defult_Order_Set extends BaseActivity implements View.OnClickListener {

    /**
     * Working copy of the stored defaults: keys such as customer/customerid and instore/instoreid
     * hold a display name and its ID in pairs; it stays null until loaded or until the first
     * picker result arrives.
     */
    private JSONObject settingsJson;
    /**
     * User-level preferences that hold "defultset" and "defaultnum"; the prefix code lives in the
     * app-level preferences instead.
     */
    private SharedPreferences prefs;
    private TextView handInView, departView, customerView, purchaseView, inStockView, outStoreView, payAccountView,
            incomeAccountView;
    private EditText defaultNumEdit, prefixCodeEdit;

    private void initViews() {
        handInView = (TextView) findViewOrThrow(R.id.handin);
        departView = (TextView) findViewOrThrow(R.id.depart);
        customerView = (TextView) findViewOrThrow(R.id.customertext);
        purchaseView = (TextView) findViewOrThrow(R.id.puchasetext);
        inStockView = (TextView) findViewOrThrow(R.id.comestock);
        outStoreView = (TextView) findViewOrThrow(R.id.outstoretext);
        payAccountView = (TextView) findViewOrThrow(R.id.payaccounttext);
        incomeAccountView = (TextView) findViewOrThrow(R.id.incomeacctext);
        defaultNumEdit = (EditText) findViewOrThrow(R.id.defaultnum);
        prefixCodeEdit = (EditText) findViewOrThrow(R.id.prefixcode);

        findViewOrThrow(R.id.reset).setOnClickListener(this);
        handInView.setOnClickListener(this);
        // Only a super user can pick a department directly; for anyone else the whole department
        // row is hidden, though a staff pick can still fill it in.
        if (BaseApplication.isSuperUser()) {
            departView.setOnClickListener(this);
        } else {
            LinearLayout departcontaner = (LinearLayout) findViewOrThrow(R.id.departcontaner);
            departcontaner.setVisibility(View.GONE);
        }
        handInView.setOnClickListener(this);
        customerView.setOnClickListener(this);
        purchaseView.setOnClickListener(this);
        inStockView.setOnClickListener(this);
        outStoreView.setOnClickListener(this);
        incomeAccountView.setOnClickListener(this);
        payAccountView.setOnClickListener(this);

        prefs = PrefsUtil.getUserPrefs(this);
        // Nothing is loaded when the key is missing or empty, so every label keeps its layout text
        // and settingsJson stays null.
        String Settings = prefs.getString("defultset", null);
        if (!TextUtils.isEmpty(Settings)) {
            try {
                settingsJson = new JSONObject(new JSONTokener(Settings));
                if (settingsJson.has("payaccount")) {
                    // A key that exists with an empty value shows the 请选择 placeholder, the same
                    // text the reset button puts back.
                    payAccountView.setText(StringUtils.isEmpty(settingsJson.getString("payaccount")) ? "请选择" : settingsJson.getString("payaccount"));
                }
                if (settingsJson.has("inaccount")) {
                    incomeAccountView.setText(StringUtils.isEmpty(settingsJson.getString("inaccount")) ? "请选择" : settingsJson.getString("inaccount"));
                }
                if (settingsJson.has("instore")) {
                    inStockView.setText(StringUtils.isEmpty(settingsJson.getString("instore")) ? "请选择" : settingsJson.getString("instore"));
                }
                if (settingsJson.has("outstore")) {
                    outStoreView.setText(StringUtils.isEmpty(settingsJson.getString("outstore")) ? "请选择" : settingsJson.getString("outstore"));
                }
                if (settingsJson.has("handin")) {
                    handInView.setText(StringUtils.isEmpty(settingsJson.getString("handin")) ? "请选择" : settingsJson.getString("handin"));
                }
                if (settingsJson.has("depart")) {
                    // The stored department name 其他部门 is shown as the placeholder, as if no
                    // department had been chosen.
                    departView.setText(StringUtils.isEmpty(settingsJson.getString("depart"))
                            ? "请选择" : settingsJson.getString("depart").replace("其他部门", "请选择"));
                }
                if (settingsJson.has("customer")) {
                    customerView.setText(StringUtils.isEmpty(settingsJson.getString("customer")) ? "请选择" : settingsJson.getString("customer"));
                }
                if (settingsJson.has("purchase")) {
                    purchaseView.setText(StringUtils.isEmpty(settingsJson.getString("purchase")) ? "请选择" : settingsJson.getString("purchase"));
                }
            } catch (JSONException e) {
                // A parse failure is only logged; settingsJson may then stay null, and onDestroy
                // skips rewriting "defultset", so the stored text is left as it was.
                e.printStackTrace();
            }
        }

        // Read from the app-level preferences, not the user-level ones, so this value is not tied
        // to the same store as the other defaults.
        String prefixCode = PrefsUtil.getString(PrefsUtil.getAppPrefs(this), "prefixCode", "");
        prefixCodeEdit.setText(prefixCode);

        String defaultnum = prefs.getString("defaultnum", null);
        if (!TextUtils.isEmpty(defaultnum)) {
            defaultNumEdit.setText(defaultnum);
        }
        // The quantity is checked and reformatted only when the field loses focus, so
        // onBackPressed clears focus first to make this run before leaving.
        defaultNumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // When AppUtil.exceedsLimit returns true for the text, the field is emptied
                    // and no formatting is done.
                    if (AppUtil.exceedsLimit(defaultNumEdit.getText().toString(), Defult_Order_Set.this, true)) {
                        defaultNumEdit.setText("");
                        return;
                    }
                    // More than 14 significant digits: the text is cut to its first 15 characters,
                    // and a fraction longer than 8 digits is cut after the 8th. For example,
                    // 0.1234567890123456 (16 digits) becomes 0.1234567890123, whose scale of 13
                    // then cuts it to 0.12345678.
                    if (AppUtil.toBigDecimal(defaultNumEdit.getText().toString()).precision() > 14) {
                        String text = defaultNumEdit.getText().toString().substring(0, 15);
                        if (AppUtil.toBigDecimal(text).scale() > 8) {
                            // indexOf('.') + 9 keeps the point and eight digits after it; for
                            // 0.1234567890123 the point is at index 1, so the cut ends at 10.
                            text = text.substring(0, text.indexOf('.') + 9);
                        }
                        defaultNumEdit.setText(text);
                    } else {
                        // Values of 14 digits or fewer go through AppUtil.formatAmount with 8 as
                        // the scale argument instead of being cut.
                        defaultNumEdit.setText(AppUtil.formatAmount(defaultNumEdit.getText().toString(), 8));
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive when nothing was loaded, so an empty object is created here to take
        // the first put.
        if (settingsJson == null)
            settingsJson = new JSONObject();
        // The result code says which kind of picker answered, and the request code sent from
        // onClick says which field the pick is for.
        switch (resultCode) {
            case 1:// 往来单位选择返回
                try {
                    // Request code 2 comes only from the customer row; every other code under
                    // result code 1 is treated as the supplier row (request code 3).
                    if (requestCode == 2) {// 客户选择返回
                        Bundle bundle = data.getExtras();
                        settingsJson.put("customer", bundle.getString("名称"));
                        settingsJson.put("customerid", bundle.getString("往来单位ID"));
                        // Settlement unit ID and name are stored only for super users; for others
                        // any older values already in settingsJson stay as they were.
                        if (BaseApplication.isSuperUser()) {
                            settingsJson.put("settleid", bundle.getString("结算单位ID"));
                            settingsJson.put("settle", bundle.getString("结算单位名称"));
                        }
                        customerView.setText(bundle.getString("名称"));
                        // The address falls back to an empty string when the extra is missing, so
                        // the key is always written.
                        settingsJson.put("customeradd", bundle.getString("联系人地址", ""));
                    } else {// 供应商选择返回
                        Bundle bundle = data.getExtras();
                        settingsJson.put("purchase", bundle.getString("名称"));
                        settingsJson.put("purchaseid", bundle.getString("往来单位ID"));
                        purchaseView.setText(bundle.getString("名称"));
                        settingsJson.put("purchaseadd", bundle.getString("联系人地址", ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 62:// 仓库选择返回
                try {
                    Bundle bundle = data.getExtras();
                    // Request code 4 is the in-warehouse row; any other code, such as 5 from the
                    // out-warehouse row, fills the out-warehouse fields.
                    if (requestCode == 4) {// 入库仓库
                        settingsJson.put("instore", bundle.getString("名称"));
                        settingsJson.put("instoreid", bundle.getString("仓库ID"));
                        inStockView.setText(bundle.getString("名称"));
                    } else {// 出库仓库
                        settingsJson.put("outstore", bundle.getString("名称"));
                        settingsJson.put("outstoreid", bundle.getString("仓库ID"));
                        outStoreView.setText(bundle.getString("名称"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 63:// 职员选择
                try {
                    Bundle bundle = data.getExtras();
                    settingsJson.put("handin", bundle.getString("职员信息"));
                    settingsJson.put("handinid", bundle.getString("职员ID"));
                    settingsJson.put("phone", bundle.getString("联系电话"));
                    settingsJson.put("tel", bundle.getString("手机号"));
                    handInView.setText(bundle.getString("职员信息"));
                    // A staff pick also sets the department, but only when the department ID
                    // converts to a number above 0; an ID of "0" leaves the current department
                    // unchanged.
                    if (AppUtil.toInt(bundle.getString("部门ID")) > 0) {
                        settingsJson.put("depart", bundle.getString("部门名称"));
                        settingsJson.put("departid", bundle.getString("部门ID"));
                        departView.setText(bundle.getString("部门名称"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 64:// 部门选择返回
                try {
                    Bundle bundle = data.getExtras();
                    settingsJson.put("depart", bundle.getString("部门名称"));
                    // The department picker returns its ID under the key s_ID, not under the 部门ID
                    // key that the staff picker uses.
                    settingsJson.put("departid", bundle.getString("s_ID"));
                    departView.setText(bundle.getString("部门名称"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 75:// 账户选择返回
                try {
                    Bundle bundle = data.getExtras();
                    // Request code 6 is the pay-account row; any other code, such as 7 from the
                    // income row, fills the income-account fields.
                    if (requestCode == 6) {
                        settingsJson.put("payaccount", bundle.getString("账户名称"));
                        settingsJson.put("payaccountid", bundle.getString("账户ID"));
                        payAccountView.setText(bundle.getString("账户名称"));
                    } else {
                        settingsJson.put("inaccount", bundle.getString("账户名称"));
                        settingsJson.put("inaccountid", bundle.getString("账户ID"));
                        incomeAccountView.setText(bundle.getString("账户名称"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing focus makes the quantity field's focus listener run, so its validation and
        // trimming happen before the activity closes.
        if (defaultNumEdit.findFocus() != null) {// 使EditText失去焦点
            defaultNumEdit.findFocus().clearFocus();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset:
                // A fresh empty object replaces the loaded one, so onDestroy stores "{}" along
                // with an empty prefix and quantity unless new picks are made first.
                settingsJson = new JSONObject();
                payAccountView.setText("请选择");
                incomeAccountView.setText("请选择");
                inStockView.setText("请选择");
                outStoreView.setText("请选择");
                customerView.setText("请选择");
                purchaseView.setText("请选择");
                handInView.setText("请选择");
                departView.setText("请选择");
                defaultNumEdit.setText("");
                prefixCodeEdit.setText("");
                break;
            case R.id.handin:
                // 职员选择界面
                Intent intent1 = new Intent(this, EDchoiceActivility.class);
                // Staff and department both use request code 0; onActivityResult tells them apart
                // by result codes 63 and 64, which match the callno values sent here.
                intent1.putExtra("callno", 63);
                intent1.putExtra("title", "职员选择列表");
                intent1.putExtra("includestop", 0);
                startActivityForResult(intent1, 0);
                break;
            case R.id.depart:
                // 部门选择界面
                Intent intent2 = new Intent(this, EDchoiceActivility.class);
                intent2.putExtra("callno", 64);
                intent2.putExtra("title", "部门选择列表");
                intent2.putExtra("includestop", 0);
                startActivityForResult(intent2, 0);
                break;
            case R.id.customertext:
                // 进入客户选择界面
                Intent intent3 = new Intent(this, Customer_Manage.class);
                intent3.putExtra("Custchoice", true);
                intent3.putExtra("title", "客户列表");
                intent3.putExtra("custtype", 3);// 客户
                intent3.putExtra("includestop", 0);//不包括停用的往来单位
                // The request codes sent here (2 customer, 3 supplier, 4 and 5 warehouses, 6 and 7
                // accounts) are what onActivityResult checks to pick the target field.
                startActivityForResult(intent3, 2);
                break;
            case R.id.puchasetext:
                // 进入供应商选择界面
                Intent intent4 = new Intent(this, Customer_Manage.class);
                intent4.putExtra("Custchoice", true);
                intent4.putExtra("title", "往来单位列表");
                intent4.putExtra("custtype", 4);// 供应商
                intent4.putExtra("includestop", 0);
                startActivityForResult(intent4, 3);
                break;
            case R.id.outstoretext:
                // 仓库选择界面
                Intent intent5 = new Intent(this, EDchoiceActivility.class);
                intent5.putExtra("callno", 62);
                intent5.putExtra("title", "出库仓库选择");
                intent5.putExtra("includestop", 0);
                startActivityForResult(intent5, 5);
                break;
            case R.id.comestock:
                // 仓库选择界面
                Intent intent6 = new Intent(this, EDchoiceActivility.class);
                intent6.putExtra("callno", 62);
                intent6.putExtra("title", "入库仓库选择");
                intent6.putExtra("includestop", 0);
                startActivityForResult(intent6, 4);
                break;
            case R.id.payaccounttext:
                // 付款账户选择
                Intent intent7 = new Intent(this, AccountChoose.class);
                intent7.putExtra("ordertypeid", -1);
                intent7.putExtra("partnerid", 0);
                intent7.putExtra("payorin", 1);
                // payorin 1 asks for the account to pay from and 0 for the account to receive
                // into; they return on request codes 6 and 7.
                startActivityForResult(intent7, 6);
                break;
            case R.id.incomeacctext:
                // 入账账户选择
                Intent intent8 = new Intent(this, AccountChoose.class);
                intent8.putExtra("ordertypeid", -1);
                intent8.putExtra("partnerid", 0);
                intent8.putExtra("payorin", 0);
                startActivityForResult(intent8, 7);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "开单默认";
        actionVisible = false;
        titleClickable = false;
        // The title and flag fields are set before the views are built.
        initViews();
    }

    @Override
    protected void onDestroy() {
        // 保存选项设置
        PrefsUtil.putValue(PrefsUtil.getAppPrefs(this), "prefixCode",
                prefixCodeEdit.getText().toString());
        // The settings are saved when the activity is destroyed; no other method writes them to
        // preferences.
        SharedPreferences.Editor defultset = prefs.edit();
        // A null settingsJson means nothing was loaded or picked, so the stored text is not
        // overwritten.
        if (settingsJson != null) {
            defultset.putString("defultset", settingsJson.toString());
        }
        // The quantity is always written, even when empty, after being converted to a BigDecimal
        // and formatted with StringUtils.QTY_SCALE.
        defultset.putString("defaultnum", AppUtil.formatAmount(AppUtil.toBigDecimal(defaultNumEdit.getText().toString()), StringUtils.QTY_SCALE));
        defultset.apply();
        super.onDestroy();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.defult_order);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

}
