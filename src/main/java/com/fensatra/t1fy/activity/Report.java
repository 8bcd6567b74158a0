/*
 * Hosts a side menu of report names and swaps the report shown beside it, gated by per-report
 * permissions. onCreate fills the menu from a string array and asks PermissionManager for the
 * "model" permissions. Once they arrive, the first permitted entry is selected and shown, and only
 * then is the click listener installed. showReport maps the menu index to reportType and creates
 * each report fragment once, tagged by its title, then hides or shows fragments on later picks.
 * showHelp reads that same reportType to choose the action on currentFragment, so the two fields
 * must be set together.
 */
package com.fensatra.t1fy.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.SortableListAdapter;
import app.order2.LedgerFragment;
import app.order2.OrderChartFragment;
import app.order2.PieChartFragment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.StringUtils;

/**
 * APP自定义图表列表
 */

public class Report extends BaseActivity {


    /**
     * The selected position of this adapter drives the background, text colour and icon variant
     * chosen in bindView.
     */
    private SortableListAdapter<String> menuAdapter;
    /**
     * Null until PermissionManager answers or a saved map is restored; its keys are the
     * PERMISSION_KEYS entries.
     */
    private Map<String, Boolean> permissions;
    /**
     * The fragment last shown by showReport. showHelp and the filter dialog cast it to the type
     * that matches reportType.
     */
    private android.support.v4.app.Fragment currentFragment;
    /**
     * Set only by setReportType. Until a report is shown it stays 0, which matches no case in
     * showHelp.
     */
    private int reportType = 0;

    /**
     * Indexed by menu position, so only positions 0 to 3 can be permission-checked or shown.
     */
    private static final String[] PERMISSION_KEYS = {"bblr", "bbkc", "bbqs", "bbzz"};
    /**
     * Icon base names by menu position; the selected variant adds a "_selected" suffix.
     */
    private static final String[] ICON_NAMES = {"daily_money","daily_in", "daily_pay","daily_sales","daily_purchase"};

    /**
     * Maps menu position to report code: 0 gives 2, 1 gives 4, 2 gives 1, 3 gives 13. Any other
     * index leaves reportType unchanged.
     */
    private void setReportType(int index) {
        switch (index) {
            case 0:
                reportType = 2;
                break;
            case 1:
                reportType = 4;
                break;
            case 2:
                reportType = 1;
                break;
            case 3:
                reportType = 13;
                break;
        }
    }
    /**
     * Builds a name filter from the listfilter layout with the order-name row hidden. Confirm
     * passes the typed text to the ledger fragment, so this is reached only from showHelp when
     * reportType is 13, where currentFragment was created as a LedgerFragment.
     */
    private void showFilterDialog() {
        View view = View.inflate(this, R.layout.listfilter, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        final EditText input = (EditText) view.findViewById(R.id.accountno);
        tv.setText("客户名称");
        input.setHint("输入名称查询");

        LinearLayout layouts = (LinearLayout) view.findViewById(R.id.ordername);
        layouts.setVisibility(View.GONE);
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("选择查询");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((LedgerFragment)currentFragment).applyFilter(input.getText().toString());
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Expects selectedIndex 0 to 3. The title doubles as the fragment tag, so each menu entry maps
     * to one fragment instance.
     */
    private void showReport(int selectedIndex, String title) {
        // 验证权限：
        if (!permissions.get(PERMISSION_KEYS[selectedIndex])) {
            DialogUtils.showToastRes(this, R.string.author_forbidden);
            return;
        }
        // 显示当前图表：
        setReportType(selectedIndex);
        // Every fragment the manager holds is passed to transaction.hide before the chosen one is
        // looked up.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(!StringUtils.isEmpty(getSupportFragmentManager().getFragments())) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                transaction.hide(fragment);
            }
        }
        // A fragment found under this tag was created on an earlier pick and is shown again with
        // its state kept. Otherwise a new one is added under the tag, and the single commit
        // applies the hides and the add or show together.
        currentFragment = getSupportFragmentManager().findFragmentByTag(title);
        if (currentFragment == null) { // 第一次执行，创建并添加：
            // Positions 0 and 2 both use OrderChartFragment, told apart only by the chart type (2
            // versus 1). This is why setReportType must run before this switch.
            switch (selectedIndex) {
                case 0:
                    currentFragment = new OrderChartFragment().setChartType(reportType);
                    transaction.add(R.id.frame, currentFragment, title);
                    break;
                case 1:
                    currentFragment = new PieChartFragment().setType(reportType);
                    transaction.add(R.id.frame, currentFragment, title);
                    break;
                case 2:
                    currentFragment = new OrderChartFragment().setChartType(reportType);
                    transaction.add(R.id.frame, currentFragment, title);
                    break;
                case 3:
                    // The "isleger" flag travels in a Bundle handed to setArguments before the fragment joins
                    // the transaction.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isleger", true);
                    currentFragment = new LedgerFragment();
                    currentFragment.setArguments(bundle);
                    transaction.add(R.id.frame, currentFragment, title);
                    break;
            }
        } else {
            transaction.show(currentFragment);
        }
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionVisible = true;
        titleClickable = false;
        // This placeholder title is replaced by the first permitted menu item once permissions
        // load.
        title = "利润变动分析";
        actionIcon = R.drawable.stock_capital_occupy_list;

        final ListView listView = (ListView) findViewOrThrow(R.id.listView);
        menuAdapter = new SortableListAdapter<String>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.report_llist_item;
            }

