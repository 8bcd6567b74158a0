/*
 * Shows one document's audit screen as tabs and submits its audit, sending it again when the
 * server asks for more input. onCreate reads the launch extras through the keyword array, works
 * out the type, draft number and tab titles, and adds keys to the bundle that createFragment hands
 * to every tab. onActionClick may first ask for pass or fail, then submitAudit sends a positional
 * parameter list. onDataLoaded passes the first response row to handleResult, which either
 * finishes with RESULT_OK or collects a cost price or a password/price check, sets the matching
 * fields and calls submitAudit again.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.text.InputType;

import com.fensatra.resources.R;

import app.order2.BigDecimalFragment;
import app.order2.OrderDetailFragment2;
import app.order2.PurchaseProductFragment2;
import app.order2.VendorDetailFragment;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.LowPriceChecker;
import app.order3.PermissionManager;
import app.order3.PrefsUtil;
import app.order3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AuditDetail extends BaseTabActivity {
    private int orderType = 0;
    private int subType = 0;
    /**
     * Starts at 2 and keeps that value on the warning path; otherwise it is replaced from the
     * extras, sent as the third audit parameter and given to the first two tabs.
     */
    private int isDraft = 2;
    private int draftId = 0;
    /**
     * Audit decision sent with each request: 0 after the first option, -1 after the second, and 0
     * when no choice dialog is shown.
     */
    private int approval = 0;
    /**
     * priceAuthFlag and passwordFlag are raised to 1 by the -5002/-5003 callback and never lowered
     * in this class, so every later submission from this screen carries them.
     */
    private int priceAuthFlag = 0;
    private int passwordFlag = 0;
    private String remark = "";
    //成本价
    private int costEntered = 0;
    //商品成本价
    private double cost = 0.0;
    /**
     * A goodsId of -1 with a cost of 0.0 means no cost price has been entered; the -302 path
     * replaces both before resubmitting.
     */
    private int goodsId = -1;

    /**
     * Key names for the launch extras, read by index; the warning and normal paths read the same
     * fields from different indexes.
     */
    private String[] keywords;
    private boolean isWarning;
    Bundle bundle;
    /**
     * Kept so the -302 path can search the goods rows shown on the first tab.
     */
    private PurchaseProductFragment2 orderGoodsFragment;

    // 可选择通过或不通过的单据类型（需保持升序，用于二分查找）
    private int[] skipTypes = new int[]{
            0, 1, 2, 3, 4,
            5, 6, 7, 8, 11,
            12, 13, 14,
            19, 61, 91, 92,
            93, 94, 95
    };
    private LowPriceChecker auditPresenter;
    /**
     * Read once from app preferences in onCreate and sent as the last-but-one submission
     * parameter; empty when unset.
     */
    private String prefixCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This bundle gets keys added here and in createFragment and is passed to each tab
        // fragment, so a key must be put before the fragment that reads it is created.
        bundle = getIntent().getExtras();
        keywords = bundle.getStringArray("keyword");
        isWarning = bundle.getBoolean("iswaring", false);
        orderType = bundle.getInt("type", 0);
        bundle.putInt("category", orderType);
        // Warning entries use another key layout: title from keywords[4], draft number from
        // keywords[2], the integer type also serves as the sub type, and the action button is
        // hidden.
        if (isWarning) {
            subType = bundle.getInt("type", 0);
            title = StringUtils.join(new String[]{
                    bundle.getString(keywords[4]),
                    "详情"
            });
            draftId = AppUtil.toInt(bundle.getString(keywords[2]));
            actionButtonVisible = false;
        } else {
            title = StringUtils.join(new String[]{bundle.getString(keywords[3]), "详情"});
            String typeName = bundle.getString(keywords[3]);
            // Any type name containing 转款单 is looked up as 内部转款单, the same name Audit_list files
            // those counts under; String.valueOf turns a missing name into "null", so contains
            // cannot throw. Names absent from the map leave subType at 0.
            if (String.valueOf(bundle.getString(keywords[3])).contains("转款单")) {
                typeName = "内部转款单";
            }
            if (StringUtils.getOrderTypeMap().containsKey(typeName)) {
                subType = StringUtils.getOrderTypeMap().get(typeName);
            }
            isDraft = AppUtil.toInt(bundle.getString(keywords[0]));
            draftId = AppUtil.toInt(bundle.getString(keywords[4]));
            remark = bundle.getString(keywords[13], "");
            actionButtonVisible = true;
        }
        actionVisible = false;
        titleClickable = false;
        actionText = "审核";

        //设置tab栏标题
        if (!isWarning) {
            tabTitles = getResources().getStringArray(R.array.purchase_tabs);
        } else {
            tabTitles = getResources().getStringArray(R.array.purchasecs_tabs);
        }
        // Only the first tab's title depends on the type; other types keep the title from the
        // resource array.
        if (orderType == 7 || orderType == 8) {
            tabTitles[0] = "调拨明细";   //调拨单
        } else if (orderType == 101) {
            tabTitles[0] = "收款&核销明细";  //收款单
        } else if (orderType == 100) {
            tabTitles[0] = "付款&核销明细";  //付款单
        } else if (orderType == 118 || orderType == 128) {
            tabTitles[0] = "预收明细";
        } else if (orderType == 119 || orderType == 129) {
            tabTitles[0] = "预付明细";
        } else if (orderType == 102 || orderType == 103) {
            tabTitles[0] = "费用单明细"; //费用单
        } else if (orderType == 104) {
            tabTitles[0] = "收入明细";
        } else if (orderType == 105) {
            tabTitles[0] = "转款明细";
        }
        // Put after both paths have set draftId, so every tab sees the final draft number.
        bundle.putInt("DraftID", draftId);
        auditPresenter = new LowPriceChecker(this, orderType);
        // The settings-loaded callback ignores its value; audit results come back later through
        // setResultCallback.
        auditPresenter.loadSettings(orderType, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean aBoolean) {
                return null;
            }
        });
        prefixCode = PrefsUtil.getString(PrefsUtil.getAppPrefs(this), "prefixCode", "");
    }

    @Override
    public android.support.v4.app.Fragment createFragment(int position) {
        BigDecimalFragment fragment = null;
        // Positions other than 0, 1 and 2 return null. Tabs 0 and 1 both get the current isDraft,
        // and tab 1 also gets the title text under Orderinfo, read with the key that matches the
        // launch path.
        switch (position) {
            case 0:
                bundle.putInt("isDraft", isDraft);
                // Held in a field because handleResult reads this fragment's adapter rows for the
                // -302 cost prompt.
                orderGoodsFragment = PurchaseProductFragment2.newInstance(bundle);
                fragment = orderGoodsFragment;
                break;
            case 1:
                bundle.putInt("isDraft", isDraft);
                if (isWarning)
                    bundle.putString("Orderinfo", getIntent().getExtras().getString(keywords[4]));
                else
                    bundle.putString("Orderinfo", getIntent().getExtras().getString(keywords[3]));

                fragment = OrderDetailFragment2.newInstance(bundle);
                break;
            case 2:
                fragment = VendorDetailFragment.newInstance(bundle);
                break;
        }
        return fragment;
    }

    @Override
    public void onActionClick() {
        super.onActionClick();
        // A status containing 退回 stops a non-super user before any request; isSuperUser as shown
        // always returns false, so this check applies to every user.
        if (!BaseApplication.isSuperUser() && bundle.getString("审核状态", "").contains("退回")) {
            DialogUtils.showToast(this, "该单据不能进行审核");
            return;
        }
        // Binary search works only while skipTypes stays ascending. The choice dialog appears for
        // listed types whose status lacks 未审核; every other case submits at once with the current
        // approval value.
        if (BaseApplication.isSuperUser() || (Arrays.binarySearch(skipTypes, orderType) >= 0
                && !bundle.getString("审核状态", "").contains("未审核"))) {
            DialogUtils.showSingleChoiceDialog(this, "选择操作", new String[]{"通过", "不通过"},
                    true, new DialogUtils.ChoiceCallback() {
                        @Override
                        public void onChoice(String choice, int which) {
                            // A negative which ends without a request; which 0 sets approval 0 and
                            // which 1 sets -1, so choosing 不通过 sends -1.
                            if (which >= 0) {
                                approval = -which;
                                submitAudit();
                            }
                        }
                    });
        } else
            submitAudit();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] keywords, boolean empty) {
        super.onDataLoaded(data, keywords, empty);
        // Only a non-empty response is handled, so an empty result cannot close the screen. The
        // response must hold at least one row.
        if (!empty) {
            handleResult(data.get(0));
        }
    }

    private void submitAudit() {
        // The list is positional, so reordering or dropping an entry shifts every later value. The
        // date is taken fresh on each call, while goodsId, cost and the flags carry whatever
        // earlier retries set.
        List<Object> vs = new ArrayList<>();
        vs.add(56);
        vs.add(subType);
        vs.add(isDraft);
        vs.add(draftId);
        vs.add(approval);
        vs.add(remark);
        vs.add(new Date());
        vs.add(BaseApplication.getLoginUserId());
        vs.add(goodsId);
        vs.add(cost);
        vs.add(priceAuthFlag);
        vs.add(passwordFlag);
        vs.add(prefixCode);
        vs.add(costEntered);
        request.queryList(this, vs);
    }

    private void handleResult(final Map<String, String> map) {
        // Any result of 0 or more counts as success: the server message, or 审核成功 when it is empty,
        // is shown and the screen finishes with RESULT_OK for its caller. A missing result goes to
        // the else branch.
        if (map.get("审核结果") != null && AppUtil.toInt(map.get("审核结果")) >= 0) {
            DialogUtils.showToast(this, StringUtils.isEmpty(map.get("审核结果信息")) ? "审核成功" : map.get("审核结果信息"));
            setResult(RESULT_OK);
            finish();
        } else {
            final int resultCode = AppUtil.toInt(map.get("审核结果"));
            // 需要录入商品成本价
            if (resultCode == -302) {
                // Permissions for ordergoods are loaded with this screen's request object; the
                // listener receives the resulting permission map.
                PermissionManager m = new PermissionManager(this, "ordergoods");
                m.setRequester(request);
                m.setPermissionListener(new PermissionManager.PermissionListener() {
                    @Override
                    public void onLoaded(Map<String, Boolean> permission) {
                        if (permission.get("查看成本权限")) {
                            // Only the first goods row whose ListID equals the response's 商品明细ID
                            // gets a prompt; with no match nothing is shown and no request is
                            // sent.
                            for (Map<String, String> goods : orderGoodsFragment.getAdapterList()) {
                                if (goods.get("ListID").equals(map.get("商品明细ID"))) {
                                    // 输入商品成本价
                                    DialogUtils.showInputDialog(AuditDetail.this, StringUtils.join(new String[]{"请输入商品“",
                                            goods.get("商品名称"), "”的成本价"}), InputType.TYPE_CLASS_NUMBER |
                                            InputType.TYPE_NUMBER_FLAG_DECIMAL, false, new DialogUtils.InputCallback() {
                                        @Override
                                        public void onInput(String s, boolean cancelled) {
                                            if (!cancelled) {
                                                // An over-limit entry calls handleResult again with
                                                // the same map, which loads permissions and prompts
                                                // again. A valid entry such as 12.5 sets cost 12.5,
                                                // goodsId to the detail ID and costEntered 1, then
                                                // resubmits.
                                                if (AppUtil.exceedsLimit(s, AuditDetail.this, true)) {
                                                    handleResult(map);
                                                } else {
                                                    cost = AppUtil.toBigDecimal(s).doubleValue();
                                                    goodsId = AppUtil.toInt(map.get("商品明细ID"));
                                                    costEntered = 1;
                                                    submitAudit();
                                                }
                                            } else
                                                DialogUtils.showToast(AuditDetail.this, "需要录入成本价才能进行审核操作！");
                                        }
                                    });
                                    break;
                                }
                            }
                        } else {
                            DialogUtils.showToast(AuditDetail.this, "需要录入成本价，但您没有成本查看权限，"
                                    + " 操作中止！");
                        }
                    }
                });
            } else if (resultCode == -5002 || resultCode == -5003) {
                // Installed before the dialog opens so the result reaches this screen. State 1
                // sets priceAuthFlag when isPrice is true, else passwordFlag, and resubmits; state
                // 0 reports a failed password check; any other state shows a message only when
                // isPrice is true.
                auditPresenter.setResultCallback(new Function2<Integer, Boolean, Unit>() {
                    @Override
                    public Unit invoke(Integer state, Boolean isPrice) {
                        if (state == 1) {
                            if (isPrice)
                                priceAuthFlag = 1;
                            else
                                passwordFlag = 1;
                            submitAudit();
                        } else if (state == 0)
                            DialogUtils.showToast(AuditDetail.this, "密码校验失败，需要校验密码后才能审核");
                        else {
                            if (isPrice)
                                DialogUtils.showToast(AuditDetail.this, "你没有低于最低售价过账权限");
                        }
                        return null;
                    }
                });
                // The second argument is true only for -5002 and false for -5003.
                auditPresenter.showWarningDialog(draftId, resultCode == -5002);
            } else {
                // Other negative codes only show the server message after 审核失败; the screen stays
                // open.
                DialogUtils.showToast(this, StringUtils.join(new String[]{"审核失败 ", map.get("审核结果信息")}));
            }
        }
    }
}
