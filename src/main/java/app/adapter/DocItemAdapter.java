/*
 * Backs a RecyclerView that lists and edits the rows of a business document, where each row is a
 * Map of string fields keyed by Chinese field names. Rows come in through setItems or insertItem.
 * insertItem fills defaults and either merges the new row into a matching existing row or adds it
 * to the list. setupHolder binds each visible row: it wires focus, touch and menu listeners that
 * write edited quantity, price or notes back into the row map, recompute amounts through
 * StringUtils.calcAmounts and ask the OrderGoodsFragment listener to refresh totals. docType,
 * autoMerge, the permission map and the show flags are shared state read during binding and
 * merging. Most mutations lock on the Context passed to the constructor.
 */
package app.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.order2.OrderGoodsFragment;
import app.order3.AppUtil;
import app.order3.StringUtils;
import app.order3.SwipeCallback;
import pricing.DataCallback;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.GoodsBatchfilter;
import com.fensatra.t1fy.activity.SalesHistory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocItemAdapter extends RecyclerView.Adapter {
	private final Context context;
	/**
	 * Holds the caller's list itself after setItems, not a copy, so outside changes to that list
	 * show up here after the next notify.
	 */
	private List<Map<String, String>> items = new ArrayList<Map<String, String>>();// 可变的列表
	/**
	 * Receives row clicks, unit and batch choices and total refreshes. Many handlers check it for
	 * null, but the popup-menu batch and history actions call it directly.
	 */
	private OrderGoodsFragment listener;
	private LinearLayoutManager layoutManager;

	private LayoutInflater inflater;
	private boolean autoMerge;// 自动合并
	/**
	 * Only the key "允许修改单据单价" is read, to decide whether the price field is editable.
	 */
	private Map<String, Boolean> permissions = new HashMap<String, Boolean>();
	private boolean manualCost;
	private boolean stockWarning;
	private boolean showAvailable;
	/**
	 * Read both when view holders are created and at bind time, so it should be set before the
	 * list first inflates rows; existing holders keep the layout chosen at their creation.
	 */
	private int docType;
	/**
	 * Its swipe is switched off whenever the quantity field is touched, so a drag inside the field
	 * is not taken as a row swipe.
	 */
	private SwipeCallback inputGuard;
	private boolean showCost;
	private boolean showPrice;

	public void setStockWarning(boolean stockWarning) {
		this.stockWarning = stockWarning;
	}

	private boolean locked = false;
	/**
	 * Loaded once from preferences in the constructor and turned into "" when absent; it is used
	 * as the starting quantity for new non-order rows.
	 */
	private String defaultQty;

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setDocType(int docType) {
		this.docType = docType;
	}

	public LinearLayoutManager getLayoutManager() {
		return layoutManager;
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	/**
	 * Mutates the row in place. Document type 950 keeps a quantity only for rows carrying
	 * "基本单位ID". Other types take the preference default only when the row has no quantity and no
	 * positive "订单单据ID". For example, 折扣 "0" becomes "100", and a row with no 换算率 but 单位换算率 "12"
	 * gets 换算率 "12".
	 */
	private void fillDefaults(Map<String, String> data) {
		// 数量为空时，默认给1
		if (docType == 950) {
			if (!data.containsKey("基本单位ID")) {
				data.remove("数量");
			} else {
				if (StringUtils.isEmpty(data.get("数量")))
					data.put("数量", "1");
			}
		} else {
			if (StringUtils.isEmpty(data.get("数量"))
					&& AppUtil.toInt(data.get("订单单据ID")) <= 0) {
				data.put("数量", defaultQty);
			}
		}
		// 折扣默认为100%
		if (AppUtil.toBigDecimal(data.get("折扣")).doubleValue() <= 0)
			data.put("折扣", "100");
		if (data.get("换算率") == null) {
			if (data.get("单位换算率") == null)
				data.put("换算率", "1");
			else
				data.put("换算率", data.get("单位换算率"));
		}
	}

	/**
	 * Returns null rather than throwing for an out-of-range index, including -1 from a stale
	 * adapter position, which many listeners rely on.
	 */
	public Map<String, String> getItem(int index) {
		if (index >= 0 && index < countItems())
			return items.get(index);

		return null;
	}

	/**
	 * Returns the index of the first row that the new row should be merged into, or -1 to insert
	 * it as a new line. Merging is skipped for type 950 rows without a base unit, for type 101,
	 * and for every type other than 950 when autoMerge is off.
	 */
	private int findMatchingIndex(Map<String, String> data) {
		int retVal = -1;

		// 手工指定成本算法，或采购订单(950)的非加权成本算法时，需要比较批号、出厂日期和成本价
		boolean needCheckCost = ((manualCost && "手工指定".equals(data.get("成本算法")))
				|| (docType == 950 && !StringUtils.nullToEmpty(data.get("成本算法")).contains("加权")));

		if (docType == 950 && !data.containsKey("基本单位ID"))
			return retVal;
		// 未开启自动合并时不合并
		if (!autoMerge && docType != 950)
			return retVal;
		if (docType == 101)
			return retVal;

		int i = -1;
		for (Map<String, String> map : items) {
			++i;

			// 商品、单位、订单明细和订单单据都相同时才考虑合并
			if (map.get("商品ID").equals(data.get("商品ID"))
					&& map.get("单位ID").equals(data.get("单位ID"))
					&& AppUtil.toInt(data.get("订单明细ID")) == AppUtil
							.toInt(map.get("订单明细ID"))
					&& AppUtil.toInt(data.get("订单单据ID")) == AppUtil
							.toInt(map.get("订单单据ID"))) {

				// A row with a negative ListID is a soft-deleted row. The ListID >= 0 test in both
				// branches keeps new input from merging into such a row.
				if (needCheckCost && map.get("成本价") != null
						&& AppUtil.toInt(map.get("ListID")) >= 0) {
					// 批号、出厂日期、成本价都相同的才会合并
					if (StringUtils.nullToEmpty(map.get("批号")).equals(
							StringUtils.nullToEmpty(data.get("批号")))
							&& StringUtils.nullToEmpty(map.get("出厂日期")).equals(
									StringUtils.nullToEmpty(data.get("出厂日期")))
							&& AppUtil.toBigDecimal(map.get("成本价"))
									.compareTo(
											AppUtil.toBigDecimal(data
													.get("成本价"))) == 0) {
						retVal = i;
						break;
					}
				} else if (AppUtil.toInt(map.get("ListID")) >= 0) {
					retVal = i;
					break;
				}

			}
		}
		return retVal;
	}

	/**
	 * Adds the incoming quantity to the existing row instead of keeping a second line. An incoming
	 * zero counts as one, so with old "2" and new "0" the result is 3. If the sum is over the
	 * limit, the quantity becomes "0" before amounts are recalculated.
	 */
	private void mergeQuantity(Map<String, String> newItem,
			Map<String, String> oldItem) {

		synchronized (context) {
			BigDecimal newQty = AppUtil.toBigDecimal(newItem.get("数量"));

			if (newQty.doubleValue() == 0)
				newQty = BigDecimal.ONE;

			// 合并数量
			oldItem.put(
					"数量",
					AppUtil.formatAmount(
							(AppUtil.toBigDecimal((oldItem.get("数量"))))
									.add(newQty), StringUtils.QTY_SCALE));

			if (AppUtil.exceedsLimit(oldItem.get("数量"), context, true))
				oldItem.put("数量", "0");

			StringUtils.calcAmounts(oldItem, context);

			notifyDataSetChanged();
		}
	}

	public int addItem(Map<String, String> item) {
		return insertItem(item, -1);
	}

	/**
	 * Scrolls to the row, then shakes it sideways to draw attention. Two nested posts wait first
	 * for the scroll animation frame and then for a layout pass, so findViewByPosition can see the
	 * row's view.
	 */
	public void scrollAndShake(final int index) {
		layoutManager.scrollToPosition(index);

		layoutManager.postOnAnimation(new Runnable() {
			@Override
			public void run() {
				View fstChild = layoutManager
						.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
				if (fstChild != null)
					fstChild.post(new Runnable() {

						@Override
						public void run() {
							final int position = index;

							final View item = layoutManager.findViewByPosition(position);

							if (Build.VERSION.SDK_INT > 10) {
								// Swings between -3% and +3% of the row width; a 400px row moves
								// ±12px. Five reverse repeats give six 200ms passes, about 1.2
								// seconds.
								ObjectAnimator toffset = ObjectAnimator
										.ofFloat(item, "translationX",
												-item.getMeasuredWidth() * 0.03f,
												item.getMeasuredWidth() * 0.03f);

								toffset.setDuration(200);
								toffset.setRepeatCount(5);
								toffset.setRepeatMode(ValueAnimator.REVERSE);
								toffset.setInterpolator(new DecelerateInterpolator());
								toffset.addListener(new Animator.AnimatorListener() {
									@Override
									@TargetApi(11)
									public void onAnimationEnd(
											Animator animation) {
										// Resets the offset so the recycled view is not reused
										// while still displaced.
										item.setTranslationX(0);
										notifyDataSetChanged();
									}

									@Override
									public void onAnimationCancel(
											Animator animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animator animation) {
									}

									@Override
									public void onAnimationStart(
											Animator animation) {
									}
								});

								toffset.start();
							}

						}
					});
			}
		});

	}

	/**
	 * Normalises the row (赠品 flag, 成本单价 copied from 成本价, 成本金额), then merges it or inserts it at
	 * insertPos, or appends it when insertPos is negative. Returns the merged index when a merge
	 * happened, otherwise insertPos itself, so an append returns -1.
	 */
	public int insertItem(Map<String, String> data, int insertPos) {
		synchronized (context) {
			int existPos = findMatchingIndex(data);

			if (!AppUtil.isTrue(data.get("赠品"))) {
				data.put("赠品", "否");
			}
			if (data.containsKey("成本价")) {
				data.put("成本单价", data.get("成本价"));
			}
			// 成本金额 = 成本单价 × 换算率 × 数量, for example 2.5 × 12 × 3 = 90. It is computed before
			// fillDefaults, so it sees the quantity and rate exactly as passed in, not the
			// defaults.
			data.put(
					"成本金额",
					AppUtil.formatAmount(
							AppUtil.toBigDecimal(data.get("成本单价"),
							StringUtils.PRICE_SCALE)
									.multiply(
											AppUtil.toBigDecimal(data
													.get("换算率")))
									.multiply(
											AppUtil.toBigDecimal(data
													.get("数量"))),
							StringUtils.AMOUNT_SCALE));

			// 设置默认值,数量、折扣、换算率
			fillDefaults(data);

			// The match index was found before the row was normalised, so the comparison used the
			// incoming 商品ID, 单位ID and order keys.
			if (existPos < countItems() && existPos >= 0) {
				mergeQuantity(data, getItem(existPos));
			} else {
				StringUtils.calcAmounts(data, context);

				if (insertPos < 0)
					items.add(data);
				else
					items.add(insertPos, data);
			}

			notifyDataSetChanged();

			if (!(existPos < countItems() && existPos >= 0)) {
				existPos = insertPos;
			}

			return existPos;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(
			ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.business_docadd_item, parent,
				false);
		return new ItemHolder(view);
	}

	@Override
	public void onBindViewHolder(
			RecyclerView.ViewHolder vh, int position) {
		if (vh instanceof ItemHolder)
			setupHolder((ItemHolder) vh, position);
	}

	/**
	 * Finds each row's widgets once and adjusts the layout by docType. This adjustment runs only
	 * when a holder is created, not on every bind.
	 */
	private final class ItemHolder extends RecyclerView.ViewHolder {

		TextView nameView;
		TextView codeView;
		EditText qtyInput;
		TextView amountView;
		TextView labelView;
		EditText priceInput;
		TextView priceLabel;
		TextView unitView;
		TextView availableView;
		TextView costPriceView;
		TextView costAmountView;

		View blankLine;
		ImageButton moreButton;
		LinearLayout mainLayout;
		LinearLayout inputLayout;

		public ItemHolder(View view) {
			super(view);
			nameView = (TextView) view.findViewById(R.id.pro_name);
			codeView = (TextView) view.findViewById(R.id.pro_code);
			qtyInput = (EditText) view.findViewById(R.id.number_value);
			amountView = (TextView) view.findViewById(R.id.money_value);
			labelView = (TextView) view.findViewById(R.id.number);
			priceInput = (EditText) view.findViewById(R.id.price);
			priceLabel = (TextView) view.findViewById(R.id.priceName);
			unitView = (TextView) view.findViewById(R.id.unit);
			moreButton = (ImageButton) view.findViewById(R.id.more);
			mainLayout = (LinearLayout) view.findViewById(R.id.mainlayout);
			inputLayout = (LinearLayout) view.findViewById(R.id.inputlayout);
			availableView = (TextView) view.findViewById(R.id.avaiablenum);// 可用数量
			costPriceView = (TextView) view.findViewById(R.id.cosprice);// 成本价
			costAmountView = (TextView) view.findViewById(R.id.cosmoney);// 成本金额
			blankLine = view.findViewById(R.id.blankLine);
			// 显示成本价与成本金额
			if (docType == 7) {
				costPriceView.setVisibility(View.VISIBLE);
				costAmountView.setVisibility(View.VISIBLE);
			}
			// 采购订单没有价格
			if (docType == 950) {
				priceInput.setVisibility(View.GONE);
				priceLabel.setVisibility(View.GONE);
				amountView.setVisibility(View.GONE);
				moreButton.setVisibility(View.GONE);
			}
			// For type 101 the quantity field becomes a multi-line text field of up to 200
			// characters labelled as notes. Its container is removed and re-added, so it moves to
			// the end of its parent. Price and notes share the width equally.
			if (docType == 101) {
				qtyInput.setInputType(InputType.TYPE_CLASS_TEXT);
				// 将数量一行调整
				View numberLayout = view.findViewById(R.id.numberlayout);
				ViewGroup parent = (ViewGroup) numberLayout.getParent();
				parent.removeView(numberLayout);
				parent.addView(numberLayout);

				unitView.setVisibility(View.GONE);
				labelView.setText("备注:");
				InputFilter[] filters = new InputFilter[1];
				filters[0] = new InputFilter.LengthFilter(200);
				qtyInput.setFilters(filters);
				qtyInput.setSingleLine(false);
				codeView.setText("");
				priceLabel.setText("金额:");
				moreButton.setVisibility(View.GONE);
				availableView.setVisibility(View.GONE);

				((LinearLayout.LayoutParams) priceInput.getLayoutParams()).weight = 1;
				((LinearLayout.LayoutParams) qtyInput.getLayoutParams()).weight = 1;
			}
		}

	}

	/**
	 * Copies the row's values into the holder's widgets and sets their colours. It does not attach
	 * listeners, so the focus handlers can call it to redraw a single row after an edit.
	 */
	protected void fillHolder(ItemHolder holder, int position) {

		Map<String, String> item = getItem(position);

		if (item != null) {
			// Type 101 rows show the account name and code, keep notes in the "notes" key, and
			// show the price field empty when it is zero.
			if (docType == 101) {
				holder.nameView.setText(StringUtils.concat(new String[] {
						"账户名称:", item.get("名称") }));
				holder.amountView.setText(StringUtils.concat(new String[] {
						"账户编码:", item.get("商品编码") }));
				holder.qtyInput.setText(item.get("notes"));

				if (showPrice) {
					BigDecimal price = AppUtil.toBigDecimal(item.get("单价"));
					holder.priceInput
							.setText((price.doubleValue() == 0) ? "" : AppUtil
									.formatAmount(price, StringUtils.QTY_SCALE));
				} else {
					holder.priceInput.setText("***");
					holder.priceInput.setFocusable(false);
				}

			} else {
				String itemName = item.get("名称");

				// A gift or special-price row gets a four-character suffix, "(赠品)" or "(特价)". The
				// span covers exactly those four characters after the name and colours them red.
				if (!AppUtil.isTrue(item.get("赠品"))
						&& !StringUtils.nullToEmpty(item.get("特价")).contains("特价")) {
					holder.nameView.setText(itemName);
				} else {
					itemName = StringUtils.concat(new String[] {
							itemName,
							StringUtils.concat(new String[] { AppUtil.isTrue(item
									.get("赠品")) ? "(赠品)" : "(特价)" }) });

					SpannableString spanName = new SpannableString(itemName);

					spanName.setSpan(new ForegroundColorSpan(Color.RED),
							item.get("名称").length(), item.get("名称").length()
									+ 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					holder.nameView.setText(spanName);
				}

				holder.codeView.setText(StringUtils.concat(new String[] { "商品编码:",
						item.get("商品编码") }));

				if (showAvailable && docType != 950) {
					holder.availableView.setVisibility(View.VISIBLE);
					holder.availableView.setText(String.format("可用数量:%s", AppUtil
							.formatAmount(item.get("可用数量"), StringUtils.QTY_SCALE)));
				} else {
					holder.availableView.setVisibility(View.GONE);
				}

				// A zero quantity is shown as an empty field, so the user types into a blank box
				// instead of deleting a 0.
				BigDecimal qty = AppUtil.toBigDecimal(item.get("数量"));
				holder.qtyInput
						.setText((qty.doubleValue() == 0) ? "" : AppUtil
								.formatAmount(qty, StringUtils.QTY_SCALE));
				holder.unitView.setText(item.get("单位名称"));
				if (showPrice) {
					holder.amountView.setText(StringUtils.concat(new String[] {
							"折后金额:",
							AppUtil.formatAmount(
									AppUtil.toBigDecimal(item.get("折后金额")),
									StringUtils.AMOUNT_SCALE) }));
					holder.priceInput.setText(AppUtil.formatAmount(
							item.get("单价"), StringUtils.PRICE_SCALE));

					// 单价是否可编辑取决于修改单价权限，特价不可修改
					if (docType != 7) {
						holder.priceInput
								.setEnabled(AppUtil.isTrue(permissions
										.get("允许修改单据单价"))
										&& !StringUtils.nullToEmpty(item.get("特价")).contains(
												"特价"));
					}
					if (showCost) {
						// The displayed cost price is 成本单价 × 换算率, the per-unit cost scaled to the
						// chosen unit; 成本单价 4 with rate 12 shows 48.
						holder.costPriceView
								.setText(StringUtils.concat(new String[] {
										"成本价:",
										AppUtil.formatAmount(
												AppUtil.toBigDecimal(
														item.get("成本单价"))
														.multiply(
																AppUtil.toBigDecimal(item
																		.get("换算率"))),
												StringUtils.PRICE_SCALE) }));

						holder.costAmountView
								.setText(StringUtils.concat(new String[] {
										"成本金额:",
										AppUtil.formatAmount(
												item.get("成本金额"),
												StringUtils.AMOUNT_SCALE) }));
					} else {
						holder.costPriceView.setText("成本价:***");
						holder.costAmountView.setText("成本金额:***");
					}
				} else {
					holder.amountView.setText("折后金额:***");
					holder.priceInput.setText("***");
					holder.priceInput.setFocusable(false);
					holder.costPriceView.setText("成本价:***");
					holder.costAmountView.setText("成本金额:***");
				}

				// A row is drawn in red when its available quantity is below its quantity, for
				// example available 3 and quantity 5. Otherwise every coloured view is reset to
				// black, which matters because recycled holders may still carry red from another
				// row.
				if (stockWarning
						&& (AppUtil.toBigDecimal(item.get("可用数量"))
								.compareTo(AppUtil.toBigDecimal(item.get("数量"))) < 0)) {
					holder.nameView.setTextColor(Color.RED);
					holder.qtyInput.setTextColor(Color.RED);
					holder.amountView.setTextColor(Color.RED);
					holder.priceInput.setTextColor(Color.RED);
					holder.labelView.setTextColor(Color.RED);
					holder.costPriceView.setTextColor(Color.RED);
					holder.costAmountView.setTextColor(Color.RED);
					holder.availableView.setTextColor(Color.RED);
					holder.codeView.setTextColor(Color.RED);
					holder.priceLabel.setTextColor(Color.RED);
				} else {
					holder.qtyInput.setTextColor(Color.BLACK);
					holder.nameView.setTextColor(Color.BLACK);
					holder.amountView.setTextColor(Color.BLACK);
					holder.priceInput.setTextColor(Color.BLACK);
					holder.labelView.setTextColor(Color.BLACK);
					holder.costPriceView.setTextColor(Color.BLACK);
					holder.costAmountView.setTextColor(Color.BLACK);
					holder.availableView.setTextColor(Color.BLACK);
					holder.codeView.setTextColor(Color.BLACK);
					holder.priceLabel.setTextColor(Color.BLACK);
				}
			}
		}
	}

	/**
	 * Swaps only the two rows and reports false when the positions are equal. Callers must pass
	 * in-range positions, because Collections.swap throws on out-of-range indexes.
	 */
	public boolean swapItems(int fromPosition, int toPosition) {

		synchronized (context) {
			boolean movePositionSuccess = false;
			if (fromPosition != toPosition) {
				Collections.swap(items, fromPosition, toPosition);
				movePositionSuccess = true;
				notifyItemMoved(fromPosition, toPosition);
			}
			return movePositionSuccess;
		}
	}

	/**
	 * Reads the per-user preferences, keyed by the ledger name plus the user name, for the
	 * available-quantity flag and the default quantity, and then the auto-merge flag.
	 */
	public DocItemAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SharedPreferences locData = context.getSharedPreferences(
				BaseApplication.getZtName() + BaseApplication.getUserName(),
				Activity.MODE_PRIVATE);
		showAvailable = locData.getBoolean("isshowvail", false);
		defaultQty = (locData.getString("defaultnum",
				null));
		defaultQty = StringUtils.nullToEmpty(defaultQty);

		loadAutoMergePref();
	}

	/**
	 * Auto-merge defaults to true when the preference has never been stored.
	 */
	public void loadAutoMergePref() {
		autoMerge = context
				.getSharedPreferences(
						StringUtils.concat(new String[] {
								BaseApplication.getZtName(),
								BaseApplication.getUserName() }), 0)
				.getBoolean("automerge", true);
	}

	public void setListener(OrderGoodsFragment listener) {
		this.listener = listener;
	}

	public int countItems() {
		return items == null ? 0 : items.size();
	}

	@Override
	public int getItemCount() {
		return countItems();
	}

	public List<Map<String, String>> getItems() {
		return items;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	/**
	 * The thread-id test treats any thread whose id is above 1 as a background thread and posts
	 * the refresh to the UI thread. This requires the Context to be an Activity.
	 */
	public void setItems(final List<Map<String, String>> itemsList) {
		synchronized (context) {
			this.items = itemsList;

			// 非主线程时切换到UI线程刷新
			if (Thread.currentThread().getId() > 1) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			} else {
				notifyDataSetChanged();
			}
		}

	}

	public void setPermissions(Map<String, Boolean> value) {
		permissions = value;
	}

	public void setManualCost(boolean value) {
		manualCost = value;
	}

	public void setShowPriceAndCost(boolean showPrice, boolean showCost) {
		this.showPrice = showPrice;
		this.showCost = showCost;
	}

	public boolean isManualCost() {
		return manualCost;
	}

	/**
	 * For each visible row, moves focus between the quantity and price fields, or clears focus
	 * when the other field is not available. Losing focus fires the field's focus listener, which
	 * writes the typed value back into the row.
	 */
	public void focusOtherField() {
		InputMethodManager inputMgr;

		for (int i = 0; i <= (layoutManager.findLastVisibleItemPosition() - layoutManager
				.findFirstVisibleItemPosition()); ++i) {
			View item = layoutManager.findViewByPosition(layoutManager
					.findFirstVisibleItemPosition() + i);

			if (item != null) {
				View view = item.findFocus();

				if (view instanceof EditText) {
					View nextFocus = null;

					if (view.getId() == R.id.number_value) {
						nextFocus = item.findViewById(R.id.price);
					} else {
						if (view.getId() == R.id.price) {
							nextFocus = item.findViewById(R.id.number_value);
						}
					}

					inputMgr = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					if (nextFocus != null && inputMgr.isActive(nextFocus)) {
						nextFocus.setFocusable(true);
						nextFocus.setFocusableInTouchMode(true);
						nextFocus.requestFocus();
						inputMgr.showSoftInput(nextFocus, 0);
					} else {
						view.clearFocus();
					}
				}
			}

		}
	}

	/**
	 * Moves focus first, so any in-progress edit is committed by its focus listener before all
	 * rows are rebound.
	 */
	public void refreshAll() {
		focusOtherField();
		super.notifyDataSetChanged();
	}

	/**
	 * Uses a substring match on 条码, so a shorter barcode matches the first row whose barcode
	 * contains it. It returns -1 when no row matches.
	 */
	public int indexOfBarcode(String barcode) {
		int retVal = -1;

		for (int i = 0; i < items.size(); i++) {
			if (StringUtils.nullToEmpty(getItem(i).get("条码")).contains(
					barcode)) {
				retVal = i;
				break;
			}
		}
		return retVal;
	}

	public void setAutoMerge(boolean value) {
		autoMerge = value;
	}

	public boolean isAutoMerge() {
		return autoMerge;
	}

	/**
	 * A row already saved (positive ListID) is only marked deleted by negating its ListID, so it
	 * stays in the list and setupHolder hides it. An unsaved row is removed outright.
	 */
	public boolean removeItem2(final int position) {
		boolean retVal = false;
		Map<String, String> item = getItem(position);

		if (item == null)
			return false;

		synchronized (context) {
			// 已保存的记录只标记为删除(ListID取负)，未保存的直接移除
			if (AppUtil.toInt(item.get("ListID")) > 0) {
				item.put(
						"ListID",
						Integer.toString(-Math.abs(AppUtil.toInt(item
								.get("ListID")))));
			} else {
				items.remove(position);
			}

			notifyItemRemoved(position);

			if (listener != null)
				listener.updateTotals();

			refreshAll();
			retVal = true;
		}

		return retVal;
	}

	/**
	 * 聚焦指定行的数量输入框并弹出软键盘
	 */
	public void focusQty(final int position) {
		focusQty(position, 3);
	}

	/**
	 * Does nothing unless the row is currently visible. After requesting focus it checks on a
	 * later frame whether the keyboard took the input, and otherwise calls itself again with one
	 * fewer retry until retries reaches zero.
	 */
	private void focusQty(final int position, final int retries) {
		if (position < layoutManager.findFirstVisibleItemPosition()
				|| position > layoutManager.findLastVisibleItemPosition())
			return;

		View view = layoutManager.findViewByPosition(position);

		if (view == null)
			return;

		final EditText qty = (EditText) view.findViewById(R.id.number_value);

		if (qty != null)
			qty.post(new Runnable() {
				@Override
				public void run() {
					// Selecting all first means the first keystroke replaces the old quantity
					// instead of appending to it.
					qty.selectAll();// 会选中
					qty.setFocusable(true);
					qty.setFocusableInTouchMode(true);
					qty.requestFocus();
					final InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(qty, 0);

					qty.post(new Runnable() {
						@Override
						public void run() {
							// 软键盘未弹出时重试, at most three times: a hardware keyboard never shows it
							if (retries == 0)
								return;
							if (imm.isAcceptingText()) {
								if (!imm.showSoftInput(qty, 0)) {
									focusQty(position, retries - 1);
								}
							} else {
								focusQty(position, retries - 1);
							}
						}

					});
				}

			});
	}

	/**
	 * Runs on every bind, so listeners are re-created each time and read the holder's current
	 * adapter position when they fire, not the position they were bound with. This keeps them
	 * correct after inserts, removals and swaps.
	 */
	private void setupHolder(final ItemHolder holder, int position) {
		final Map<String, String> data = getItem(position);
		if (data != null) {

			// 为了对超限的进行0替换
			boolean valid = AppUtil.exceedsLimit(data.get("折后金额"), context, true);
			if (valid) {
				data.put("数量", "0");
				data.put("金额", "0");
				data.put("折后金额", "0");
				data.put("成本金额", "0");
			}
			// 已删除的行不显示
			if (AppUtil.toInt(data.get("ListID")) < 0) {
				holder.mainLayout.setVisibility(View.GONE);
				holder.blankLine.setVisibility(View.GONE);
			} else {
				holder.mainLayout.setVisibility(View.VISIBLE);
				holder.blankLine.setVisibility(View.VISIBLE);

				holder.mainLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (listener != null) {
							listener.openGoodsEdit(holder
									.getAdapterPosition());
						}
					}
				});
			}

			// On losing focus it commits the typed text. Type 101 stores it as notes; other types
			// store it as a quantity, reset to "0" when either the quantity or quantity × 折后单价 is
			// over the limit, and then recalculate the row.
			holder.qtyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, final boolean hasFocus) {
					final int position = holder.getAdapterPosition();
					// 失去焦点校验
					if (!hasFocus) {
						final Map<String, String> item = getItem(position);
						if (item != null)
							synchronized (context) {
								String number = ((EditText) v).getText()
										.toString();
								if (docType == 101) {
									item.put("notes", number);
								} else {
									BigDecimal oldqty = AppUtil.toBigDecimal(item
											.get("数量"));
									item.put("数量", AppUtil.formatAmount(number,
											StringUtils.QTY_SCALE));
									BigDecimal money = AppUtil
											.toBigDecimal(item.get("数量"))
											.multiply(
													AppUtil.toBigDecimal(item
															.get("折后单价")));
									String newMoney = AppUtil.formatAmount(money);

									// 超限则改为0
									boolean isvalidnum = AppUtil.exceedsLimit(
											item.get("数量"), context, true);
									if (isvalidnum
											|| AppUtil.exceedsLimit(newMoney, context, true))
										item.put("数量", "0");

									StringUtils.calcAmounts(item, context);

									fillHolder(holder, position);

									// Totals are refreshed only when the quantity actually
									// changed, so tabbing through a field without editing costs
									// nothing.
									if (listener != null
											&& oldqty
													.compareTo(AppUtil
															.toBigDecimal(item
																	.get("数量"))) != 0) {
										listener.updateTotals();
										// For type 7 rows costed "先进先出" or "后进先出", the cost
										// depends on the quantity, so the cost price is reloaded
										// asynchronously after each quantity change.
										if (docType == 7
												&& ("先进先出".equals((item
														.get("成本算法")))
														|| "后进先出"
																.equals((item
																		.get("成本算法")))))
											listener.loadCostPrice(
													item,
													new DataCallback() {
														@Override
														public void onRequestError(
																String jsonstr,
																Exception error) {
														}

														@Override
														public void onDataLoaded(
																List<Map<String, String>> args,
																String[] keys,
																boolean empty) {

															// Empty results are ignored. The row is looked up
															// again by the holder's current position because the
															// list may have changed while the cost price was
															// loading.
															if (!empty) {

																int nowPos = holder
																		.getAdapterPosition();

																Map<String, String> orderitem = getItem(nowPos);

																if (orderitem != null) {
																	Map<String, String> pricedata = args
																			.get(0);

																	Iterator<String> i = pricedata
																			.keySet()
																			.iterator();
																	// 成本价 is removed before copying, so a stale value
																	// does not survive when the loaded row omits that
																	// key. Every key from the first result row then
																	// overwrites the row's fields.
																	orderitem.remove("成本价");
																	while (i.hasNext()) {
																		String key = i
																				.next();
																		orderitem.put(
																				key,
																				pricedata
																						.get(key));
																	}

																	// 折后单价 is rebuilt from the freshly loaded 折扣单价
																	// before amounts are recalculated.
																	orderitem
																			.put("折后单价",
																					AppUtil.formatAmount(
																							orderitem.get("折扣单价"),
									StringUtils.PRICE_SCALE));

																	StringUtils.calcAmounts(
																			orderitem,
																			context);

																	fillHolder(
																			holder,
																			nowPos);

																	if (listener != null
																			&& listener
																					.getPricing() != null)
																		listener.updateTotals();

																}
															}

														}
													});
									}

								}
							}

					} else {
						// When the focused row is at or past the last visible position and is not
						// the final row, scroll one row further so the next row is on screen.
						if (position + 1 < countItems()
								&& position >= layoutManager
										.findLastVisibleItemPosition()) {
							if (position + 1 < countItems()) {
								layoutManager.scrollToPosition(position + 1);
							} else {
								layoutManager.scrollToPosition(layoutManager
										.getItemCount() - 1);
							}
						}
					}

				}

			});

			// Commits a new price when focus leaves the field, but only with a listener set and
			// only when the price changed or was over the limit (in which case it becomes zero).
			// Type 101 uses amount scale and other types use price scale.
			holder.priceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					final int position = holder.getAdapterPosition();
					// 失去焦点校验
					if (!hasFocus) {
						final Map<String, String> item = getItem(position);
						if (item != null)
							synchronized (context) {
								BigDecimal oldPrice = AppUtil.toBigDecimal(item
										.get("单价"));
								BigDecimal newPrice = AppUtil.toBigDecimal(holder.priceInput
										.getText().toString());

								boolean valid = AppUtil.exceedsLimit(newPrice,
										context, true);
								if (valid)
									newPrice = BigDecimal.ZERO;

								if (listener != null
										&& (AppUtil.toBigDecimal(newPrice)
												.compareTo(oldPrice) != 0 || valid)) {
									item.put(
											"单价",
											AppUtil.formatAmount(
													newPrice,
													(docType == 101) ? StringUtils.AMOUNT_SCALE
															: StringUtils.PRICE_SCALE));

									// 折后单价=单价*折扣/100
									item.put(
											"折后单价",
											AppUtil.formatAmount(AppUtil
													.toBigDecimal(newPrice)
													.multiply(
															AppUtil.toBigDecimal(item
																	.get("折扣")))
													.divide(StringUtils.HUNDRED,
															StringUtils.PRICE_SCALE,
															BigDecimal.ROUND_HALF_UP),
															(docType == 101) ? StringUtils.AMOUNT_SCALE
																	: StringUtils.PRICE_SCALE));

									StringUtils.calcAmounts(item, context);

									fillHolder(holder, position);

									listener.updateTotals();
								}

							}

					} else {
						if (position + 1 < countItems()
								&& position >= layoutManager
										.findLastVisibleItemPosition()) {
							if (position + 1 < countItems()) {
								layoutManager.scrollToPosition(position + 1);
							} else {
								layoutManager.scrollToPosition(layoutManager
										.getItemCount() - 1);
							}
						}
					}

				}

			});

			// Tapping around the quantity field selects its text and restarts the input
			// connection, so the keyboard picks up the new selection.
			holder.inputLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					holder.qtyInput.selectAll();// 会选中
					InputMethodManager inputMethodManager = (InputMethodManager) context
							.getSystemService(Activity.INPUT_METHOD_SERVICE);

					inputMethodManager.restartInput(holder.qtyInput);

				}
			});

			// Returns false so the EditText still handles the touch itself; the listener only adds
			// selection and swipe suppression.
			holder.qtyInput.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						if (inputGuard != null)
							inputGuard.setSwipeEnabled(false);
						if (holder.qtyInput.length() > 0) {
							holder.qtyInput.selectAll();// 会选中

							InputMethodManager inputMethodManager = (InputMethodManager) context
									.getSystemService(Activity.INPUT_METHOD_SERVICE);

							inputMethodManager.restartInput(holder.qtyInput);
						}

					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (inputGuard != null)
							inputGuard.setSwipeEnabled(false);
					}

					return false;
				}
			});

			// Commits any focused edit before opening the menu. The batch action is kept only for
			// type 4 rows costed "手工指定", and sales history only for types 6 and 1. The menu is
			// shown only if something is left in it.
			holder.moreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					focusOtherField();

					final Map<String, String> item = getItem(holder
							.getAdapterPosition());
					if (item != null) {
						PopupMenu popupMenu = new PopupMenu(context, arg0);

						popupMenu.inflate(R.menu.menu_main);

						if (docType != 4
								|| !"手工指定".equals(item.get("成本算法")))
							popupMenu.getMenu()
									.removeItem(R.id.action_batch);

						if (docType != 6
								&& docType != 1)
							popupMenu.getMenu()
									.removeItem(
											R.id.action_sale_history);

						if (popupMenu.getMenu().hasVisibleItems())
							popupMenu.show();

						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								int nowPos = holder
										.getAdapterPosition();

								// Rebinds the row first, so it is redrawn with current values even
								// if the chosen action opens another screen.
								notifyItemChanged(nowPos);

								if (menuItem.getItemId() == R.id.action_unit) {
									if (listener != null
											&& nowPos < countItems())
										listener.chooseUnit(nowPos);
								} else if (menuItem.getItemId() == R.id.action_batch) {
									Intent intent = new Intent(context,
											GoodsBatchfilter.class);
									// The chosen batch comes back through the listener's result
									// handling, with nowPos passed as the request key to identify
									// the row.
									intent.putExtra("goodsid",
											AppUtil.toInt(item.get("商品ID")));
									intent.putExtra("stockid",
											listener.getStockId(item));
									listener.launchForResult(
											intent, nowPos);
								} else if (menuItem.getItemId() == R.id.action_sale_history) {
									Intent intent = new Intent(context,
											SalesHistory.class);
									intent.putExtra("商品ID",
											AppUtil.toInt(item.get("商品ID")));
									intent.putExtra(
											"title",
											StringUtils.nullToEmpty(item.get("名称"))
													+ "历史售价");

									intent.putExtra("storeId",
											listener.getStockId(item));
									intent.putExtra(
											"partnerid",
											listener.getExtras().getInt("partnerid", 0));
									listener.launch(intent);
								}
								return false;
							}
						});

					}
				}
			});

			// 刷新视图组件
			fillHolder(holder, position);
		}

	}
}