            @Override
            public void bindView(SortableListAdapter<String>.ViewHolder v, int index) {
                ImageView imageView = (ImageView) v.findView(R.id.imageView);
                LinearLayout layout = (LinearLayout) v.findView(R.id.layout);
                TextView textView = (TextView) v.findView(R.id.comp);
                // The selected row gets a light background, black text and the selected icon;
                // every other row gets a blue background and white text.
                if (index == getSelectedPosition()) {
                    layout.setBackgroundColor(Color.parseColor("#eeeeee"));
                    textView.setTextColor(Color.BLACK);
                    // Rows at or beyond ICON_NAMES.length keep their layout icon. A lookup result
                    // of 0 means no drawable has that name, so the image is left as is. For
                    // selected index 1 the name looked up is "daily_in_selected".
                    if (index < ICON_NAMES.length) {
                        int id = getResources().getIdentifier(ICON_NAMES[index] + "_selected", "drawable",getPackageName());
                        if (id > 0) imageView.setImageResource(id);
                    }
                } else {
                    layout.setBackgroundColor(Color.parseColor("#1ea1fd"));
                    textView.setTextColor(Color.WHITE);
                    if (index < ICON_NAMES.length) {
                        int id = getResources().getIdentifier(ICON_NAMES[index], "drawable",getPackageName());
                        if (id > 0) imageView.setImageResource(id);
                    }
                }
                textView.setText(getItem(index));
            }


        };
        List<String> list = Arrays.asList(getResources().getStringArray(R.array.report_listname));
        menuAdapter.setItems(list);
        listView.setAdapter(menuAdapter);

        // 获取权限并记录：
        if (permissions == null) {
            // Permissions arrive through a callback, so until it fires the menu shows items but
            // has no click listener.
            new PermissionManager(this, "model").setPermissionListener(new PermissionManager.PermissionListener() {
                @Override
                public void onLoaded(Map<String, Boolean> results) {
                    // 结果转存到permissions，并显示第一个有效的报表：
                    permissions = results;
                    // If no key is permitted, nothing is selected or shown and the title keeps the
                    // value set above.
                    for (int i = 0; i < PERMISSION_KEYS.length; i++) {  //查询第一个有权限的
                        if(permissions.get(PERMISSION_KEYS[i])){
                            title = menuAdapter.getItem(i);
                            refreshTitle();
                            menuAdapter.setSelectedPosition(i);
                            menuAdapter.notifyDataSetChanged();
                            showReport(i, title);
                            break;
                        }
                    }

                    // The listener is installed only after the map exists, because its check reads
                    // permissions.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                            // 首先根据权限情况确定是否继续：
                            if (permissions.get(PERMISSION_KEYS[i])) {
                                title = menuAdapter.getItem(i);
                                refreshTitle();
                                menuAdapter.setSelectedPosition(i);
                                menuAdapter.notifyDataSetChanged();
                                showReport(i, title);
                            } else {
                                DialogUtils.showToastRes(Report.this, R.string.author_forbidden);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Only a HashMap stored under "permiss" is taken back; anything else leaves permissions as it
     * was.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            Serializable t = savedInstanceState.getSerializable("permiss");
            if (t instanceof HashMap) {
                permissions = (Map<String, Boolean>) t;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a Serializable HashMap under the key that onRestoreInstanceState reads back.
        outState.putSerializable("permiss", (HashMap<String, Boolean>) permissions);
    }
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_report);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void showHelp() {
        super.showHelp();
        // Codes 2 and 1 toggle the order chart view, 4 flips the pie chart, and 13 opens the name
        // filter. Any other code, including the initial 0, runs only the base help.
        switch (reportType) {
            case 2:
                ((OrderChartFragment) currentFragment).switchView();
                break;
            case 4:
                ((PieChartFragment) currentFragment).animateFlip();
                break;
            case 1:
                ((OrderChartFragment) currentFragment).switchView();
                break;
            case 13:
                showFilterDialog();
                break;
        }
    }
}
