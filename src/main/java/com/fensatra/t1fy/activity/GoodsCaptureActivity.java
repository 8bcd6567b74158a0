package com.fensatra.t1fy.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.order3.AppUtil;
import app.order3.BatchItemHandler;
import app.order3.DialogUtils;
import app.order3.ParcelableList;
import app.order3.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Activity to perform barcode scanning of goods
 * two loading mode: single mode， continuous mode
 * */
public class GoodsCaptureActivity extends CaptureActivity {

    /**
     * work mode: single mode（for return parameter）
     * */
    private boolean isSingleMode = true;

    /**
     * work mode(used for parameter of the goods query)
     * */
    private int outOrIn;

    /** the task number of goods loading, used for task sync */
    private int pendingRequests;

    /** inspection mode: scanned goods are checked against the passed goods list and the activity stays open */
    private boolean shouldFinishOnExit;

    private boolean showOrderTypeFlag = false;

    /** scanned goods list */
    protected List<Map<String, String>> selectedGoods = new ArrayList<Map<String, String>>();

    /** partner id */
    protected int partnerId;
    /** store id */
    protected int storeId;

    /** goods list from the passing parameter
     * in inspection mode, scanned goods are checked against it */
    private ParcelableList presetGoodsList;

    /**
     * Despite its name, this ends the scan session. Only in single mode outside inspection, and
     * only if not already finishing, it hands back the selection through onCaptureCancelled and
     * closes. In continuous or inspection mode it does nothing, so scanning goes on.
     */
    private void showCameraError() {
        if (!this.isFinishing()) {
            if (!shouldFinishOnExit && isSingleMode) {
                this.onCaptureCancelled();
                finish();
            }
        }
    }

