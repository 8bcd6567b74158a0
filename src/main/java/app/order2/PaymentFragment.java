/*
 * Adapts BillOrderFragment for a payment bill. Layout setup relabels the earlier-receivable,
 * earlier-prepaid, account and amount fields and hides the outbound store layout. On platform or
 * demo builds it also shows a membership row whose text and delete icon send clicks to this
 * fragment. applyDefaults fills store, partner and account from fixed slots of the defaults list
 * after the parent's own handling. Views come from a lazily filled per-instance id cache that is
 * cleared in onDestroyView.
 */
package app.order2;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;

public final  class PaymentFragment extends BillOrderFragment {
    @Override
    protected void initDepartLayout() {
        super.initDepartLayout();
        // The casts need this instance to be a View.OnClickListener; this class declares no such
        // interface, so it must come from BillOrderFragment.
        if (BaseApplication.isPlatformOrDemo()) {
            ((LinearLayout) findCachedView(R.id.membershiplayout)).setVisibility(View.VISIBLE);
            ((TextView) findCachedView(R.id.membershiptext)).setOnClickListener((View.OnClickListener) this);
            ((ImageView) findCachedView(R.id.del)).setOnClickListener((View.OnClickListener) this);
        }
        ((LinearLayout) findCachedView(R.id.outstorelayout)).setVisibility(View.GONE);
        ((TextView) findCachedView(R.id.alreadypayname)).setText("此前应收");
        ((TextView) findCachedView(R.id.alreadyprepayname)).setText("此前预收");
        ((TextView) findCachedView(R.id.payaccountname)).setText("付款账户");
        ((TextView) findCachedView(R.id.paymoneyname)).setText("付款金额");
    }


    @Override
    protected void bindStoreSelection() {
        // Adds nothing to the parent's behaviour.
        super.bindStoreSelection();
    }

    @Override
    protected void applyDefaults(List<? extends Map<String, String>> defaultValues) {
        super.applyDefaults(defaultValues);

        // Slot 5 is the store default. It applies only when no store is chosen yet (id 0 or
        // below), so an existing choice wins: with a default of 7 and a current store of 3, the
        // store stays 3.
        Map<String, String> map = defaultValues.get(5);
        int storeId = AppUtil.toInt(map.get("基本信息ID"));
        if (storeId > 0 && getStoreid() <= 0) {
            setStoreid(storeId);
            String storeName = map.get("名称");
            setStock(storeName == null ? "" : storeName);
        }

        Map<String, String> partnerMap = defaultValues.get(2);
        int partnerId = AppUtil.toInt(partnerMap.get("基本信息ID"));
        // The partner rule differs from the store rule: any new positive id replaces the current
        // one, so a default of 7 with a current partner of 3 switches to 7 and also stores its
        // address.
        if (partnerId > 0 && partnerId != getPartnerid()) {
            setPartnerid(partnerId);
            String partnerName = partnerMap.get("名称");
            setPartner(partnerName == null ? "" : partnerName);
            getDataBundle().putString("往来单位地址", partnerMap.get("add"));
        }


        // Slot 6 is the account default, so the list needs at least seven entries; a new account
        // also stores flagaccount as false in the data bundle.
        Map<String, String> accountMap = defaultValues.get(6);
        int accountId = AppUtil.toInt(accountMap.get("基本信息ID"));
        if (accountId > 0 && accountId != getAccountid()) {
            setAccountid(accountId);
            String accountName = accountMap.get("名称");
            setAccount(accountName == null ? "" : accountName);
            getDataBundle().putBoolean("flagaccount", false);
        }

    }

    private HashMap viewCache;

    @Override
    public View findCachedView(int viewId) {
        View view;
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View cached = (View) viewCache.get(Integer.valueOf(viewId));
        if (cached == null) {
            View rootView = getView();
            if (rootView == null) {
                view = null;
            } else {
                View found = rootView.findViewById(viewId);
                viewCache.put(Integer.valueOf(viewId), found);
                view = found;
            }
        } else {
            view = cached;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
