/*
 * Shows goods sales ranking rows in two lists, one for "今日" rows and one for every other period,
 * plus a header row that opens the full sales ranking search. onCreateView requests the amount and
 * cost permissions. The callback stores them, sets ready, calls refreshRows and then inserts the
 * header row into the today list. refreshRows fetches through loadRanking when the cache is empty
 * and otherwise re-attaches the cached rows. Query results reach addRankRow, which builds each row
 * while an activity is present, attaches it while ready is true and records it in cachedRows under
 * "今日" or "本月". onDestroyView detaches all rows and clears ready, so the next view reuses the
 * cache.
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
import com.fensatra.t1fy.activity.BaseFragmentActivity;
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

/**
 * 商品销售排行榜
 */
public class GoodsRankingSummaryFragment extends BigDecimalFragment {
    private LinearLayout todayContainer, custContainer;
    /**
     * Column names from the query result: period at 0, type at 1, goods name at 3, quantity at 4,
     * amount at 5.
     */
    private String[] keys;
    /**
     * showAmount gates every amount; rows whose type contains "毛利" also need showCost.
     */
    private boolean showAmount, showCost;
    /**
     * Each entry maps "今日" or "本月" to one row view, and that key decides which container the row
     * returns to.
     */
    private List<Map<String, View>> cachedRows;
    private boolean ready = false;

    /**
     * An empty cache triggers a fetch. Otherwise the cached views are re-attached, which works
     * only after onDestroyView has detached them, because a view that still has a parent cannot be added
     * again.
     */
    private void refreshRows() {
        if (StringUtils.isEmpty(cachedRows)) {
            // The list must exist before loadRanking because loadRanking starts by clearing it.
            cachedRows = new ArrayList<>();
            loadRanking();
        } else {
            for (Map<String, View> cr : cachedRows) {
                // Only the two keys written by addRankRow are checked, and addRankRow caches every
                // non-"今日" row as "本月".
                if (cr.get("今日") != null) {
                    todayContainer.addView(cr.get("今日"));
                } else if (cr.get("本月") != null) {
                    custContainer.addView(cr.get("本月"));
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // This also drops the header row, which is never cached; the permission callback inflates
        // a new one for the next view.
        custContainer.removeAllViews();
        todayContainer.removeAllViews();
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
                showCost = permissions.get("查看成本权限");
                // ready is set before refreshRows so rows returned by the query are attached as
                // they arrive.
                ready = true;
                refreshRows();
                // 添加查看列表的按钮
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = 1;
                View item = View.inflate(getActivity(), R.layout.ranking_item, null);
                TextView type = (TextView) item.findViewById(R.id.typename);
                // The cast assumes typename sits inside a LinearLayout, and weight 1 lets the
                // label take the spare width of the row.
                LinearLayout.LayoutParams tParams = (LinearLayout.LayoutParams) type.getLayoutParams();
                tParams.weight = 1;
                type.setLayoutParams(tParams);
                type.setText("商品销售排行榜");
                // The button loads the permissions again at click time instead of using the flags
                // stored above, so a later permission change is honoured.
                item.findViewById(R.id.imageButton).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 查看更多按钮处理
                                new PermissionManager(getContext(), "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
                                    @Override
                                    public void onLoaded(Map<String, Boolean> permissions) {
                                        // Unless AppUtil.isTrue accepts the permission value, only
                                        // the author_forbidden toast appears and nothing is
                                        // opened.
                                        if (!AppUtil.isTrue(permissions.get("商品销售排行榜"))) {
                                            DialogUtils.showToastRes(getActivity(), R.string.author_forbidden);
                                        } else {
                                            Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
                                            intent.putExtra("name", "商品销售排行榜");
                                            // BaseFragmentActivity is given the canonical class
                                            // name of SimpleBillSearchFragment as the fragment to
                                            // host, and the label as its name.
                                            intent.putExtra("className", SimpleBillSearchFragment.class.getCanonicalName());
                                            startActivity(intent);
                                        }
                                    }
                                });

                            }
                        }
                );
                // Index 1 places the header right after the container's first child, so at least
                // one child must already be there, because addView throws when the index exceeds
                // the child count. Rows appended later land after it.
                todayContainer.addView(item, 1, params);
            }
        });
        return view;
    }

    /**
     * 加载排行榜数据
     */
    public void loadRanking() {
        // Clearing lets onDataLoaded pass its empty-cache check for this delivery.
        cachedRows.clear();
        DataCallback callback = new DataCallback() {
            @Override
            public void onRequestError(String msg, Exception e) {
                DialogUtils.showToast(getActivity(), msg);
            }

            @Override
            public void onDataLoaded(List<Map<String, String>> rows, String[] titles, boolean empty) {
                keys = titles;
                // Skips when getActivity() is null, when the result is empty, or when the cache is already
                // filled, so a repeated delivery does not add duplicate rows.
                if (getActivity() != null && empty == false && StringUtils.isEmpty(cachedRows)) {
                    for (Map<String, String> row : rows) {
                        addRankRow(row);
                    }
                }
            }
        };
        // The call arguments are passed directly; 42 is the same value sent as "callno" when a
        // row's button opens RankingMore.
        dataCapture.query(callback, 42, 1, new Date(), BaseApplication.getLoginUserId());
    }

    public void addRankRow(Map<String, String> r) {
        // When getActivity() is null the row is neither shown nor cached.
        if (getActivity() != null) {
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
                    intent.putExtra("typename", row.get(keys[1]));
                    intent.putExtra("datelimit", row.get(keys[0]));
                    // Example: period "本月" with type "数量最多" gives "本月数量排行", since "最大" and "最多"
                    // are stripped from the type.
                    intent.putExtra("title", row.get(keys[0]) + row.get(keys[1]).replace("最大", "").replace("最多", "") + "排行");
                    intent.putExtra("callno", 42);
                    startActivity(intent);
                }
            });
            type.setText(row.get(keys[1]));
            name.setText(row.get(keys[3]));
            number.setText(String.format("数量：%s", AppUtil.formatAmount(row.get(keys[4]), StringUtils.QTY_SCALE)));
            // Types containing "毛利" are labelled 毛利 and need both permissions; the others show
            // 折后金额 with showAmount alone. Either way keys[5] supplies the value.
            if (row.get(keys[1]).contains("毛利")) {
                money.setText(String.format("毛利：%s", showAmount && showCost ? AppUtil.formatAmount(row.get(keys[5])) : "***"));
            } else {
                money.setText(String.format("折后金额：%s", showAmount ? AppUtil.formatAmount(row.get(keys[5])) : "***"));
            }
            // Comparing the constant first sends a null period to the second list instead of
            // throwing.
            if ("今日".equals(row.get(keys[0]))) {
                if (ready) {
                    todayContainer.addView(item, params);
                }
                // The row is cached whether or not it was attached, so rows that arrive after
                // onDestroyView appear when the next view re-attaches the cache.
                Map<String, View> cached = new HashMap<>();
                cached.put("今日", item);
                cachedRows.add(cached);
            } else {
                if (ready) {
                    custContainer.addView(item, params);
                }
                Map<String, View> cached = new HashMap<>();
                cached.put("本月", item);
                cachedRows.add(cached);
            }
        }
    }
}
