/*
 * Adapts BillOrderFragment for a bill form that only needs a partner. It hides the store, account
 * and more-arrow layouts, tags the partner picker's result with a customer type, and applies a
 * default partner from the defaults list. Views are looked up through a per-instance cache from id
 * to View. The cache is filled lazily and cleared when the view is destroyed, so lookups after
 * recreation go to the new root view.
 */
package app.order2;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fensatra.resources.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;

public final  class PartnerSelectFragment extends BillOrderFragment {
    @Override
    protected void initDepartLayout() {
        // The parent's layout setup runs first, so these visibility changes override whatever it
        // set.
        super.initDepartLayout();
        ((LinearLayout) findCachedView(R.id.instorelayout)).setVisibility(View.GONE);
        ((LinearLayout) findCachedView(R.id.outstorelayout)).setVisibility(View.GONE);
        ((ImageView) findCachedView(R.id.arrow_more)).setVisibility(View.GONE);

        ((LinearLayout) findCachedView(R.id.basiclayout)).setVisibility(View.VISIBLE);
        ((LinearLayout) findCachedView(R.id.accountlayout)).setVisibility(View.GONE);
        ((LinearLayout) findCachedView(R.id.accountvaluelayout)).setVisibility(View.GONE);

    }


    @Override
    protected void onChildReturn(int viewId, Intent intent) {
        super.onChildReturn(viewId, intent);
        switch (viewId) {
            default:
                return;
            // For the partner name field, custtype 0 is added to the intent after the parent has
            // handled it; other ids pass through unchanged.
            case R.id.partnername:
                intent.putExtra("custtype", 0);
                return;
        }
    }

    @Override
    protected void applyDefaults(List<? extends Map<String, String>> defaultValues) {
        super.applyDefaults(defaultValues);
        // Slot 2 of the defaults list holds the partner entry, so the list needs at least three
        // entries.
        Map<String, String> map = defaultValues.get(2);
        int partnerId = AppUtil.toInt(map.get("基本信息ID"));
        // Only a positive id that differs from the current partner is applied; re-applying the
        // same default leaves name and address untouched, and an id of 0 or below is skipped.
        if (partnerId > 0 && partnerId != getPartnerid()) {
            setPartnerid(partnerId);
            String name = map.get("名称");
            // A missing name becomes an empty string rather than null.
            setPartner(name == null ? "" : name);
            getDataBundle().putString("往来单位地址", map.get("add"));
        }
    }

    /**
     * Keys are boxed view ids; values may be null when findViewById found nothing.
     */
    private HashMap viewCache;

    @Override
    public View findCachedView(int viewId) {
        View view;
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View cached = (View) viewCache.get(Integer.valueOf(viewId));
        // A null entry, whether absent or stored as null, triggers a fresh lookup, so misses are
        // retried on each call; with no root view nothing is cached and null is returned.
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
        // Clearing drops references to the destroyed hierarchy so a recreated view is not served
        // old children.
        clearViewCache();
    }

    @Override
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
