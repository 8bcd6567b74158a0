/*
 * Shows the line items of one document as a list whose row layout and amount masking depend on the
 * numeric category passed in the fragment arguments. onCreateView reads the arguments, builds the
 * adapter and, unless rows were restored, asks the price provider for rows. The data callback
 * moves 出库商品 rows to the front and hands rows and header to the adapter. A permission lookup then
 * sets the adapter's show-all flag, which bindView reads to print amounts or ***. Rows and header
 * survive recreation through onSaveInstanceState and onCreate, and a stop/resume cycle through
 * cachedList.
 */
package app.order2;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.ParcelableList;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataCallback;
import views.XListView;

public class PurchaseProductFragment2 extends BigDecimalFragment {
	private SortableListAdapter<Map<String, String>> adapter;
	/**
	 * Header row returned with the data; bindView looks every value up by the title at a given
	 * index of this array. Saved under "keyword".
	 */
	private String[] keywords;
	/**
	 * Rows kept from onStop or restored in onCreate; when both this and keywords are non-null,
	 * onCreateView and onResume reuse them instead of querying again.
	 */
	private List<Map<String, String>> cachedList;
	protected boolean pullLoadEnable = false, pullRefreshEnable = false;
	/**
	 * isDraft, draftId and category are read from the arguments in onCreateView and passed
	 * unchanged to the query; category also selects the row layout in bindView and the permission
	 * rule.
	 */
	private int isDraft = 0;
	private int draftId = 0;
	private int category = 0;

