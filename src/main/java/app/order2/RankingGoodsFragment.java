/*
 * Shows ranking rows split between a this-month layout and a second layout, each row opening a
 * detail screen from its button. After the permission lookup sets canSeeMoney, addCachedRows
 * either queries call 43 or re-attaches row views built earlier. Each row built from the response
 * is stored in cachedRows keyed by its period value. onDestroyView detaches all rows so they can
 * be added to the layouts of the next view.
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
import com.fensatra.t1fy.activity.RankingNewMember;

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
 * 排行榜
 */
public class RankingGoodsFragment extends BigDecimalFragment {
	private LinearLayout todayLayout;
	private LinearLayout custLayout;
	private String[] columnNames;
	/**
	 * Sent as the second query parameter, after the call number 43.
	 */
	private int rankType = 1;
	private boolean canSeeMoney;
	/**
	 * One single-entry map per built row, period value (column 0) to row view; kept across view
	 * recreation.
	 */
	private List<Map<String, View>> cachedRows;

	private void addCachedRows() {
		// Nothing built yet: a fresh list is made before the query, because addRankingItem appends
		// to it.
		if (cachedRows == null || cachedRows.isEmpty()) {
			cachedRows = new ArrayList<Map<String, View>>();
			loadRanking();
		} else {
			// Re-attaches rows cached by an earlier view. Rows keyed "本月" go to the month layout,
			// every other row to the today layout.
			for (Map<String, View> cachedRow : cachedRows) {
				if (cachedRow.get("本月") != null) {
					custLayout.addView(cachedRow.get("本月"));
				} else {
					for (View rowView : cachedRow.values()) {
						todayLayout.addView(rowView);
					}
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Cached row views are reused, and a view can only have one parent, so they are removed
		// here before addCachedRows adds them to the new layouts.
		custLayout.removeAllViews();
		todayLayout.removeAllViews();
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		View contentView = layoutInflater.inflate(R.layout.rank_goods, viewGroup, false);
		todayLayout = contentView.findViewById(R.id.todaylayout);
		custLayout = contentView.findViewById(R.id.cust);

		PermissionManager permissionManager = new PermissionManager(getContext(), "ordergoods");
		permissionManager.setPermissionListener(new PermissionManager.PermissionListener() {
			@Override
			public void onLoaded(Map<String, Boolean> permissions) {
				canSeeMoney = permissions.get("查看金额权限");
				// Rows are built only after permissions arrive, so canSeeMoney is set before money
				// is formatted; cached rows keep the text they were built with.
				addCachedRows();
			}
		});
		return contentView;
	}

	public void loadRanking() {
		DataCallback ocb = new DataCallback() {
			@Override
			public void onRequestError(String errorMsg, Exception cause) {
				// The response may arrive after the fragment has left its activity; the toast is
				// skipped then.
				if (isAdded()) {
					DialogUtils.showToast(getContext(), errorMsg);
				}
			}

			@Override
			public void onDataLoaded(List<Map<String, String>> data, String[] aheader, boolean empty) {
				columnNames = aheader;
				// Rows are built only while the cache check reports no rows, so a second response
				// does not add rows already shown.
				if(!empty && StringUtils.isEmpty(cachedRows)) {
					// addRankingItem inflates with this context, which is null once the fragment
					// is detached.
					if(getContext() != null) {
						for(Map<String, String> rankItemMap : data) {
							addRankingItem(rankItemMap);
						}
					}

				}
			}
		};
		List<Object> params = new ArrayList<>();
		params.add(43);
		params.add(rankType);
		params.add(new Date());
		params.add(BaseApplication.getLoginUserId());
		dataCapture.queryList(ocb, params);
	}

	public void addRankingItem(final Map<String, String> row) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = 1;
		View rankItemRow = View.inflate(getContext(), R.layout.ranking_item, null);
		TextView typename = rankItemRow.findViewById(R.id.typename);
		TextView name = rankItemRow.findViewById(R.id.name);
		TextView number = rankItemRow.findViewById(R.id.number);
		TextView money = rankItemRow.findViewById(R.id.money);
		ImageButton ibtn = rankItemRow.findViewById(R.id.imageButton);
		ibtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = null;
				// 新增会员 rows open the member list; queryType 2 is added only when the period
				// contains 本月.
				if (row.get(columnNames[1]).contains("新增会员")) {
					intent = new Intent(getContext(), RankingNewMember.class);
					intent.putExtra("type", 17);
					if (row.get(columnNames[0]).contains("本月")) {
						intent.putExtra("queryType", 2);
					}
					intent.putExtra("title", "新增会员列表");
				} else {
					intent = new Intent(getContext(), RankingMore.class);
					intent.putExtra("typename", row.get(columnNames[1]));
					intent.putExtra("datelimit", row.get(columnNames[0]));
					// The title drops 最大 and 最多: period 今日 with type 销售最多 gives 今日销售排行.
					intent.putExtra("title", row.get(columnNames[0])
							+ row.get(columnNames[1]).replace("最大", "").replace("最多", "")
							+ "排行");
					intent.putExtra("callno", 43);
				}
				startActivity(intent);

			}
		});

		typename.setText(row.get(columnNames[1]));
		name.setText(row.get(columnNames[2]));
		number.setText(String.format("数量：%s", AppUtil.formatAmount(row.get(columnNames[4]), StringUtils.QTY_SCALE)));
		money.setText(String.format("金额：%s", canSeeMoney ? AppUtil.formatAmount((Object) row.get(columnNames[3])) : "***"));

		// New-member rows re-set the quantity and clear the money line, so money is never shown
		// for them.
		if (row.get(columnNames[1]).contains("新增会员")) {
			number.setText(String.format("数量：%s", AppUtil.formatAmount(row.get(columnNames[4]), StringUtils.QTY_SCALE)));
			money.setText("");
		}
		if (row.get(columnNames[1]).contains("欠款")) {
			number.setVisibility(View.GONE);
		}
		// An exact match on 本月 picks the month layout, the same key addCachedRows looks up when
		// re-attaching.
		if (row.get(columnNames[0]).equals("本月")) {
			custLayout.addView(rankItemRow, lp);
		} else {
			todayLayout.addView(rankItemRow, lp);
		}

		Map<String, View> rowViewMap = new HashMap();
		// The period value becomes the key, so addCachedRows can tell month rows from the rest.
		rowViewMap.put(row.get(columnNames[0]), rankItemRow);
		cachedRows.add(rowViewMap);
	}

}
