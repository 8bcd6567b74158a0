/*
 * Shows the warning categories from warn_item in a grid. Each starts at "0", and the records
 * returned by a request (code 0, user id, current date) are added to it. Tapping an item loads the
 * "ordergoods" permissions through PermissionManager and, if a matching permission is granted,
 * opens the activity mapped to the item text. showHelp resets the counts and sends the request
 * again. The column count follows the screen orientation on creation and on each configuration
 * change.
 */
package com.fensatra.t1fy.activity;

import app.adapter.AuditListAdapter2;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Warnning extends BaseActivity {
    private AuditListAdapter2 adapter;
    private GridView gridView;
    /**
     * Maps item text to the activity class that a tap opens.
     */
    private Map<String, Class<? extends  Activity>> activityMap = AppUtil.getActivityMap();

    /**
     * Items that users who are neither super users nor platform or demo users may still open. It
     * matches by substring.
     */
    private boolean isWarningItem(String item) {
        return item.contains("库存上限") || item.contains("库存下限") || item.contains("商品保质期") || item.contains("超期应");
    }

    private void sendWarningRequest() {
        //发送报警请求
        List<Object> parameters = new ArrayList<>();
        // Positional parameters: 0, the user id, then the current date.
        parameters.add(0);
        parameters.add(BaseApplication.getLoginUserId());
        parameters.add(new Date());
        request.queryList(this,parameters);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
        // With the Android orientation constants, portrait (1) gives 3 columns and landscape (2)
        // gives 5.
        gridView.setNumColumns(1 + orientation * 2);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.title_activity_warnning);
        titleClickable = false;
        actionIcon = R.drawable.refresh;
        gridView = (GridView) findViewOrThrow(R.id.gridView);
        adapter = new AuditListAdapter2(this);
        String[] items = getResources().getStringArray(R.array.warn_item);

        for (String item : items) {
            // Every item starts at "0" before any records arrive.
            adapter.putValue(item, "0");
        }
        adapter.setItems((Object[]) items);
        int orientation = getResources().getConfiguration().orientation;
        gridView.setNumColumns(1 + orientation * 2);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                PermissionManager pm = new PermissionManager(Warnning.this, "ordergoods");
                pm.setPermissionListener(new PermissionManager.PermissionListener() {
                    @Override
                    public void onLoaded(Map<String, Boolean> authors) {
                        // A null or empty permission map does nothing, with no message.
                        if (authors != null && authors.size() > 0) {
                            String item = adapter.getItemText(position);
                            if (BaseApplication.isSuperUser() || BaseApplication.isPlatformOrDemo() || isWarningItem(item)) {
                                // For non-super users, the two order items are matched against the
                                // "订单报警" permission key instead of their own names.
                                if (!BaseApplication.isSuperUser() && (item.equals("进货订单") || item.equals("销售订单"))) {
                                    item = "订单报警";
                                }
                                // The first key containing the item text decides the outcome: true
                                // opens the activity, false shows author_forbidden. If no key
                                // matches, nothing happens.
                                for (String key : authors.keySet()){
                                    if (key.contains(item)) {
                                        if (authors.get(key)) {
                                            // The activity and title come from the original item
                                            // text, not from the replaced permission text.
                                            Intent intent = new Intent(Warnning.this, activityMap.get(adapter.getItemText(position)));
                                            intent.putExtra("title", adapter.getItemText(position));
                                            if ("进货订单".equals(adapter.getItemText(position))) {
                                                // Purchase orders send type and callno 5, sales
                                                // orders send 6, and both send isorder 2.
                                                intent.putExtra("type", 5);
                                                intent.putExtra("isorder", 2);
                                                intent.putExtra("callno", 5);
                                            } else if ("销售订单".equals(adapter.getItemText(position))) {
                                                intent.putExtra("type", 6);
                                                intent.putExtra("isorder", 2);
                                                intent.putExtra("callno", 6);
                                            }
                                            startActivity(intent);
                                        } else {
                                            DialogUtils.showToastRes(Warnning.this, R.string.author_forbidden);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // Reached by users who are neither super users nor platform or
                                // demo users when they tap a non-warning item.
                                DialogUtils.showToastRes(Warnning.this, R.string.platformwanning);
                            }
                        }
                    }
                });

            }
        });
        sendWarningRequest();
    }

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
    protected void showHelp() {
        // Repeats the onCreate reset: every item goes back to "0" and the request is sent again.
        // The toast appears right after sending, before any data returns.
        super.showHelp();
        String[] items = getResources().getStringArray(R.array.warn_item);
        for (String item : items) {
            adapter.putValue(item, "0");
        }
        adapter.setItems((Object[]) items);
        adapter.notifyDataSetChanged();
        //发送报警请求
        sendWarningRequest();
        DialogUtils.showToast(this,"刷新列表成功");
    }
    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] ids, boolean empty) {
        super.onDataLoaded(data, ids, empty);
        // Records are added only when empty is false.
        if (!empty) {
            for (Map<String, String> map : data) {
              // Each returned record goes to the adapter one by one.
              adapter.addRecord(map);
            }
        }
    }

    @Override
    public void onStringsLoaded(String[] strings) {
        // Sets the adapter keys without calling super, unlike onDataLoaded.
        adapter.setKeys(strings);
    }
}
