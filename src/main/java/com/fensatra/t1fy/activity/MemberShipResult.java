/*
 * Lists membership cards in two modes, chosen by the "choice" extra. In browse mode, reached from
 * MemberShipSearch, it pages through results and a tap opens MemberShipDetail. In choice mode it
 * loads one list and lets the user mark a single card with a radio button; the toolbar action
 * (showHelp) then checks the card's state and returns it to the caller as the "membercard" result.
 * Both modes wait for the "ordergoods" permissions before the first query, and a card flagged as
 * needing a password goes through verifyPassword before it is opened or returned.
 */
package com.fensatra.t1fy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.SortableListAdapter;
import app.order2.MemberCardDetailFragment;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.ParcelableMap;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataRequest;
import pricing.ErrorListener;
import pricing.PrintCallback;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberShipResult extends SearchListActivity {

	private SortableListAdapter<Map<String, String>> adapter8;
	private String unit;
	private String cardNo;
	private String cardHost;
	private String telphone;
	/**
	 * Next page to request in browse mode. It starts at 1 and is bumped in onDataLoaded after each
	 * non-empty page, so setupListeners asks for the following page on the next load.
	 */
	private int pageNo = 1;
	/**
	 * Choice-mode flag from the "choice" extra. It shows the toolbar action, turns off
	 * pull-to-load, and selects provider 1 instead of 3 and query 300 instead of 304.
	 */
	private boolean isChoice;
	/**
	 * Card marked by the radio button. bindView compares it by reference, so a row stays checked
	 * only while it holds this same map object from the adapter.
	 */
	private Map<String, String> selectedItem;
	private String orderDate;
	/**
	 * Set to true before each verification. The first request is sent before any prompt, so its
	 * failure only opens the password dialog without a toast; later failures show the server
	 * message.
	 */
	private boolean firstError=true;
	private boolean isShowAll;
	/**
	 * Password typed into the dialog. It is sent with each verification request and copied into
	 * the card map under "password" once the server accepts it.
	 */
	private String pwd="";
	/**
	 * Value of the "过生日会员查询" permission. Both openDetail and handleCardSelection check it and show
	 * author_forbidden when it is false.
	 */
	private boolean isAllowBirthday=false;
	private DataRequest loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pullRefreshEnabled = false;
		filterVisible = false;
		title = "会员卡列表";
		if (getIntent() != null) {
			unit = getIntent().getStringExtra("unit");
			cardNo = getIntent().getStringExtra("cardno");
			cardHost = getIntent().getStringExtra("cardhost");
			telphone = getIntent().getStringExtra("telphone");
			isChoice = getIntent().getBooleanExtra("choice", false);
			orderDate = getIntent().getStringExtra("orderdate");
			actionVisible = isChoice;
			pullLoadEnabled = !isChoice;
			if (isChoice) {
				actionIcon = R.drawable.editok;
			}
		}
		if (isChoice) {
			loader = PriceProviderFactory.createPriceProvider(this, 1);
		} else {
			loader = PriceProviderFactory.createPriceProvider(this, 3);
		}
		PermissionManager pm=new PermissionManager(this, "ordergoods");
		pm.setPermissionListener(new PermissionManager.PermissionListener() {
			
			@Override
			public void onLoaded(Map<String, Boolean> map) {
				// The first query is issued only here, after the permissions arrive, so
				// isAllowBirthday is known before any row can be opened.
				isAllowBirthday=map.get("过生日会员查询");
				setupListeners();
			}
		});
	}

	@Override
	protected void onItemClick(int position) {
		super.onItemClick(position);
		// In choice mode a row tap does nothing here; the listeners set in bindView handle
		// selection.
		if (!isChoice) {
		final	Map<String, String> membercard = adapter8.getItem(position);
			if (AppUtil.isTrue(membercard.get("是否使用密码"))) {
				firstError=true;
				// verifyPassword calls back only once the password is accepted, or when this map
				// was already verified, so the detail screen opens only after verification.
				verifyPassword(membercard, new PrintCallback() {
					@Override
					public void onPrintResult(String sign, Exception e) {
						openDetail(membercard);
					}
				});
			}else {
				openDetail(membercard);
			}
			
		}
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Reissues the query with the current pageNo and the same search values.
		setupListeners();
	}

	@Override
	protected void loadData() {
		// The adapter is rebuilt on each loadData call and attached to contentList at the end.
		// Column titles arrive later through onStringsLoaded.
		adapter8 = new SortableListAdapter<Map<String, String>>(this) {

			@Override
			public int getLayoutResId() {
				return R.layout.product_detail;
			}

			@Override
			public void bindView(final ViewHolder holder, final int position) {
				TextView product_number = (TextView) holder.findView(R.id.product_name);
				TextView num = (TextView) holder.findView(R.id.unit);
				TextView unit = (TextView) holder.findView(R.id.ordertype);
				TextView product_goodstype = (TextView) holder.findView(R.id.spec);
				TextView goods_number = (TextView) holder.findView(R.id.type);
				TextView total_money = (TextView) holder.findView(R.id.number);
				TextView product_price = (TextView) holder.findView(R.id.price);
				TextView type = (TextView) holder.findView(R.id.total_money);
				final RadioButton check_select = (RadioButton) holder.findView(R.id.checkBox);
				LinearLayout background = (LinearLayout) holder.findView(R.id.background);

				if (isChoice) {
					product_number.setText(StringUtils.concat("卡号:",getItem(position).get("卡号")));
					goods_number.setText(StringUtils.concat("名称:", getItem(position).get("会员卡名称")));
					unit.setVisibility(View.VISIBLE);
					unit.setText(StringUtils.concat("持卡人:", getItem(position).get("持卡人")));
					check_select.setVisibility(View.VISIBLE);
					num.setText(StringUtils.concat("卡类型:", getItem(position).get("卡类型")));
					product_goodstype.setText("查看详情");
					product_goodstype.setGravity(Gravity.END);
					product_goodstype.setTextColor(Color.BLUE);
					total_money.setText(StringUtils.concat("有效折扣:", getItem(position).get("通用折扣率")));
					product_price.setVisibility(View.GONE);
					String text = StringUtils.concat("状态:", getItem(position).get("s_SybName"));
					SpannableString ss = new SpannableString(text);
					// Any status other than "使用" is coloured red from just after the colon to the
					// end. For "状态:" plus a two-character status, indexOf(":") is 2, so the span
					// covers indexes 3 to 5 and only the status turns red.
					if (!"使用".equals(getItem(position).get("s_SybName"))) {
						ss.setSpan(new ForegroundColorSpan(Color.RED), text.indexOf(":") + 1, text.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					type.setText(ss);
					type.setGravity(Gravity.END);
					check_select.setChecked(selectedItem == getItem(position));
					check_select.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (((RadioButton) v).isChecked()) {
								selectedItem = getItem(position);
							} else {
								selectedItem = null;
							}
							notifyDataSetChanged();
						}
					});
					product_goodstype.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
						handleCardSelection(getItem(position));
						}
					});
					background.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Tapping the row background flips the radio and then does what the
							// radio's own handler does. notifyDataSetChanged redraws every row, so
							// a previously checked row is cleared and only one stays selected.
							check_select.setChecked(!check_select.isChecked());
							if (check_select.isChecked()) {
								selectedItem = getItem(position);
							} else {
								selectedItem = null;

							}
							notifyDataSetChanged();
						}
					});
				} else {
					// Browse mode reads values by column title at indexes 4, 5, 6, 10 and 11. It
					// therefore needs at least twelve titles from onStringsLoaded before rows
					// bind.
					product_number.setText(StringUtils.concat("卡号:",getItem(position).get(getColumnTitles()[10])));
					num.setText(StringUtils.concat(getColumnTitles()[4], ":", getItem(position).get(getColumnTitles()[4])));
					String text = StringUtils.concat("状态:", getItem(position).get("状态"));
					SpannableString ss = new SpannableString(text);
					if (!"使用".equals(getItem(position).get("状态"))) {
						ss.setSpan(new ForegroundColorSpan(Color.RED), text.indexOf(":") + 1, text.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					product_price.setText(ss);
					unit.setVisibility(View.VISIBLE);
					unit.setText(StringUtils.concat("名称:", getItem(position).get(getColumnTitles()[11])));
					goods_number.setText(StringUtils.concat(getColumnTitles()[5], ":", getItem(position).get(getColumnTitles()[5])));
					product_goodstype.setText(StringUtils.concat(getColumnTitles()[6], ":", getItem(position).get(getColumnTitles()[6])));
					total_money.setVisibility(View.GONE);
					type.setVisibility(View.GONE);
				}
			}
		};
		PermissionManager pm=new PermissionManager(this, "ordergoods");
		pm.setPermissionListener(new PermissionManager.PermissionListener() {
			
			@Override
			public void onLoaded(Map<String, Boolean> map) {
				// The amount permission is passed to the adapter and also kept for the
				// "isshowprice" flag that showCardInfo sends.
				isShowAll = map.get("查看金额权限");
				adapter8.setShowAll(isShowAll);
				adapter8.notifyDataSetChanged();
			}
		});
		
		contentList.setAdapter(adapter8);
	}

	private void showCardInfo(Map<String, String> membercard) {
		// Copies every card entry into a Bundle as string arguments for MemberCardDetailFragment,
		// adds "isshowprice", and shows the fragment as a dialog tagged "vipcardinfo".
		Bundle savedInstanceState = new Bundle();
		Iterator<Entry<String, String>> entryInterator = membercard.entrySet().iterator();
		while (entryInterator.hasNext()) {
			Entry<String, String> entry = entryInterator.next();
			savedInstanceState.putString(entry.getKey(), entry.getValue());
		}
		savedInstanceState.putBoolean("isshowprice", isShowAll);
		MemberCardDetailFragment.newInstance(savedInstanceState).show(getSupportFragmentManager(), "vipcardinfo");
	}

	/**
	 * Serves as the confirm action in choice mode. With nothing selected it just finishes;
	 * otherwise it works out the card state and either returns the card or explains why it cannot.
	 */
	@Override
	protected void showHelp() {
		super.showHelp();
		if (selectedItem == null) {
			finish();
		} else {
			final Map<String, String> membercard = selectedItem;
			// The int value of s_Syb drives the switch below. A validity date earlier than
			// orderDate overrides it to 4; if either date fails to parse, the original state is
			// kept.
			int state = AppUtil.toInt(membercard.get("s_Syb"));
			try {
				// a card whose validity date lies before the order date counts as expired
				boolean isvalid = StringUtils.DATE_FORMAT.parse(membercard.get("有效日期")).compareTo(StringUtils.DATE_FORMAT.parse(orderDate))<0;
				if (isvalid) {
					state = 4;
				}
			} catch (ParseException e) {
			}
			firstError=true;
			// When the "ordertypeid" extra is 4 (the default is 1), cards in state -2 or -3 are
			// still accepted. Every other case goes to the switch.
			if (getIntent().getIntExtra("ordertypeid", 1) == 4 && (state == -2 || state == -3)) {
				if(AppUtil.isTrue(membercard.get("是否使用密码"))){
					pwd="";
					verifyPassword(selectedItem, new PrintCallback() {

						@Override
						public void onPrintResult(String sign, Exception e) {
							returnSelectedCard(selectedItem);
						}
					});		
				}else {
					returnSelectedCard(selectedItem);
				}
			}else {
				switch (state) {
				case -1:
					DialogUtils.showToast(this, "此卡已经作废");
					break;
				case -2:
					DialogUtils.showToast(this, "此会员卡超出次数消费限制");
					break;
				case -3:
					DialogUtils.showToast(this, "此会员卡超出金额消费限制");
					break;
				case 0:
					DialogUtils.showToast(this, "此为初始化卡片，未能使用");
					break;
				// State 1 is the only case that returns the card; with a password it first clears
				// pwd and verifies. The other listed states show a toast and keep the screen open,
				// and unlisted values do nothing.
				case 1:
					if(AppUtil.isTrue(membercard.get("是否使用密码"))){
						pwd="";
						verifyPassword(selectedItem, new PrintCallback() {
							
							@Override
							public void onPrintResult(String sign, Exception e) {
								returnSelectedCard(selectedItem);
							}
						});		
						break;
					}else {
						returnSelectedCard(selectedItem);
						break;
					}
				case 2:
					DialogUtils.showToast(this, "此卡已经停用");
					break;
				case 3:
					DialogUtils.showToast(this, "此卡已经挂失");
					break;
				case 4:
					DialogUtils.showToast(this, "此会员卡过期，刷卡无效");
					break;
				case 5:
					DialogUtils.showToast(this, "此会员卡已失效");
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> maplist, String[] columns, boolean empty) {
		super.onDataLoaded(maplist, columns, empty);
		// An empty page neither advances pageNo nor touches the adapter. Rows are appended, so the
		// pages accumulate in the list.
		if (!empty) {
			pageNo++;
			adapter8.addAll(maplist);
		}
	}

	/**
	 * Wraps the card map in a ParcelableMap, sets it as a RESULT_OK result under "membercard" and
	 * closes the screen.
	 */
	private void returnSelectedCard(Map<String, String> membercard) {
		Intent intent = new Intent();
		ParcelableMap hashMap = new ParcelableMap();
		hashMap.setMap(membercard);
		intent.putExtra("membercard", hashMap);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Reached from a row's "查看详情" link in choice mode. It checks the same permission as
	 * openDetail, then verifies any password before showing the card dialog.
	 */
	public void handleCardSelection(final Map<String, String> membercard) {
		if(!isAllowBirthday){
			DialogUtils.showToastRes(this, R.string.author_forbidden);
			return;
		}
		if (AppUtil.isTrue(membercard.get("是否使用密码"))) {
			firstError=true;
			pwd="";
			verifyPassword(membercard, new PrintCallback() {
				@Override
				public void onPrintResult(String sign, Exception e) {
					showCardInfo(membercard);
				}
			});
		}else {
			showCardInfo(membercard);	
		}
		
	}
	private void setupListeners() {
		// Parameters are positional for loader.queryList, with the query code first and the login
		// user id last. Browse mode adds pageNo and 20 after the code and also sends the unit;
		// choice mode sends orderDate.
		List<Object> param = new ArrayList<Object>();
		if (isChoice) {
			param.add(300);
			param.add(cardNo);
			param.add(cardHost);
			param.add(telphone);
			param.add(orderDate);
			param.add(BaseApplication.getLoginUserId());
		} else {
			param.add(304);
			param.add(pageNo);
			param.add(20);
			param.add(unit);
			param.add(cardNo);
			param.add(cardHost);
			param.add(telphone);
			param.add(BaseApplication.getLoginUserId());
		}
		loader.queryList(this, param);
	}

	private void openDetail(Map<String, String> membercard) {
		if(isAllowBirthday){
			ParcelableMap parcelableMap = new ParcelableMap();
			parcelableMap.setMap(membercard);
			Intent intent = new Intent(this, MemberShipDetail.class);
			intent.putExtra("iteminfo", parcelableMap);
			startActivity(intent);
		}else {
			DialogUtils.showToastRes(this, R.string.author_forbidden);
		}
	}
	/**
	 * Cancelling drops the flow without calling pcb. Otherwise the input is stored in pwd and
	 * verifyPassword runs again, so the two methods loop until the password is accepted or the
	 * dialog is cancelled.
	 */
	private void askPasswordThen(final Map<String, String> membercard, final PrintCallback pcb) {
		DialogUtils.showInputDialog(this, "请输入此会员卡密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false, new DialogUtils.InputCallback() {
			
			@Override
			public void onInput(String input, boolean canceled) {
				if (!canceled) {
					pwd=input;
					verifyPassword(membercard,pcb);
				}
			}
		});
	}
	private void verifyPassword(final Map<String, String> membercard,final PrintCallback pcb) {
		// A "password" entry means this map was verified earlier in this screen, so the callback
		// fires at once without a request.
		if (membercard.get("password")!=null) {
			pcb.onPrintResult(null, null);
			return;
		}
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onDataLoaded(List<Map<String, String>> maplist, String[] columns, boolean empty) {
			}
			@Override
			public void onJsonLoaded(JSONObject json) {
				try {
					if (json.getInt("success") == 1) {
						// After success the typed password is cached and "是否使用密码" is set to "0" on
						// this map. Later taps on the same card skip verification.
						membercard.put("password", pwd);
						membercard.put("是否使用密码", "0");
						pcb.onPrintResult(null,null);
					} 
				} catch (JSONException e) {
					e.printStackTrace();
					dismissLoading();
					DialogUtils.showToast(MemberShipResult.this, "JSON数据解析失败！");
				}
			}
			@Override
			public void onRequestError(String msg, Exception e) {
				if (firstError) {
					firstError = false;
				} else {
					DialogUtils.showToast(MemberShipResult.this, msg);
				}
				
				// The dialog is shown again only while the activity is still alive.
				if (!isFinishing()) {
					askPasswordThen(membercard, pcb);
				}
			}
		};
		// Sends the card's stored "密码" value, the typed pwd and the card's "卡ID" under the
		// "password" request.
		loader.query(errorListener, "password", membercard.get("密码"), pwd, membercard.get("卡ID"));
	}
	@Override
	public void onStringsLoaded(String[] columns) {
		super.onStringsLoaded(columns);
		// These titles feed the getColumnTitles lookups in browse-mode bindView.
		adapter8.setColumnTitles(columns);
	}

}
