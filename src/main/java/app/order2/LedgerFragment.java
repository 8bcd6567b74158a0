/*
 * Shows a paged list of ledger or receivable rows fetched through a DataRequest loader, and keeps
 * running column totals that appear in the adapter footer. onCreateView reads the isleger
 * argument, builds the loader and adapter, and requests page 1. Pulling up to load more requests
 * the next page. Each page arrives in onDataLoaded, which appends the rows, adds their amounts to
 * the totals and advances pageNo. reloadWithDate and applyFilter clear the list and the totals and
 * set pageNo back to 1 before asking again, so the totals cover only the rows loaded since the
 * last reset.
 */
package app.order2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseActivity;
import com.fensatra.t1fy.activity.BaseApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.adapter.ReceivableAdapter;
import app.order3.AppUtil;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataCallback;
import pricing.DataRequest;
import views.XListView;

public class LedgerFragment extends Fragment implements DataCallback {

    private XListView listView;
    private ReceivableAdapter adapter;

    /**
     * Created in onCreateView and null before that, which reloadWithDate checks for.
     */
    private DataRequest loader;

    private String queryText = "";
    private int pageSize = 20;

    /**
     * One-based page to fetch next. It advances only when a page returns rows, so a load-more
     * after an empty page asks for the same page again.
     */
    private int pageNo = 1;

    /**
     * Running sums over every row loaded since the last reset. totalReceived is only added to in
     * ledger mode.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal totalReceived = BigDecimal.ZERO;
    private BigDecimal totalOwed = BigDecimal.ZERO;
    private BigDecimal totalBalance = BigDecimal.ZERO;
    private boolean isLedger = true;

    /**
     * Defaults to today, formatted with StringUtils.DATE_FORMAT, and is sent with every page
     * request.
     */
    private String endDate = StringUtils.DATE_FORMAT.format(new Date());

    /**
     * Builds the positional parameter list for the loader, and the two modes differ in both order
     * and content. Ledger sends code 54, query text, page size, page number, login user id and end
     * date. The other mode sends code 106, page size, page number, end date and the application
     * id, with no query text. Results return to this fragment through onDataLoaded or
     * onRequestError.
     */
    private void requestPage() {
        List<Object> params = new ArrayList<>();
        if (isLedger) {
            params.add(54);

            params.add(queryText);
            params.add(pageSize);
            params.add(pageNo);
            params.add(BaseApplication.getLoginUserId());
            params.add(endDate);

        } else {
            params.add(106);
            params.add(pageSize);
            params.add(pageNo);
            params.add(endDate);
            params.add(BaseApplication.getId());
        }
        loader.queryList(this, params);
    }

