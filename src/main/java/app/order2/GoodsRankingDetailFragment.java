/*
 * Shows a goods ranking as one inflated row per result, split into a "今日" list and a second list,
 * and keeps those row views so a re-created view needs no new query. onCreateView asks
 * PermissionManager for the amount permission, and its callback sets showAmount and ready, then
 * calls refreshRows. refreshRows either starts loadRanking when the cache is empty or re-attaches
 * the cached rows. The query callback passes each result row to addRankRow, which fills the row,
 * attaches it while ready is true and appends it to cachedRows. onDestroyView detaches everything
 * and clears ready, so the next view takes its rows from the cache.
 */
package app.order2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.RankingMore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.StringUtils;
import pricing.DataCallback;

public class GoodsRankingDetailFragment extends BigDecimalFragment {
    private LinearLayout todayContainer, custContainer;
    /**
     * Column names from the last query result: addRankRow reads the name at 0, quantity at 2,
     * amount at 3, period at 4 and type at 5.
     */
    private String[] keys;
    /**
     * Set from the "查看金额权限" permission; when false the amount line shows "***".
     */
    private boolean showAmount;
    /**
     * Each entry is a one-element map from a row's period value to its row view, which refreshRows
     * uses to rebuild both lists.
     */
    private List<Map<String, View>> cachedRows;
    /**
     * True only between the permission callback and onDestroyView; rows built while it is false
     * are cached but not attached.
     */
    private boolean ready = false;

    /**
     * An empty cache triggers a fetch. Otherwise the cached views are re-attached after onDestroyView has
     * detached them.
     */
    private void refreshRows() {
        if (cachedRows == null || cachedRows.isEmpty()) {
            // A list has to exist before loadRanking runs, because loadRanking starts by calling
            // clear() on it.
            cachedRows = new ArrayList<>();
            loadRanking();
        } else {
            for (Map<String, View> cr : cachedRows) {
                // Entries not keyed "今日" go to custContainer whatever their key, using the map's
                // only value.
                if (cr.get("今日") != null) {
                    todayContainer.addView(cr.get("今日"),
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    );
                } else {
                    custContainer.addView(cr.values().iterator().next(),
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    );
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching here is what lets refreshRows add the same cached views to the next view's
        // containers.
        todayContainer.removeAllViews();
        custContainer.removeAllViews();
        ready = false;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rank_goods, container, false);
        todayContainer = (LinearLayout) view.findViewById(R.id.todaylayout);
        custContainer = (LinearLayout) view.findViewById(R.id.cust);
        // 注意需要首先加载权限
        new PermissionManager(getActivity(), "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> permissions) {
                // 是否显示金额
                showAmount = permissions.get("查看金额权限");
                // ready is set before refreshRows so that rows returned by the query are attached
                // as they arrive, not only cached.
                ready = true;
                refreshRows();
            }
        });
        return view;
    }

    /**
     * 加载排行榜数据
     */
    public void loadRanking() {
        // Emptying the cache first lets onDataLoaded pass its empty-cache check.
        cachedRows.clear();
        DataCallback callback = new DataCallback() {
            @Override
            public void onRequestError(String msg, Exception e) {
                // The error toast is shown only while isAdded() holds.
                if (isAdded()) {
                    DialogUtils.showToast(getActivity(), msg);
                }
            }

            @Override
            public void onDataLoaded(List<Map<String, String>> rows, String[] titles, boolean empty) {
                // keys is replaced even for an empty result, and the click handlers of existing
                // rows read this shared array at click time.
                keys = titles;
                // Skips when getActivity() is null, when the result is empty, or when the cache is already
                // filled, so a repeated delivery adds no duplicates.
                if (getActivity() != null && empty == false && StringUtils.isEmpty(cachedRows)) {
                    for (Map<String, String> row : rows) {
                        addRankRow(row);
                    }
                }
            }
        };
        // 传入参数：调用编号44、1、日期、userId
        List<Object> argumentValues = new ArrayList<>();
        argumentValues.add(44);
        argumentValues.add(1);
        argumentValues.add(new Date());
        argumentValues.add(BaseApplication.getLoginUserId());
        // The arguments go to queryList in this order; the same 44 is passed as "callno" when a
        // row's button opens RankingMore.
        dataCapture.queryList(callback, argumentValues);
    }

    private void addRankRow(Map<String, String> r) {
        final Map<String, String> row = r;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 1;
        View item = View.inflate(getActivity(), R.layout.ranking_item, null);
        TextView type = (TextView) item.findViewById(R.id.typename);
        TextView name = (TextView) item.findViewById(R.id.name);
        TextView number = (TextView) item.findViewById(R.id.number);
        TextView money = (TextView) item.findViewById(R.id.money);
        ImageButton more = (ImageButton) item.findViewById(R.id.imageButton);
        // 点击更多进入排行榜
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RankingMore.class);
                // The extras come from the row captured in the final variable, so each button
                // opens the ranking for its own row.
                intent.putExtra("typename", row.get(keys[5]));
                intent.putExtra("datelimit", row.get(keys[4]));
                // Example: period "今日" with type "金额最大" gives the title "今日金额排行", since "最大" and
                // "最多" are stripped from the type.
                intent.putExtra("title", row.get(keys[4]) + row.get(keys[5]).replace("最大", "").replace("最多", "") + "排行");
                intent.putExtra("callno", 44);
                startActivity(intent);
            }
        });
        name.setText(row.get(keys[0]));
        type.setText(row.get(keys[5]));
        // Types containing "回款" hide the quantity line, while the amount line is still shown.
        if (row.get(keys[5]).contains("回款")) {
            number.setVisibility(View.GONE);
        } else {
            number.setText(String.format("数量：%s", AppUtil.formatAmount(row.get(keys[2]), StringUtils.QTY_SCALE)));
        }
        money.setText(String.format("金额：%s", showAmount ? AppUtil.formatAmount((Object) row.get(keys[3])) : "***"));
        if (ready) {
            // Comparing with the constant first means a null period goes to the second list
            // instead of throwing.
            if ("今日".equals(row.get(keys[4]))) {
                todayContainer.addView(item, params);
            } else {
                custContainer.addView(item, params);
            }
        }
        Map<String, View> cached = new HashMap<>();
        // The cache key is the raw period value. refreshRows re-attaches entries keyed "今日" to the
        // today list and all others to the other list.
        cached.put(row.get(keys[4]), item);
        cachedRows.add(cached);
    }
}
