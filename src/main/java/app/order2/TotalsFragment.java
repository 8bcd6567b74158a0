/*
 * Specialises OrderGoodsFragment to render the footer totals. showTotals stores the map, then
 * writes the quantity, amount and cost totals taken from getSystemConfig() and the item count
 * taken from the map. Amounts are masked with *** unless the visibility checks allow them. The
 * preferential layout is hidden before the parent's order-type setup runs. Views come from a
 * lazily filled per-instance id cache that is cleared in onDestroyView.
 */
package app.order2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.StringUtils;

public final  class TotalsFragment extends OrderGoodsFragment {
    @Override
    public void showTotals(Map<String, BigDecimal> map) {
        // The quantity and money figures below are read from getSystemConfig(), not from map; only
        // goodscount is read from map.
        setTotals(map);
        TextView quantityView = (TextView) findCachedView(R.id.total);
        // The quantity is formatted with StringUtils.AMOUNT_SCALE and is never masked.
        Object[] quantityArgs = {AppUtil.formatAmount(getSystemConfig().get("number"), StringUtils.AMOUNT_SCALE)};
        // Arrays.copyOf only copies the array, which is then passed as the format's varargs.
        String quantityText = String.format("数量合计:%s", Arrays.copyOf(quantityArgs, quantityArgs.length));
        quantityView.setText(quantityText);
        TextView moneyView = (TextView) findCachedView(R.id.totalmoney);
        Object[] moneyArgs = new Object[2];
        String amountText = isAmountVisible() ? AppUtil.formatAmount(getSystemConfig().get("totaldismoney")) : "***";
        moneyArgs[0] = amountText;
        // Cost needs both flags: if amounts are visible but cost is hidden, the amount shows and
        // cost is ***; if amounts are hidden, both are masked.
        moneyArgs[1] = (isAmountVisible() && isCostVisible()) ? AppUtil.formatAmount(getSystemConfig().get("cosmoney")) : "***";
        String moneyText = String.format("金额合计:%s\n成本金额合计:%s", Arrays.copyOf(moneyArgs, moneyArgs.length));
        moneyView.setText(moneyText);
        ((TextView) findCachedView(R.id.countNum)).setText("条目数量:" + map.get("goodscount"));
    }

    private HashMap viewCache;

    /**
     * Same lazy id cache as the bill fragments: null results are not treated as hits, and no root
     * view means no caching.
     */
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

    @Override
    public void initViewsByOrderType() {
        ((LinearLayout) findCachedView(R.id.preferentialLayout)).setVisibility(View.GONE);
        // The layout is hidden before the parent runs, so any visibility the parent sets on it
        // afterwards takes effect.
        super.initViewsByOrderType();
    }
}
