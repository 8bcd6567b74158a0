/*
 * Displays eight report index figures for one date. The figures are loaded asynchronously from a
 * price provider and written into TextViews in the order the rows arrive. The date defaults to
 * today's formatted date. setDate reloads only once the views exist and the fragment is visible,
 * and becoming visible reloads only if nothing has been filled yet. filledCount is reset on each
 * result and advanced once per row, so it serves both as the next view slot and as the
 * already-loaded marker.
 */
package app.order2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;

import java.util.Date;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataCallback;

public class ReportIndexFragment extends Fragment {
    /**
     * Formatted once, when the fragment is constructed.
     */
    private String date = StringUtils.DATE_FORMAT.format(new Date());
    /**
     * Package-private; zero means no figure has been written since the last result arrived.
     */
    int filledCount = 0;
    private TextView[] indexViews;

    private void loadIndexData() {
        // The query passes 41, the logged-in user id and the current date to the provider, and the
        // callback below receives the rows.
        PriceProviderFactory.createPriceProvider(getContext(), 0).query(new DataCallback() {
            @Override
            public void onRequestError(String str, Exception exc) {
                // The error message is shown as a toast; filledCount is not touched.
                DialogUtils.showToast(ReportIndexFragment.this.getContext(), str);
            }

            @Override
            public void onDataLoaded(List<Map<String, String>> list, String[] strArr, boolean empty) {
                ReportIndexFragment.this.filledCount = 0;
                // Results are skipped when the fragment has no context or the result is flagged
                // empty; filledCount then stays 0, so the next visibility change queries again.
                if (ReportIndexFragment.this.getContext() != null && !empty) {
                    for (Map next : list) {
                        // strArr[0] names the label column and strArr[1] the value column; labels
                        // containing 率 or 比 are treated as rates and get a % suffix.
                        if (((String) next.get(strArr[0])).contains("率") || ((String) next.get(strArr[0])).contains("比")) {
                            // Other users get the value formatted as it is; super users get it
                            // multiplied by StringUtils.HUNDRED and formatted to two decimals.
                            if (!BaseApplication.isSuperUser()) {
                                // The post-increment writes to the current slot and then moves to
                                // the next.
                                TextView textView = indexViews[ReportIndexFragment.this.filledCount++];
                                String[] objArr = new String[2];
                                objArr[0] = AppUtil.formatAmount((Object) (String) next.get(strArr[1]));
                                objArr[1] = "%";
                                textView.setText(StringUtils.concat(objArr));
                            } else {
                                TextView textView2 = indexViews[ReportIndexFragment.this.filledCount++];
                                String[] objArr2 = new String[2];
                                objArr2[0] = AppUtil.formatAmount(AppUtil.toBigDecimal(next.get(strArr[1])).multiply(StringUtils.HUNDRED), 2);
                                objArr2[1] = "%";
                                textView2.setText(StringUtils.concat(objArr2));
                            }
                        } else {
                            // Rows that are not rates show the formatted value with no suffix.
                            indexViews[ReportIndexFragment.this.filledCount++].setText(AppUtil.formatAmount((Object) (String) next.get(strArr[1])));
                        }
                    }
                }
            }
        }, Integer.valueOf(41), Integer.valueOf(BaseApplication.getLoginUserId()), this.date);
    }

    /**
     * The date is stored even when no load happens, so the next view creation or visibility change
     * queries with it.
     */
    public void setDate(String str) {
        this.date = str;
        if (this.indexViews != null && getUserVisibleHint()) {
            loadIndexData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only on the first visible time, or after an empty or skipped result; onCreateView
        // has already queried, whether visible or not.
        if (isVisibleToUser && this.indexViews != null && this.filledCount == 0) {
            loadIndexData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        View inflate = layoutInflater.inflate(R.layout.index_view, viewGroup, false);
        // Rows fill these slots in arrival order, so the query's row order decides which figure
        // lands in which view.
        this.indexViews = new TextView[8];
        this.indexViews[0] = (TextView) inflate.findViewById(R.id.gp);
        this.indexViews[1] = (TextView) inflate.findViewById(R.id.gp_rate);
        this.indexViews[2] = (TextView) inflate.findViewById(R.id.in_out);
        this.indexViews[3] = (TextView) inflate.findViewById(R.id.in_out_rate);
        this.indexViews[4] = (TextView) inflate.findViewById(R.id.sales_store);
        this.indexViews[5] = (TextView) inflate.findViewById(R.id.sales_store_rate);
        this.indexViews[6] = (TextView) inflate.findViewById(R.id.purin);
        this.indexViews[7] = (TextView) inflate.findViewById(R.id.purin_rate);
        // Runs on every view creation, even while the fragment is not visible.
        loadIndexData();
        return inflate;
    }

    public String getDate() {
        return this.date;
    }
}
