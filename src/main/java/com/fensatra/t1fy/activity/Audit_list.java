/*
 * Lists the audit document categories in a grid with their pending counts and opens the list for a
 * tapped category. onCreate fills the grid from a resource array with every count at "0", then
 * loadAuditCount requests the counts and onDataLoaded writes each returned count over its
 * category. Returning with RESULT_OK, or showHelp, resets and reloads the counts.
 */
package com.fensatra.t1fy.activity;

import app.adapter.AuditListAdapter;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.fensatra.resources.R;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Audit_list extends BaseActivity {

    private GridView gridView;
    private AuditListAdapter adapter;
    private int selectedType;

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_audit_list);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("审核");
        setActionVisible(true);
        setActionIcon(R.drawable.refresh);

        gridView = (GridView) findViewOrThrow(R.id.gridView);
        adapter = new AuditListAdapter(this);
        adapter.setShowValues(true);
        refreshList();
        // Configuration orientation is 1 for portrait and 2 for landscape, giving 3 or 5 columns.
        gridView.setNumColumns(getResources().getConfiguration().orientation * 2 + 1);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Users who are neither super users nor platform or demo users get a warning and
                // cannot open order or prepayment categories.
                if (!BaseApplication.isSuperUser() && !BaseApplication.isPlatformOrDemo()
                        && isOrderDocument(adapter.getItemName(position))) {
                    DialogUtils.showToastRes(Audit_list.this, R.string.platformwanning);
                    return;
                }
                // The category name is turned into its numeric type through the shared order type
                // map and passed on as type, with the name as title.
                selectedType = AppUtil.toInt(StringUtils.getOrderTypeMap().get(adapter.getItemName(position)));
                Intent intent = new Intent(Audit_list.this, CommonAuditList.class);
                intent.putExtra("title", adapter.getItemName(position));
                intent.putExtra("type", selectedType);
                startActivityForResult(intent, 0);
            }
        });
        loadAuditCount();
    }

    /**
     * Matches by substring, so any name containing one of the four texts counts.
     */
    private boolean isOrderDocument(String name) {
        return name.contains("进货订单") || name.contains("销售订单")
                || name.contains("预收款单") || name.contains("预付款单");
    }

    /**
     * 加载待审核单据数量
     */
    private void loadAuditCount() {
        List<Object> v = new ArrayList<>();
        // Positional request parameters; the indexed adds append in order 0 to 7, so each index is
        // also the value's position in the request.
        v.add(0, 74);
        v.add(1, -1);
        v.add(2, 4);
        v.add(3, "");
        v.add(4, BaseApplication.getLoginUserId());
        v.add(5, 1);
        v.add(6, 0);
        v.add(7, 20);
        request.queryList(this, v);
    }

    /**
     * Resetting every count to 0 before each load keeps categories missing from the response from
     * showing an old count.
     */
    private void refreshList() {
        String[] items = getResources().getStringArray(R.array.audit_list);
        adapter.setItems(items);
        for (String item : items) {
            adapter.putValue(item, "0");
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            refreshList();
            loadAuditCount();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        gridView.setNumColumns(getResources().getConfiguration().orientation * 2 + 1); //manage orientation changes.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showHelp() {
        super.showHelp();
        refreshList();
        loadAuditCount();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] keywords, boolean empty) {
        super.onDataLoaded(data, keywords, empty);
        if (!empty) {
            for (Map<String, String> map : data) {
                // Every name containing 转款单 is written to the single 内部转款单 entry, one row after
                // another.
                if (map.get(keywords[1]).contains("转款单")) {
                    adapter.putValue("内部转款单", map.get(keywords[2]));
                } else {
                    adapter.putValue(map.get(keywords[1]), map.get(keywords[2]));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}
