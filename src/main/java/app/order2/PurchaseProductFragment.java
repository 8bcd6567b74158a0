/*
 * Shows the line items of one document in a list and lets the user edit a row's remark. onCreate
 * restores rows saved by onSaveInstanceState, and it runs before onCreateView. onCreateView reads
 * the arguments, picks the data provider, builds the adapter and calls refresh. refresh either
 * fetches rows through query 58 in loadData or refills the adapter from the restored rows, then
 * loads permissions that mask amounts. A confirmed remark edit goes through query 116 in
 * updateRemark and patches the bound row in place.
 */
package app.order2;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import app.adapter.SortableListAdapter;
import kotlin.jvm.functions.Function1;
import app.order.DataResult;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.ParcelableList;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;
import pricing.DataCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import views.XListView;

public class PurchaseProductFragment extends BigDecimalFragment {
	/**
	 * Holds rows from the last load, from restored state, or from getDisplayItems in onResume;
	 * refresh fetches when this is null or empty and refills the adapter otherwise.
	 */
	private List<Map<String, String>> items;
	/**
	 * Column names from the query, used as the adapter's column titles and saved with instance
	 * state under "keyword".
	 */
	private String[] keywords;
	private SortableListAdapter<Map<String, String>> adapter;
	/**
	 * canViewAmount decides whether price and amount lines get text and feeds adapter.setShowAll;
	 * canViewCost is only used to narrow canViewAmount in refresh.
	 */
	private boolean canViewAmount, canViewCost;
	/**
	 * Read from the "type" argument; it chooses the row layout branch and is passed to both
	 * queries.
	 */
	private int orderType;
	/**
	 * Keeps 2 unless the "billState" argument overrides it; sent with query 58.
	 */
	private int billState = 2;
	/**
	 * Parsed from the "单据ID" string argument with AppUtil.toInt and sent with query 58.
	 */
	private int documentId = 0;
    /**
     * Chooses the price provider kind in onCreateView: 2 when true, 3 when false.
     */
    private boolean offline = false;