	/**
	 * Every field lookup in bindView goes through getColumnTitles()[i], so the indexes must match
	 * the column order of the header the query returns; a header shorter than the largest index a
	 * category uses throws when a row is bound.
	 */
	private void initAdapter() {
		adapter = new SortableListAdapter<Map<String, String>>(getContext()) {
			@Override
			public int getLayoutResId() {
				return R.layout.product_detail;
			}

			@Override
			public void bindView(SortableListAdapter<Map<String, String>>.ViewHolder item, int position) {
					TextView productName 
						= item.findView(R.id.product_name);
					TextView unit 
						= item.findView(R.id.unit);
					TextView orderType 
						= item.findView(R.id.ordertype);
					TextView spec 
						= item.findView(R.id.spec);
					TextView type 
						= item.findView(R.id.type);
					TextView no 
						= item.findView(R.id.no);
					TextView number 
						= item.findView(R.id.number);
					TextView price 
						= item.findView(R.id.price);
					TextView totalMoney 
						= item.findView(R.id.total_money);
					TextView nameView 
						= item.findView(R.id.name);
					TextView goodsNo 
						= item.findView(R.id.goodsno);
		
					// Categories 61 and 14 take the title from column 23, put the column-3 name
					// plus the gift marker in the order-type line, then continue to the shared
					// fields below.
					if (category == 61 || category == 14) {
						productName.setText(getItem(position).get(getColumnTitles()[23]));
						String content = StringUtils.concat(getItem(position).get(getColumnTitles()[3]),
								getItem(position).get(getColumnTitles()[14]).replace("是", "(赠品)"));

						SpannableString ss2 = new SpannableString(content);
						// The red span starts at the length of the column-3 value, so only what
						// follows the name is coloured: column 14 with 是 turned into (赠品); any
						// other column-14 value is kept as is and is red too. If concat joins its
						// arguments plainly, a 4-char name plus 是 gives a span from 4 to 8.
						ss2.setSpan(new ForegroundColorSpan(0xffff0000), getItem(position).get(getColumnTitles()[3]).length(),
								content.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						orderType.setText(TextUtils.concat("名称:", ss2));
						orderType.setVisibility(View.VISIBLE);
						no.setText(StringUtils.concat("商品编码:",
								getItem(position).get("商品编码")));
						no.setVisibility(View.VISIBLE);
						
					} else if (category == 7) {
						productName.setText(StringUtils.concat("商品名称:",
								getItem(position).get(getColumnTitles()[3])));
						no.setText(StringUtils.concat("商品编码:",
								getItem(position).get("商品编码")));
						no.setVisibility(View.VISIBLE);
					} else if (category == 100 || category == 101) {
						// containsValue scans every value of the row, so the 账户明细 or 核销明细 marker
						// is found in whichever column holds it; a row with neither marker only
						// reaches the return below.
						if (getItem(position).containsValue("账户明细")) {
							productName.setText(StringUtils.concat(
									"账户名称:", getItem(position).get(getColumnTitles()[3])));
							if (isShowAll()) {
								type.setText(StringUtils.concat("金额:", AppUtil
										.formatAmount((Object) getItem(position).get(getColumnTitles()[13]))));
							} else {
								type.setText("金额:***");
							}

							// Account rows hide the goods fields, including the goodsbasic block
							// that the 核销明细 branch turns back on.
							totalMoney.setVisibility(View.GONE);
							spec.setVisibility(View.GONE);
							unit.setVisibility(View.GONE);
							number.setVisibility(View.GONE);
							price.setVisibility(View.GONE);

							item.findView(R.id.goodsbasic).setVisibility(View.GONE);
						} else if (getItem(position).containsValue("核销明细")) {
							productName.setText(StringUtils.concat("单据编号:", getItem(position).get(getColumnTitles()[17])));
							type.setText(StringUtils.concat("单据类型:", getItem(position).get(getColumnTitles()[18])));
							spec.setText(StringUtils.concat("单据日期:", getItem(position).get(getColumnTitles()[19])));


							if (isShowAll()) {
								price.setText(StringUtils.concat(getColumnTitles()[21], ":", AppUtil.formatAmount((Object) getItem(position).get(getColumnTitles()[21]))));
							} else {
								price.setText(StringUtils.concat(getColumnTitles()[21], ":", "***"));
							}

							if (isShowAll()) {
								number.setText(StringUtils.concat(getColumnTitles()[20], ":", AppUtil.formatAmount((Object) getItem(position).get(getColumnTitles()[20]))));
							} else {
								number.setText(StringUtils.concat(getColumnTitles()[20], ":", "***"));
							}


							// For both categories the amount from column 13 is formatted when
							// show-all is set and masked otherwise.
							if (isShowAll()) {
								if (category == 100) {
									if (isShowAll()) {
										unit.setText(StringUtils.concat("金额:", AppUtil.formatAmount((Object) getItem(position).get(getColumnTitles()[13]))));
									} else {
										unit.setText("金额:***");
									}
								} else {
									unit.setText(StringUtils.concat("金额:", AppUtil.formatAmount((Object) getItem(position).get(getColumnTitles()[13]))));
								}
							} else {
								unit.setText("金额:***");
							}


							// Super users see column 26; other users see column 22 in category 101
							// and nothing in category 100. These values are shown unformatted and
							// are never masked.
							if (BaseApplication.isSuperUser()) {
								totalMoney.setText(StringUtils.concat(getColumnTitles()[26], ":", getItem(position).get(getColumnTitles()[26])));
								totalMoney.setVisibility(View.VISIBLE);
							} else {
								if (category == 100) {
									totalMoney.setVisibility(View.GONE);
								} else {
									totalMoney.setText(StringUtils.concat(getColumnTitles()[22], ":", getItem(position).get(getColumnTitles()[22])));
									totalMoney.setVisibility(View.VISIBLE);
								}

							}
							// These are switched back on because the 账户明细 branch hides them; if
							// the same row view is bound again as a write-off row they would
							// otherwise stay hidden.
							unit.setVisibility(View.VISIBLE);
							price.setVisibility(View.VISIBLE);
							number.setVisibility(View.VISIBLE);
							spec.setVisibility(View.VISIBLE);
							item.findView(R.id.goodsbasic).setVisibility(View.VISIBLE);
							nameView.setText(StringUtils.concat(getColumnTitles()[3], ":", getItem(position).get(getColumnTitles()[3])));
							goodsNo.setText(StringUtils.concat(getColumnTitles()[2], ":", getItem(position).get(getColumnTitles()[2])));
						}
						// 账务类明细不显示下方的商品通用字段
						return;
					} else if (category == 128 || category == 129) {
						// Categories 128 and 129 follow 100/101 but without the goodsbasic block
						// or the super-user column, and the total line stays hidden for write-off
						// rows.
						if (getItem(position).containsValue("账户明细")) {
							productName.setText(StringUtils.concat("账户名称:",
									getItem(position).get(getColumnTitles()[3])));
							if (isShowAll()) {
								type.setText(StringUtils.concat("金额:", AppUtil
										.formatAmount((Object) getItem(position).get(getColumnTitles()[13]))));
							} else {
								type.setText("金额:***");
							}

							productName.setVisibility(View.VISIBLE);
							totalMoney.setVisibility(View.GONE);
							spec.setVisibility(View.GONE);
							unit.setVisibility(View.GONE);
							number.setVisibility(View.GONE);
							price.setVisibility(View.GONE);
						} else if (getItem(position).containsValue("核销明细")) {
								productName.setText(StringUtils.concat("单据编号:", getItem(position).get(getColumnTitles()[17])));
								type.setText(StringUtils.concat("单据类型:", getItem(position).get(getColumnTitles()[18])));
								spec.setText(StringUtils.concat("单据日期:", getItem(position).get(getColumnTitles()[19])));
								if (isShowAll()) {
									unit.setText(StringUtils.concat("金额:", AppUtil
											.formatAmount((Object) getItem(position).get(getColumnTitles()[13]))));
								} else {
									unit.setText("金额:***");
								}

								// Unlike 100/101, columns 21 and 20 are shown as raw strings here,
								// not passed through formatAmount.
								price.setText(StringUtils.concat(getColumnTitles()[21], ":", isShowAll() ? getItem(position).get(getColumnTitles()[21]) : "***"));
								number.setText(StringUtils.concat(getColumnTitles()[20], ":", isShowAll() ? getItem(position).get(getColumnTitles()[20]) : "***"));
								totalMoney.setVisibility(View.GONE);
								spec.setVisibility(View.VISIBLE);
								unit.setVisibility(View.VISIBLE);
								price.setVisibility(View.VISIBLE);
								number.setVisibility(View.VISIBLE);
						}
						return;
					} else if(category == 102 || category == 103) {
						productName.setText(StringUtils.concat(
								"费用名称:", getItem(position).get(getColumnTitles()[3])));
						if (isShowAll()) {
							type.setText(StringUtils.concat("费用金额:", AppUtil.formatAmount((Object) getItem(position).get(getColumnTitles()[13]))));
						} else {
							type.setText("费用金额:***");
						}
						totalMoney.setVisibility(View.GONE);
						spec.setVisibility(View.GONE);
						unit.setVisibility(View.GONE);
						number.setVisibility(View.GONE);
						price.setVisibility(View.GONE);
						return;
					} else if (category == 104 || category == 105 || category == 119 || category == 118) {
						// Account-type categories show the name and the column-13 amount; every
						// other field is hidden and the shared fields are skipped.
						productName.setText(StringUtils.concat(
								"账户名称:", getItem(position).get(getColumnTitles()[3])));
						if (isShowAll()) {
							type.setText(StringUtils.concat("金额:", AppUtil
									.formatAmount((Object) getItem(position).get(getColumnTitles()[13]))));
						} else {
							type.setText("金额:***");
						}

						unit.setVisibility(View.GONE);
						spec.setVisibility(View.GONE);
						totalMoney.setVisibility(View.GONE);
						number.setVisibility(View.GONE);
						price.setVisibility(View.GONE);
						return;
					} else if (category == 0 || category == 5 || category == 6 || category == 3
							|| category == 1 || category == 4) {
						// Ordinary goods categories put the gift marker straight into productName;
						// the red span is computed the same way as for 61/14.
						String s = StringUtils.concat(
								getItem(position).get(getColumnTitles()[3]),
								getItem(position).get(getColumnTitles()[14]).replace("是", "(赠品)"));
						SpannableString ss2 = new SpannableString(s);
						//改有关赠品的红色文字
						ss2.setSpan(new ForegroundColorSpan(0xffff0000), getItem(position).get(getColumnTitles()[3]).length(),
								s.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						productName.setText(ss2);

						no.setText(StringUtils.concat("商品编码:",
								getItem(position).get("商品编码")));
						no.setVisibility(View.VISIBLE);
					} else {
						// Any other category shows the plain name with no gift marker.
						productName.setText(getItem(position).get(getColumnTitles()[3]));
						no.setText(StringUtils.concat("商品编码:",
								getItem(position).get("商品编码")));
						no.setVisibility(View.VISIBLE);
					}
					// Shared goods fields for each category that did not return above; each label
					// is the column title itself followed by its value.
					unit.setText(StringUtils.concat(getColumnTitles()[5],
							":", getItem(position).get(getColumnTitles()[5])));
					spec.setText(StringUtils.concat(getColumnTitles()[7],
							":", getItem(position).get(getColumnTitles()[7])));
					type.setText(StringUtils.concat(getColumnTitles()[8],
							":",getItem(position).get(getColumnTitles()[8])));
					// Quantity uses QTY_SCALE and price uses PRICE_SCALE. The total
					// uses formatAmount's default.
					number.setText(StringUtils.concat(getColumnTitles()[9],
							":",
							AppUtil.formatAmount((Object) getItem(position).get(getColumnTitles()[9]),
									StringUtils.QTY_SCALE)));

					// Price (column 12) and total (column 13) are masked together when show-all is
					// off; quantity is never masked.
					if (isShowAll()) {
						price.setText(StringUtils.concat("单价:",
								AppUtil.formatAmount((Object) getItem(position).get(getColumnTitles()[12]),
										StringUtils.PRICE_SCALE)));
						totalMoney.setText(StringUtils.concat("金额:",
								AppUtil.formatAmount((Object) getItem(position).get(getColumnTitles()[13]))));
					} else {
						price.setText("单价:***");
						totalMoney.setText("金额:***");
					}

			}
		};
	}

	/**
	 * onCreateView reads isDraft, category and DraftID from this bundle and sets nothing up when
	 * it is null.
	 */
	public static PurchaseProductFragment2 newInstance(Bundle bundle) {
		PurchaseProductFragment2 fragment = new PurchaseProductFragment2();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Sends call 58 with category, draft flag, draft id and the logged-in user. The callback
	 * writes into adapter, so initAdapter must run first, as onCreateView does.
	 */
	private void loadProducts() {
		DataCallback onReqCallBack = new DataCallback() {
			@Override
			public void onRequestError(String result, Exception e) {
				if(e != null) {
					e.printStackTrace();
				}
				DialogUtils.showToast(getContext(), result);
			}

			@Override
			public void onDataLoaded(List<Map<String, String>> aData, String[] aheader, boolean empty) {
					if (!empty) {
						// Stored so the header survives onSaveInstanceState and the
						// onStop/onResume cycle.
						keywords = aheader;
						adapter.setColumnTitles(aheader);
						// count is the next front slot and each 出库商品 row is swapped into it.
						// Matching rows keep their order, others may not: [x, y, A] becomes [A, y,
						// x].
						int count = 0;
						int index = 0;
						for (Map<String, String> tmp : aData) {
							if ("出库商品".equals(tmp.get("显示类型"))) {
								Collections.swap(aData, count, index);
								count++;
							}
							index++;
						}
						adapter.setItems(aData);
						adapter.notifyDataSetChanged();
					} else {
						// On an empty result the adapter keeps whatever rows it already had.
						DialogUtils.showToast(getContext(), "没有找到符合的内容");
					}
			}
		};
		dataCapture.query(onReqCallBack, 58, category, isDraft, draftId,
				BaseApplication.getLoginUserId());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the adapter's current rows and the header so onCreate can rebuild without a new
		// query; this needs the adapter to exist.
		super.onSaveInstanceState(outState);
		ParcelableList<Map<String, String>> plist = new ParcelableList();
		plist.setItems(getAdapterList());
		outState.putParcelable("list", plist);
		outState.putStringArray("keyword", keywords);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Snapshot of the adapter rows for onResume and for a later onCreateView on this instance.
		cachedList = getAdapterList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-applies the cached header and rows only when both exist; otherwise the adapter keeps
		// what the query loaded.
		if (keywords != null && cachedList != null) {
			adapter.setColumnTitles(keywords);
			adapter.setItems(cachedList);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		View contentView = layoutInflater.inflate(R.layout.purchase_product_list, viewGroup, false);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// dataCapture must be set here because loadProducts queries through it.
			dataCapture = PriceProviderFactory.createPriceProvider(getContext(), 3);
			isDraft = bundle.getInt("isDraft");
			category = bundle.getInt("category");
			draftId = bundle.getInt("DraftID");
			final XListView listView = (XListView) contentView.findViewById(R.id.listView);
			listView.setPullLoadEnable(pullLoadEnable);
			listView.setPullRefreshEnable(pullRefreshEnable);
			// Both are set after recreation by onCreate, or by onStop when only the view was
			// destroyed; the rows are reused and no query is sent.
			if(keywords != null && cachedList != null) {
				// 恢复状态后的新实例还没有适配器
				if (adapter == null) {
					initAdapter();
				}
				adapter.setColumnTitles(keywords);
				adapter.setItems(cachedList);
			} else {
				initAdapter();
				loadProducts();
			}

			listView.setAdapter(adapter);

			new PermissionManager(getContext(), "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
						@Override
						public void onLoaded(Map<String, Boolean> permissions) {
							boolean canSeeMoney = permissions.get("查看金额权限") ;
							// The ternary binds looser than &&: for categories 0, 3, 5, 61, 8, 100
							// and 17 show-all needs both 查看金额权限 and 查看成本权限, for the rest only
							// 查看金额权限. Category 0 with money but no cost permission gives false;
							// category 7 with money gives true.
							boolean showAll = (category == 0 || category == 3 || category == 5 || category == 61 || category == 8 || category == 100 || category == 17) && canSeeMoney ? permissions.get("查看成本权限") : canSeeMoney;
							((SortableListAdapter) adapter).setShowAll(showAll);
							// Redraws the rows so bindView reads the new flag.
							adapter.notifyDataSetChanged();
						}
					});
		}

		return contentView;
	}
	
	/**
	 * Returns the adapter's own item list; onStop and onSaveInstanceState call it, so the adapter
	 * must already be built.
	 */
	public List<Map<String, String>> getAdapterList() {
		return adapter.getItems();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, so restored header and rows make it skip the query.
		if (savedInstanceState != null) {
			keywords = savedInstanceState.getStringArray("keyword");
			ParcelableList<Map<String, String>> parcelableList = savedInstanceState.getParcelable("list");
			if (parcelableList != null) {
				cachedList = parcelableList.getItems();
			}
		}
	}



}
