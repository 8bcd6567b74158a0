/*
 * Shows a paged daily income report in a SummaryAdapter list with a footer total. Each load sends
 * positional parameters (39, page size, page number, status, date, selectedIndex, user id) through
 * ReportRequester.queryList, and the reply arrives in onDataLoaded. A non-empty page appends its
 * rows, advances pageNo and adds its labels[3] values to the total. Refresh asks for the next
 * page, while resetHeaderAdapter clears rows and total and restarts from page 1.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.util.SparseArray;

import com.fensatra.resources.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.adapter.SummaryAdapter;
import app.order3.AppUtil;
import app.order3.StringUtils;

public class Income_List extends BaseListActivity {
    private int pageSize=20;
    /**
     * Next page to request; starts at 1.
     */
    private int pageNo=1;
    private int status=0;
    private String date;

    private BigDecimal totalAmount = BigDecimal.ZERO;

    private String[] titles;

    private SummaryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pullLoadEnabled = true;
        selectLayoutEnabled = true;
        title="收入日报统计";
        filterVisible=false;

        // Defaults to today in StringUtils.DATE_FORMAT. The intent must carry extras, or this call
        // fails.
        date = getIntent().getExtras().getString(
                "date", StringUtils.DATE_FORMAT.format(new Date()));
        adapter = new SummaryAdapter(this);
        adapter.setRowWeight(3);
        helpText=getString(R.string.income_daily);
        loadData5();
    }

    @Override
    protected void bindAdapter() {
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
    }

    private void loadData5(){
	List<Object> params = new ArrayList<Object>();
        params.add(39);
        params.add(pageSize);
        params.add(pageNo);
        params.add(status);
        params.add(date);
        params.add(selectedIndex);
		params.add(BaseApplication.getLoginUserId());
	ReportRequester.queryList(this, params);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        loadData5();
    }

    @Override
    protected void resetHeaderAdapter() {
        super.resetHeaderAdapter();
        totalAmount = BigDecimal.ZERO;
        // Restarts at page 1 with a zero total, so the footer never mixes old rows with a new
        // selection.
        pageNo=1;
        adapter.clearItems();
        loadData5();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data,String[] labels,boolean empty) {
        super.onDataLoaded(data, labels,empty);
        // An empty result neither advances the page nor adds to the total.
        if(!empty){
            pageNo++;
            Map<String, String> p;
            for (int i=0, len=data.size(); i < len; i++) {
                p = data.get(i);
                // The total sums column labels[3] across all non-empty pages loaded since the last
                // reset.
                totalAmount = totalAmount.add( AppUtil.toBigDecimal(p.get(labels[3])));
                adapter.add(p);
            }
        }
        // The footer is rebuilt on every reply, empty ones included, with the formatted total in
        // column 1.
        SparseArray<String> amount=new SparseArray<>();
        amount.put(1, AppUtil.formatAmount(totalAmount));

        adapter.updateFooter(amount, 2);
    }

    @Override
    public void onStringsLoaded(String[] labels) {
        super.onStringsLoaded(labels);
        titles = labels;
        // The loaded labels become the header row of the list.
        adapter.fillRow(labels);
    }
}
