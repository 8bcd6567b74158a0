/*
 * Shows a paged, searchable pick list loaded through ReportRequester.queryList and hands the
 * tapped row back to the caller as the activity result. The integer extra "callno" decides both
 * the argument layout of each query and how rows are drawn; the value 98 turns off the search bar
 * and drawer and uses a shorter argument list. setupListeners builds every main-list query from
 * shared fields (keyword, selectedCode, extraCode, page, pageIndex), and search, refresh and
 * drawer picks reset some of them before calling it again. The inherited adapter read by
 * onMenuItemClick is filled while empty on drawer close, with a leading "全部" row before the server
 * rows.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;
import pricing.DataCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EDchoiceActivility extends SearchListActivity {
    private String keyword = "";
    /**
     * Value of the "callno" extra; it is sent first in every query and becomes the result code in
     * onItemClick.
     */
    private int callNo = 0;
    /**
     * Main result list: onStringsLoaded sets its column titles and onDataLoaded appends its rows.
     */
    private SortableListAdapter<Map<String, String>> adapter6;
    /**
     * Only ever assigned 0 in this class (on menu pick and after each load), so queries send 0 in
     * this slot.
     */
    private int extraCode = 0;
    /**
     * Code of the drawer row picked in onMenuItemClick; 0 until a row is picked.
     */
    private int selectedCode = 0;
    /**
     * Sent in each query, but every assignment sets it back to 1, so it stays 1.
     */
    private int page = 1;
    private int orderTypeId;
    private String[] columnNames;
    private int pageSize = 20;
    /**
     * Starts at 1 and grows by one for each non-empty load, so the third load sends 3.
     */
    private int pageIndex = 1;

    /**
     * Builds the query arguments in the order they are sent. For callNo 64 selectedCode comes
     * before extraCode, otherwise after it. Example for callNo 63 with keyword "ab": [63, "ab", 0,
     * selectedCode, 1, userId, 20, pageIndex, haspermiss as 1 or 0, includestop].
     */
    private void setupListeners() {
        List<Object> args = new ArrayList<Object>();
        args.add(callNo);
        if (callNo != 98) {
            args.add(keyword);
            if (callNo == 64) {
                args.add(selectedCode);
                args.add(extraCode);
            } else {
                args.add(extraCode);
                args.add(selectedCode);
            }
            args.add(page);
            args.add(BaseApplication.getLoginUserId());//userid
            args.add(pageSize);
            args.add(pageIndex);
            if (callNo == 63) {
                args.add(getIntent().getBooleanExtra("haspermiss",false)?1:0);
            }
            args.add(getIntent().getIntExtra("includestop", 1));
            // The empty if-branch means "inorout" (default 1) is appended only for a non-super
            // user when callNo is 62.
            if (BaseApplication.isSuperUser() || callNo != 62) {}else {
                args.add(getIntent().getIntExtra("inorout", 1));
            }
        }else {
            // For 98 there is no keyword or code: paging first, then orderTypeId and the user id.
            args.add(pageSize);
            args.add(pageIndex);
            args.add(orderTypeId);
            args.add(BaseApplication.getLoginUserId());//userid
        }

        // Passes this activity to take the reply, which the onStringsLoaded, onDataLoaded and
        // showMessage overrides below handle.
        ReportRequester.queryList(this, args);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be read before the first query, because setupListeners depends on callNo
        // and, for 98, on orderTypeId (default 1).
        Bundle bundle = getIntent().getExtras();
        boolean screen = bundle.getBoolean("screen", false);
        if (screen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        this.title = bundle.getString("title");
        callNo = bundle.getInt("callno");
        if (callNo == 98) {
            searchLayoutEnabled=false;
            drawerEnabled=false;
            orderTypeId =bundle.getInt("ordertypeid",1);
        }
        else{
            searchLayoutEnabled = true;
            drawerEnabled = true;
        }
        actionVisible = false;
        filterVisible = false;
        titleClickable = false;
        // Only pull-to-load is on; pull-to-refresh is off.
        pullLoadEnabled = true;
        pullRefreshEnabled = false;
        setSearchHint("输入名称查询");
        setupListeners();
    }

    @Override
    protected void onItemClick(final int position) {
        super.onItemClick(position);
        Intent data = new Intent();
        Bundle bundle1 = new Bundle();
        Map<String, String> row = adapter6.getItem(position);


        for (String title : adapter6.getColumnTitles()) {

            bundle1.putString(title, row.get(title));
        }
        data.putExtras(bundle1);
        setResult(callNo, data);
        finish();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        setupListeners();
    }

    @Override
    public void showMessage(final String message) {
        // An empty list shows the message as a toast; a non-empty list shows the end-of-list
        // footer instead. Either way page goes back to 1 and both loading indicators stop.
        super.showMessage(message);
        page = 1;
        if (adapter6.getCount() <= 0) {
            DialogUtils.showToast(this, message);
        } else {
            contentList.setFootText("下面已经没有了");
        }
        contentList.stopRefresh();
        contentList.stopLoadMore();
    }

    @Override
    protected void onDrawerClosed() {
        super.onDrawerClosed();
        if (adapter.getCount() != 0) {
            return;
        }
        DataCallback dataCallback = new DataCallback() {


            @Override
            public void onRequestError(String s, Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }
                DialogUtils.showToast(EDchoiceActivility.this, s);
            }

            @Override
            public void onDataLoaded(List<Map<String, String>> data, String[] others, boolean empty) {
                columnNames = others;
                adapter.setColumnTitles(others);
                Map<String, String> dsl = new HashMap<String, String>();
                dsl.put(others[0], Integer.toString(0));
                if (callNo == 64) {
                    dsl.put(others[2], "全部");
                }
                if (callNo < 64) {
                    dsl.put(others[2], Integer.toString(0));
                } else {
                    dsl.put(others[0], Integer.toString(0));
                }
                dsl.put(others[1], "全部");
                adapter.add(dsl);
                if (empty) {
                    return;
                }
                adapter.addAll(data);
            }
        };

        // Same layout as setupListeners, but with an empty keyword, the fixed value 2 in the
        // extra-code slot, 0 for both page and pageIndex, and no "inorout" value.
        List<Object> args = new ArrayList<Object>();
        args.add(callNo);
        if (callNo != 98) {
            args.add("");
            if (callNo == 64) {
                args.add(selectedCode);
                args.add(2);
            } else {
                args.add(2);
                args.add(selectedCode);
            }
            args.add(0);
            args.add(BaseApplication.getLoginUserId());//userid
            args.add(pageSize);
            args.add(0);
            if (callNo == 63) {
                args.add(getIntent().getBooleanExtra("haspermiss",false)?1:0);
            }
            args.add(getIntent().getIntExtra("includestop", 1));
        }else {
            args.add(pageSize);
            args.add(0);
            args.add(orderTypeId);
            args.add(BaseApplication.getLoginUserId());//userid
        }

        ReportRequester.queryList(dataCallback, args);
    }

    @Override
    protected void onMenuItemClick(final int position) {
        super.onMenuItemClick(position);
        keyword = "";
        pageIndex = 1;
        extraCode = 0;
        page = 1;
        adapter6.clearItems();
        if (callNo != 64) {
            selectedCode = AppUtil.toInt(adapter.getItem(position).get(this.columnNames[2]));
        } else {
            selectedCode = AppUtil.toInt(adapter.getItem(position).get(this.columnNames[0]));
        }
        setupListeners();
    }

    @Override
    public void loadData() {
        if (callNo!=98) {
            adapter.setColumnCount(callNo);
        }
        contentList.setPadding(0, 0, 0, 0);
        adapter6 = new SortableListAdapter<Map<String, String>>(EDchoiceActivility.this) {
            @Override
            public int getLayoutResId() {
                return R.layout.edchoice;
            }

            @Override
            public void bindView(ViewHolder holder, final int index) {
                TextView name = (TextView) holder.findView(R.id.name);
                TextView number = (TextView) holder.findView(R.id.number);
                TextView notes = (TextView) holder.findView(R.id.notes);
                if (callNo == 64) {
                    notes.setVisibility(View.VISIBLE);
                    number.setText(StringUtils.join(new String[]{this.getColumnTitles()[1], ":", getItem(index).get(this.getColumnTitles()[1])}));
                    notes.setText(StringUtils.join(new String[]{this.getColumnTitles()[2], ":", getItem(index).get(this.getColumnTitles()[2])}));
                    name.setText(StringUtils.join(new String[]{this.getColumnTitles()[4], ":", getItem(index).get(this.getColumnTitles()[4])}));
                } else if(EDchoiceActivility.this.callNo == 98){
                    number.setText(StringUtils.join(new String[]{this.getColumnTitles()[1], ":", getItem(index).get(this.getColumnTitles()[1])}));
                    name.setText(StringUtils.join(new String[]{this.getColumnTitles()[2], ":", getItem(index).get(this.getColumnTitles()[2])}));

                }
                else {
                    number.setText(StringUtils.join(new String[]{"编码:", getItem(index).get(this.getColumnTitles()[0])}));
                    name.setText(StringUtils.join(new String[]{"名称:", getItem(index).get(this.getColumnTitles()[1])}));
                }

            }
        };
        contentList.setAdapter(adapter6);
    }

    @Override
    protected void onSearch() {
        super.onSearch();
        adapter6.clearItems();
        pageIndex = 1;
        keyword = searchText.getText().toString();
        setupListeners();
    }

    @Override
    public void onDataLoaded(final List<Map<String, String>> data, final String[] others, final boolean empty) {
        super.onDataLoaded(data, others, empty);
        if (!empty) {
            pageIndex++;
            adapter6.addAll(data);
        }
        extraCode = 0;
        page = 1;
        contentList.stopRefresh();
        contentList.stopLoadMore();
    }

    @Override
    public void onStringsLoaded(String[] others) {
        super.onStringsLoaded(others);
        adapter6.setColumnTitles(others);
        contentList.stopRefresh();
        contentList.stopLoadMore();
    }
}