    /**
     * If the view is not created yet, only the date is stored, and the first request in
     * onCreateView picks it up. Otherwise the list and totals are cleared and page 1 is fetched
     * again.
     */
    public void reloadWithDate(String date) {
        endDate = date;
        if (loader != null && isAdded()) {
            adapter.clearItems();
            totalAmount = BigDecimal.ZERO;
            totalReceived = BigDecimal.ZERO;
            totalOwed = BigDecimal.ZERO;
            totalBalance = BigDecimal.ZERO;
            pageNo = 1;
            requestPage();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Requests a page when the fragment is shown again and StringUtils.isEmpty reports the
        // adapter count as empty. The totals and pageNo are not reset here.
        if (!hidden && StringUtils.isEmpty(adapter.getCount())) {
            requestPage();
        }
        if (!hidden) {
            ((BaseActivity) getActivity()).setActionIcon(R.drawable.filter);
        }
    }

    /**
     * Unlike reloadWithDate, this has no guard, so onCreateView must already have run: adapter and
     * loader are used directly.
     */
    public void applyFilter(String text) {
        totalAmount = BigDecimal.ZERO;
        totalReceived = BigDecimal.ZERO;
        totalOwed = BigDecimal.ZERO;
        totalBalance = BigDecimal.ZERO;
        adapter.clearItems();
        ((BaseActivity) getActivity()).dismissLoading();
        this.queryText = text;
        pageNo = 1;
        requestPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ledger, container, false);
        listView = (XListView) root.findViewById(R.id.listView);
        loader = PriceProviderFactory.createPriceProvider(getActivity(), 0);

        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        // Refresh is disabled above, so only pull-to-load-more triggers a request here, for pageNo
        // as left by the last non-empty page.
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {

                requestPage();
            }
        });
        adapter = new ReceivableAdapter(getActivity());
        adapter.setRowWeight(3);
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
        // getArguments must be non-null. isLedger has to be set before the requestPage call below,
        // since it decides which parameters are sent.
        Bundle bundle = getArguments();
        isLedger = bundle.getBoolean("isleger", false);
        adapter.setTitleOffset(isLedger ? 13 : 0);
        ((BaseActivity) getActivity()).setActionIcon(R.drawable.filter);
        requestPage();
        return root;
    }

    public String getEndDate() {
        return endDate;
    }

    @Override
    public void onRequestError(String error, Exception e) {
        // A response can arrive after the fragment is detached. With no activity there is nothing
        // to show, so it returns early.
        if (getActivity() == null) {
            return;
        }
        ((BaseActivity) getActivity()).showError(error);
        listView.stopLoadMore();
        listView.stopRefresh();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> rows, String[] headers, boolean empty) {
        if (getActivity() == null) {
            return;
        }
        listView.stopLoadMore();
        listView.stopRefresh();
        // Headers are applied on every response, including empty ones.
        adapter.fillRow(headers);
        ((BaseActivity) getActivity()).dismissLoading();
        // Rows are appended and counted only when rows came back. A call that reports
        // no rows adds nothing.
        if (!empty) {
            // 加到末尾
            pageNo++;
            // Amounts are read by header position. Ledger sums headers[3] to headers[6] into
            // amount, received, owed and balance. The other mode sums headers[2] to headers[4]
            // into amount, owed and balance. For example, two pages whose amount cells hold 10 and
            // 5 give a totalAmount of 15.
            for (Map<String, String> row : rows) {
                if (isLedger) {
                    totalAmount = totalAmount
                            .add(AppUtil.toBigDecimal(row.get(headers[3])));
                    totalReceived = totalReceived
                            .add(AppUtil.toBigDecimal(row.get(headers[4])));
                    totalOwed = totalOwed
                            .add(AppUtil.toBigDecimal(row.get(headers[5])));
                    totalBalance = totalBalance
                            .add(AppUtil.toBigDecimal(row.get(headers[6])));
                } else {
                    totalAmount = totalAmount
                            .add(AppUtil.toBigDecimal(row.get(headers[2])));
                    totalOwed = totalOwed
                            .add(AppUtil.toBigDecimal(row.get(headers[3])));
                    totalBalance = totalBalance
                            .add(AppUtil.toBigDecimal(row.get(headers[4])));
                }
            }
            adapter.addAll(rows);
        } else {
            // The no-matching-content toast appears only when the adapter count, minus the list's
            // header and footer views, is zero. An empty later page after earlier rows stays
            // silent.
            if (adapter.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() == 0) {
                Toast.makeText(getActivity(), "没有找到符合的内容", Toast.LENGTH_SHORT).show();
            }
        }
        listView.stopLoadMore();
        listView.stopRefresh();

        // Footer slots 0 to 3 are filled. In the other mode slot 0 is blank, and amount, owed and
        // balance move to slots 1 to 3, since that mode has no received column.
        SparseArray<String> data = new SparseArray<>();
        if (isLedger) {
            data.put(0, AppUtil.formatString(totalAmount));
            data.put(1, AppUtil.formatString(totalReceived));
            data.put(2, AppUtil.formatString(totalOwed));
            data.put(3, AppUtil.formatString(totalBalance));
        } else {
            data.put(0, "");
            data.put(1, AppUtil.formatString(totalAmount));
            data.put(2, AppUtil.formatString(totalOwed));
            data.put(3, AppUtil.formatString(totalBalance));
        }
        adapter.updateFooter(data, 4);
    }
}