	/**
	 * Turns off pull-to-refresh and load-more, so data arrives only through refresh and loadData.
	 */
	private void initListView(View view) {
		final XListView listView = (XListView) view
				.findViewById(R.id.listView);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		adapter = new SortableListAdapter<Map<String, String>>(getActivity()) {
			@Override
			public int getLayoutResId() {
				return R.layout.order_product_detail;
			}

			@Override
			public void bindView(ViewHolder holder, final int position) {
				TextView productName = (TextView) holder
						.findView(R.id.product_name);// 商品名称
				TextView no = (TextView) holder
						.findView(R.id.no);// 商品编码
				TextView unit = (TextView) holder
						.findView(R.id.unit);// 单位
				TextView spec = (TextView) holder
                        .findView(R.id.spec);// 规格
				TextView model = (TextView) holder.findView(R.id.model);// 型号
				TextView number = (TextView) holder.findView(R.id.number);// 数量
				TextView price = (TextView) holder.findView(R.id.price);// 单价
				TextView disprice = (TextView) holder.findView(R.id.disprice);// 折后单价
				TextView totalmoney = (TextView) holder
						.findView(R.id.total_money);// 折后金额
				TextView textView = (TextView) holder.findView(R.id.textView);// 赠品
				TextView available = (TextView) holder.findView(R.id.available);// 可用数量
				TextView storenumb = (TextView) holder.findView(R.id.storenumb);// 库存数量
				ViewStub batchinfolayout = (ViewStub) holder
						.findView(R.id.batchinfoLayout);// 批号等信息viewstub
				TextView type = (TextView) holder.findView(R.id.goodstype);
				TextView stockName = (TextView) holder.findView(R.id.stockName);
				TextView tvNotes = (TextView) holder.findView(R.id.notes);
				final Map<String, String> item = getItem(position);

				// For types 100 and 101, every non-ViewGroup child except productName, spec and
				// unit is hidden first; the branches below then reuse the text views for their own
				// labels and show them again.
				if (orderType == 100 || orderType == 101) {
					// 账户明细/核销明细: 只显示对应字段
					SparseArray<View> views = holder.getViews();
					for (int i = 0; i < views.size(); i++) {
						View view = views.valueAt(i);
						if (view != productName && view != spec && view != unit
								&& !(view instanceof ViewGroup))
							views.valueAt(i).setVisibility(View.GONE);
					}
					holder.findView(R.id.container).setVisibility(View.VISIBLE);
					// containsValue matches any column of the row. The name and amount are read by
					// position in getColumnTitles, indexes 3 and 13, so they depend on the column
					// order the query returns.
					if (item.containsValue("账户明细")) {
						productName.setText(StringUtils.concat("账户名称:",
								item.get(getColumnTitles()[3])));
						if (isShowAll())
							spec.setText(StringUtils.concat("金额:",
									AppUtil.formatAmount(item.get(getColumnTitles()[13]))));
						else
							spec.setText("金额:***");
						unit.setText(StringUtils.concat("备注:", item.get("备注")));
						productName.setVisibility(View.VISIBLE);
						unit.setVisibility(View.VISIBLE);
						spec.setVisibility(View.VISIBLE);
					}
					// These views were hidden by the loop above, so each one given text here is
					// made visible again.
					if (item.containsValue("核销明细")) {
						type.setText(StringUtils.concat("单据编号:", item.get("核销单据编号")));
						type.setVisibility(View.VISIBLE);
						productName.setText(StringUtils.concat("单据类型:",
								item.get("核销单据类型")));
						no.setText(StringUtils.concat("单据日期:",
								item.get("核销单据日期")));
						spec.setText(StringUtils.concat(
								"金额:",
								isShowAll() ? AppUtil.formatAmount(item
										.get("金额")) : "***"));
						unit.setText(StringUtils.concat("余额:",
                                isShowAll() ? AppUtil.formatAmount(item
										.get("余额")) : "***"));
						model.setText(StringUtils.concat(
								"结算金额:",
								isShowAll() ? AppUtil.formatAmount(item
										.get("结算金额")) : "***"));
						number.setText(StringUtils.concat("货单号:",
								item.get("货单号")));
						available.setText(StringUtils.concat("备注:", item.get("备注")));

						type.setVisibility(View.VISIBLE);
						no.setVisibility(View.VISIBLE);
						model.setVisibility(View.VISIBLE);
						number.setVisibility(View.VISIBLE);
						available.setVisibility(View.VISIBLE);
					}
				} else {

					// Only the appended "(特价)" is coloured red: the span runs from the name's
					// length to the end. For a 3-character name, the text has 7 characters and the
					// span covers 3 to 7.
					if (StringUtils.nullToEmpty(item.get("特价")).contains("特价")) {
						String text = StringUtils.concat(item.get("商品名称"),
								"(特价)");
						SpannableString spannableString = new SpannableString(
								text);
						spannableString.setSpan(new ForegroundColorSpan(
								Color.RED), item.get("商品名称").length(),
								text.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						productName.setText(spannableString);
					} else {
						productName.setText(item.get("商品名称"));
					}
					no.setText(StringUtils.concat("编码:", item.get("商品编码")));
					unit.setText(StringUtils.concat("单位:", item.get("单位")));
					spec.setText(StringUtils.concat("规格:", item.get("规格")));
					model.setText(StringUtils.concat("型号:", item.get("型号")));
					number.setText(StringUtils.concat("数量:", AppUtil.formatAmount(item.get("数量"),
							StringUtils.QTY_SCALE)));
					// For type 950 the price lines are hidden. For other types their text is
					// written only when canViewAmount is true.
					if (orderType == 950) {
						price.setVisibility(View.GONE);
						disprice.setVisibility(View.GONE);
						totalmoney.setVisibility(View.GONE);
						textView.setVisibility(View.GONE);
					} else {
						if (canViewAmount) {
							price.setText(StringUtils.concat("单价:", AppUtil.formatAmount(item.get("单价"), StringUtils.PRICE_SCALE)));
							disprice.setText(StringUtils.concat("折后单价:", AppUtil.formatAmount(item.get("折后单价"), StringUtils.PRICE_SCALE)));
							totalmoney.setText(StringUtils.concat("折后金额:", AppUtil.formatAmount(item.get("折后金额"))));
						}
					}
					textView.setText(StringUtils.concat("赠品:", item.get("赠品")));

					if (orderType == 14) {
						type.setText(item.get("显示类型"));
						type.setVisibility(View.VISIBLE);

					}
					// The stock name is shown for every type except 7 and 950.
					if (orderType != 7 && orderType != 950) { // 显示仓库名称
						stockName.setVisibility(View.VISIBLE);
						stockName.setText(StringUtils.concat("仓库名称:",
								item.get("仓库名称")));
					}
					// 显示批号等信息
					if ((orderType == 1 || (orderType == 14 && item.get("显示类型").contains("出库")))) {
						TextView batchNo = (TextView) holder
								.findView(R.id.batchno);
						// The ViewStub is inflated lazily. On the first bind batchno is not found,
						// so the stub is inflated and holder.refresh() lets the holder see the new
						// views before the lookup is repeated.
						if (batchNo == null) {
							batchinfolayout.inflate();
							holder.refresh();
							batchNo = (TextView) holder.findView(R.id.batchno);
						}
						TextView outFactory = (TextView) holder
								.findView(R.id.outfactory);
						TextView outDate = (TextView) holder
								.findView(R.id.outdate);
						TextView shelfLife = (TextView) holder
								.findView(R.id.shelflife);
						batchNo.setText(item.get("批号"));
						outFactory.setText(item.get("出厂日期"));
						outDate.setText(item.get("保质期截止日期"));
						shelfLife.setText(item.get("保质期"));
					} else {
						batchinfolayout.setVisibility(View.GONE);
					}
					// 只有出入库类型显示可用、库存和可编辑的备注
					if (!StringUtils.isStockOrderType(orderType)) {
						available.setVisibility(View.GONE);
						storenumb.setVisibility(View.GONE);
					} else {
						if (isShowValid())
							available.setText(StringUtils.concat("可用数量\n",
									AppUtil.formatAmount(item.get("可用数量"),
											StringUtils.QTY_SCALE)));
						else
							available.setText("可用数量:***");
						if (isShowStock())
							storenumb.setText(StringUtils.concat("库存数量\n",
									AppUtil.formatAmount(item.get("库存数量"),
											StringUtils.QTY_SCALE)));
						else
							storenumb.setText("库存数量:***");
						tvNotes.setVisibility(View.VISIBLE);
						tvNotes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_image, 0, 0, 0);
						tvNotes.setText(StringUtils.concat("备注:", item.get("备注")));
						tvNotes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The dialog opens filled with the current 备注. A confirmed input
								// sends the row's ListID and the position captured at bind time to
								// updateRemark.
								DialogUtils.showInputDialog(getContext(),
										"备注信息", InputType.TYPE_CLASS_TEXT, true,
										new DialogUtils.InputCallback() {
											@Override
											public void onInput(String text,
													boolean cancelled) {
												if (!cancelled)
													updateRemark(AppUtil.toInt(item.get("ListID")),
															text, position);
											}
										}, item.get("备注"));
							}
						});
					}
				}
			}
		};
		listView.setAdapter(adapter);
	}

	/**
	 * The bundle becomes the arguments that onCreateView reads: "offline", "type", "billState" and
	 * "单据ID".
	 */
	public static PurchaseProductFragment newInstance(Bundle bundle) {
		final PurchaseProductFragment fragment = new PurchaseProductFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Query 58 is sent with the order type, bill state, document id and login user id. The
	 * Function1 reshapes the rows before onDataLoaded receives them.
	 */
	private void loadData() {
		dataCapture.queryMapped(
				new DataCallback() {
					@Override
					public void onDataLoaded(List<Map<String, String>> list,
							String[] columnNames, boolean empty) {
						// The callback can arrive after the fragment has left its activity; in
						// that case the result is dropped.
						if (getActivity() == null)
							return;
						// Rows are added only while the adapter is empty, so a repeated callback
						// does not duplicate the list.
						if (!empty && StringUtils.isEmpty(adapter.getItems())) {
							keywords = columnNames;
							items = list;
							adapter.setColumnTitles(columnNames);
							adapter.addAll(list);
							adapter.notifyDataSetChanged();
						} else if (empty) {
							DialogUtils.showToast(getActivity(), "没有找到匹配的数据");
						}
					}

					@Override
					public void onRequestError(String message, Exception e) {
						DialogUtils.showToast(getActivity(), message);
					}
				}, new Function1<DataResult, DataResult>() {
					@Override
					public DataResult invoke(DataResult result) {
						// For rows with ListID above 0, 商品名称, 单位, 成本价 and 备注 are copied to the
						// alias keys 名称, 单位名称, 成本单价 and notes. For type 14, the rows are first
						// passed through StringUtils.filterRows on 显示类型 with 出库.
						List<Map<String, String>> rows = result.getRows();
						if (orderType == 14) {
							StringUtils.filterRows(rows, "显示类型", "出库");
							for (Map<String, String> map : rows) {
								if (AppUtil.toInt(map.get("ListID")) > 0) {
									map.put("名称", map.get("商品名称"));
									map.put("单位名称", map.get("单位"));
									map.put("成本单价", map.get("成本价"));
									map.put("notes", map.get("备注"));
								}
							}
						} else {
							for (Map<String, String> map : rows) {
								if (AppUtil.toInt(map.get("ListID")) > 0) {
									map.put("名称", map.get("商品名称"));
									map.put("单位名称", map.get("单位"));
									map.put("成本单价", map.get("成本价"));
									map.put("notes", map.get("备注"));
									// Type 101 rows take 折后金额 as both prices, a discount of 100
									// and a quantity of 1. For 折后金额 "250", that gives 单价 250, 折后单价
									// 250 and 数量 1.
									if (orderType == 101) {
										map.put("单价", map.get("折后金额"));
										map.put("折后单价", map.get("折后金额"));
										map.put("折扣", "100");
										map.put("数量", "1");
									}
								}
							}
						}
						return result;
					}
				},
				58,
				orderType,
				billState,
				documentId,
				BaseApplication.getLoginUserId());

	}

	/**
	 * Query 116 sends the row's listId, the order type and the new text. The row changes only when
	 * the first result row has Result equal to 1.
	 */
	private void updateRemark(int listId, final String text, final int position) {
		dataCapture.query(new DataCallback() {
			@Override
			public void onDataLoaded(List<Map<String, String>> list,
					String[] columnNames, boolean empty) {
				if (!empty) {
					if (AppUtil.toInt(list.get(0).get("Result")) == 1) {
						DialogUtils.showToast(getContext(), "修改成功");
						// Both 备注 and notes are written, keeping the alias that loadData created
						// in step with the source key.
						adapter.getItem(position).put("备注", text);
						adapter.getItem(position).put("notes", text);
						adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onRequestError(String message, Exception e) {
				DialogUtils.showToast(getContext(), message);
			}
		}, 116, listId, orderType, text);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys "list" and "keyword" must match those read in onCreate.
		ParcelableList<Map<String, String>> list = new ParcelableList<>();
		// The adapter's rows are saved, not the items field, so edits made through updateRemark
		// are kept.
		list.setItems(adapter.getItems());
		outState.putParcelable("list", list);
		outState.putStringArray("keyword", keywords);
	}

	public void refresh() {
		// With no rows, items becomes an empty list before loading. With rows but an empty
		// adapter, for example after onCreate restored it, the list is refilled without fetching.
		if (items == null || items.isEmpty()) {
			items = new ArrayList<>();
			loadData();
		} else if (items.size() > 0 && adapter.getCount() == 0) {
			adapter.setColumnTitles(keywords);
			adapter.setItems(items);
		}
		// Permissions for "ordergoods" are requested on every refresh. The listener applies them
		// to the adapter and redraws it.
		PermissionManager permissionManager = new PermissionManager(
				getActivity(), "ordergoods");
		permissionManager
				.setPermissionListener(new PermissionManager.PermissionListener() {
					@Override
					public void onLoaded(Map<String, Boolean> permissions) {
						canViewAmount = permissions.get("查看金额权限");
						canViewCost = permissions.get("查看成本权限");
						// For types 5 and 0, amounts need both permissions: amount true with cost
						// false gives canViewAmount false.
						if (canViewAmount
								&& (orderType == 5 || orderType == 0))
							canViewAmount = canViewCost;
						adapter.setShowAll(canViewAmount);
						adapter.notifyDataSetChanged();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// When items is empty, getDisplayItems falls back to the adapter's rows, so a later
		// refresh takes the refill branch instead of fetching again.
		items = getDisplayItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.purchase_product_list, container,
				false);
		Bundle bundle = getArguments();
		// Without arguments no provider or adapter is set up, and refresh is not called.
		if (bundle != null) {
            offline = bundle.getBoolean("offline", false);
			if (offline)
				dataCapture = PriceProviderFactory.createPriceProvider(
						getActivity(), 2);
			else
				dataCapture = PriceProviderFactory.createPriceProvider(
						getActivity(), 3);
			orderType = bundle.getInt("type");
			billState = bundle.getInt("billState", 2);
			documentId = AppUtil.toInt(bundle.getString("单据ID"));
			initListView(v);

			refresh();
		}
		return v;
	}

	/**
	 * Prefers items and falls back to the adapter's rows when items is empty.
	 */
	public List<Map<String, String>> getDisplayItems() {
		return StringUtils.isEmpty(items) ? adapter.getItems() : items;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring here, before onCreateView, lets refresh find the saved rows and refill the
		// adapter without sending query 58.
		if (savedInstanceState != null) {
			keywords = savedInstanceState.getStringArray("keyword");
			ParcelableList<Map<String, String>> list = savedInstanceState
					.getParcelable("list");
			if (list != null && list.getItems() != null) {
				items = list.getItems();
			}
		}
	}
}