    /**
     * helper function, walks the scanned goods one at a time:
     * a scanned goods whose goods id and unit id are found in the given list is added to selectedGoods,
     * otherwise a dialog is shown and the walk goes on once it is dismissed.
     * */
    private void collectMatchingGoods(final Iterator<Map<String, String>> iterator, final List<Map<String, String>> list) {
        // This recurses instead of looping so that the next goods is checked only after a mismatch
        // dialog is dismissed. An exhausted iterator ends the walk. Matches recurse at once, so a
        // long run of matches deepens the stack.
        if (iterator.hasNext()) {
            Map<String, String> currentGoods = iterator.next();
            boolean found = false;
            for (int intIndex = 0; intIndex < list.size(); ++intIndex) {
                Map<String, String> item = list.get(intIndex);
                // A goods matches only when both goods ID and unit ID are equal, so the same goods
                // in another unit counts as not found.
                if (item.get("商品ID").equals(currentGoods.get("商品ID")) &&
                        item.get("单位ID").equals(currentGoods.get("单位ID"))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                DialogUtils.showConfirmDialog(GoodsCaptureActivity.this, StringUtils.concat("单据未包含商品'", currentGoods.get("名称"), "'单位(", currentGoods.get("单位名称"), ')'), null, null, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        collectMatchingGoods(iterator, list);
                    }
                }, false);
            } else {
                selectedGoods.add(currentGoods);
                collectMatchingGoods(iterator, list);
            }
        }
    }

    /** loads the goods of a scanned code */
    private BatchItemHandler goodsLoader;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9 is the result code that onCaptureCancelled sets, so this takes up a selection returned
        // by another screen of the same kind.
        if (resultCode == 9) {
            if (data != null && data.getExtras() != null) {
                final ParcelableList extra = data.getParcelableExtra("selectgoods");
                if (extra != null && !StringUtils.isEmpty(extra.getItems())) {
                    selectedGoods.addAll(extra.getItems());
                }
            }
            // Each such result ends one pending load. The preview restarts or the session ends
            // only when none are left.
            --pendingRequests;
            if (pendingRequests <= 0) {
                if (!isSingleMode) {
                    // Continuous mode waits 2000 ms before scanning again.
                    restartPreviewAfterDelay(2000L);
                } else {
                    showCameraError();
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default quantity is kept per ZtName plus UserName preferences file.
        String number = getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(),
                Context.MODE_PRIVATE).getString("defaultnum", null);
        /* if no default amount, then leave it blank */
        if (TextUtils.isEmpty(number)) {
            number = "";
        } else {
            number = AppUtil.formatAmount(number, StringUtils.QTY_SCALE);
        }
        isSingleMode = this.getIntent().getBooleanExtra("issingle", true);
        partnerId = this.getIntent().getIntExtra("partnerid", 0);
        storeId = this.getIntent().getIntExtra("storeid", 0);
        shouldFinishOnExit = this.getIntent().getBooleanExtra("inspecation", false);
        int orderTypeId = this.getIntent().getIntExtra("ordertypeid", 1);
        outOrIn = this.getIntent().getIntExtra("outorin", 1);

        // Inspection mode always uses quantity 1, whatever the stored default.
        if (shouldFinishOnExit) {
            number = "1";
        }

        // The flag is on only outside inspection mode, for order types 1, 14, 7 or 950, and when
        // fmPov is not 2.
        showOrderTypeFlag = !shouldFinishOnExit &&
                (orderTypeId == 1 || orderTypeId == 14 || orderTypeId == 7 || orderTypeId == 950) &&
                this.getIntent().getIntExtra("fmPov", 1) != 2;

        // A bundle left in StringUtils.pendingBundle takes precedence over this intent's extras.
        Bundle bundle = StringUtils.pendingBundle;
        if (bundle == null) {
            bundle = this.getIntent().getExtras();
        }
        if (bundle != null) {
            presetGoodsList = bundle.getParcelable("goodsList");
        }
        goodsLoader = new BatchItemHandler(GoodsCaptureActivity.this, orderTypeId) {
            @Override
            public void onItemsLoaded(final List<Map<String, String>> list, final int pendingTaskNumber) {

                if (!StringUtils.isEmpty(list)) {
                    if (shouldFinishOnExit) {
                        if (presetGoodsList != null && !StringUtils.isEmpty(presetGoodsList.getItems())) {
                            // In inspection mode loaded goods are never added directly. Only those
                            // found in the preset list are added, one at a time. Without a preset
                            // list nothing is added.
                            collectMatchingGoods(list.listIterator(), presetGoodsList.getItems());
                        }
                    } else {
                        selectedGoods.addAll(list);
                    }
                }
                // The loader reports the remaining count, which replaces the counter instead of
                // decrementing it.
                GoodsCaptureActivity.this.pendingRequests = pendingTaskNumber;
                if (pendingRequests <= 0) {
                    if (!isSingleMode) {
                        restartPreviewAfterDelay(2000L);
                    } else {
                        showCameraError();
                    }
                }
            }
        };
        goodsLoader.setDefaultQuantity(number);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCaptureCancelled() {
        // With nothing scanned no result is set here.
        if (selectedGoods.size() > 0) {
            final Intent returnIntent = new Intent();
            final ParcelableList selected = new ParcelableList();
            selected.setItems(selectedGoods);
            final Bundle bundle = new Bundle();
            bundle.putParcelable("selectgoods", selected);
            // The bundle is also kept in StringUtils.pendingBundle, which onCreate reads before the
            // intent extras.
            StringUtils.pendingBundle = bundle;
            returnIntent.putExtras(bundle);
            returnIntent.putExtra("ok", true);
            this.setResult(9, returnIntent);
        }
        super.onCaptureCancelled();
    }

    @Override
    protected void handleGoodsResult(final String goodsKey) {
        // Parameters are positional: 80, scanned code, partner, store, 1, 1, user id, outOrIn.
        // Keep this order.
        List<Object> params = new ArrayList<>();
        params.add(80);
        params.add(goodsKey);
        params.add(partnerId);
        params.add(storeId);
        params.add(1);
        params.add(1);
        params.add(BaseApplication.getLoginUserId());
        params.add(outOrIn);

        goodsLoader.loadItems(params, showOrderTypeFlag);
    }
}
