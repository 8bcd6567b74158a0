/*
 * Shows the header of one document. The fragment reads the category, draft flags and a title
 * prefix from its arguments, then waits for a permission lookup before drawing anything. It then
 * either redraws a row kept from saved state or queries the row through the price provider.
 * fillOrderDetails writes each field as label plus value. keywords holds column names that serve
 * both as on-screen labels and as keys into the single row map, read at fixed positions. A
 * per-category switch then relabels, hides or inserts rows. Taps on the customer card or clerk
 * area open a popup whose items dial or text that party's numbers, chosen through isCustomerMode.
 */
package app.order2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;

import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDetailFragment2 extends BigDecimalFragment implements View.OnClickListener {
	/**
	 * False until PermissionManager reports back; while it is false, fillOrderDetails shows *** in
	 * place of amounts.
	 */
	private boolean canViewAmount;
	/**
	 * Picks the branch in fillOrderDetails and is also sent in the query. It is overwritten from
	 * the arguments in onCreateView, where a missing key reads as 0.
	 */
	private int category = 0;
	private CardView custCard;
	private TextView compView;
	private TextView payAccountView;
	private TextView payMoneyView;
	private TextView docDateView;
	private TextView docNoView;
	private TextView deliveryDateView;
	private TextView docAmountView;
	private TextView storeNameView;
	private LinearLayout orderLayout;
	/**
	 * Like category, isDraft and draftId are replaced from the arguments before any query runs,
	 * because loadOrderData is only reached when arguments exist.
	 */
	private int isDraft = 0;
	private TextView makerView;
	private TextView salesNameView;
	private TextView vendorNameView;
	private TextView vendorNoView;
	private TextView discountView;
	/**
	 * Column names returned with the query, read at fixed positions; for example, position 3 feeds
	 * docNoView and position 8 feeds docAmountView. Each entry is both the label text and the key
	 * into orderInfo.
	 */
	protected String[] keywords;
	private int draftId = 4;
	private TextView vendorContactView;
	private TextView vendorTelView;
	private TextView salesTelView;
	private TextView gpView;
	/**
	 * Picks which party the popup items act on: true after a customer-card tap (numbers at
	 * keywords 26 and 7), false after a clerk-area tap (27 and 11).
	 */
	private boolean isCustomerMode = true;
	private PopupHelper popupManager;
	/**
	 * The first row of the query result, or the map restored in onCreate. It is null until one of
	 * those arrives, and the popup items that dial or text check it first.
	 */
	private Map<String, String> orderInfo;
	private TextView vendorTelphoneView;
	private TextView salesTelphoneView;
	/**
	 * Read from the Orderinfo argument; bindViews appends 信息 to it for the document name view.
	 */
	private String orderInfoText;

	/**
	 * Must run after orderInfoText is read, since it builds the title from it. It registers this
	 * fragment as the click listener for the customer card and the clerk layout, the two taps that
	 * open the popup.
	 */
	private void bindViews(View layout) {
		custCard = (CardView) layout.findViewById(R.id.custcard);
		orderLayout = (LinearLayout) layout.findViewById(R.id.orderlayout);
		docNoView = (TextView) layout.findViewById(R.id.docno);
		docDateView = (TextView) layout.findViewById(R.id.docdate);
		deliveryDateView = (TextView) layout
				.findViewById(R.id.delivery_date);
		docAmountView = (TextView) layout.findViewById(R.id.doc_amont);
		storeNameView = (TextView) layout.findViewById(R.id.store_name);
		payAccountView = (TextView) layout.findViewById(R.id.pay_account);
		payMoneyView = (TextView) layout.findViewById(R.id.pay_money);
		makerView = (TextView) layout.findViewById(R.id.maker);
		vendorNameView = (TextView) layout.findViewById(R.id.vendor_name);
		vendorNoView = (TextView) layout.findViewById(R.id.vendor_no);
		vendorContactView = (TextView) layout.findViewById(R.id.vendor_contact);
		vendorTelView = (TextView) layout.findViewById(R.id.vendor_tel);
		salesNameView = (TextView) layout.findViewById(R.id.sales_name);
		salesTelView = (TextView) layout.findViewById(R.id.sales_tel);
		discountView = (TextView) layout.findViewById(R.id.discount);
		TextView docNameView = (TextView) layout.findViewById(R.id.docname);
		compView = (TextView) layout.findViewById(R.id.comp);
		vendorTelphoneView = (TextView) layout.findViewById(R.id.vendor_telphone);
		salesTelphoneView = (TextView) layout.findViewById(R.id.sales_telphone);
		gpView = (TextView) layout.findViewById(R.id.gp);
		custCard.setOnClickListener(this);
		layout.findViewById(R.id.clerklayout).setOnClickListener(this);;
		docNameView.setText(StringUtils.concat(new String[] { orderInfoText, "信息" }));
	}

	/**
	 * Attaches the bundle unchanged. It needs to carry category, isDraft, DraftID and Orderinfo,
	 * because without arguments onCreateView only inflates the layout.
	 */
	public static OrderDetailFragment2 newInstance(Bundle args) {
		OrderDetailFragment2 fragment = new OrderDetailFragment2();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Sends one list query through dataCapture and draws the first returned row. It is only called
	 * from the permission callback inside onCreateView's argument check, so getArguments in the
	 * callback is not null.
	 */
	private void loadOrderData() {
		final DataCallback callback = new DataCallback() {
			@Override
			public void onRequestError(String error, Exception e) {
				// Failures only show a toast; the views keep whatever they held before.
				DialogUtils.showToast(getActivity(), error);
			}

			@Override
			public void onDataLoaded(List<Map<String, String>> dataList,
					String[] keywords, boolean empty) {
				// On an empty result nothing is drawn and the views keep their layout defaults.
				if (!empty) {
					// The keyword list is stored before fillOrderDetails runs, since that method
					// indexes into it.
					OrderDetailFragment2.this.keywords = keywords;
					// Only the first row is used; any further rows are ignored.
					orderInfo = dataList.get(0);
					fillOrderDetails(orderInfo);
					// Copies every column into the fragment's own arguments, keyed by column name,
					// so the loaded values travel with the arguments bundle.
					Bundle arg = getArguments();
					for (Map.Entry<String, String> entry : orderInfo.entrySet()) {
						arg.putString(entry.getKey(), entry.getValue());
					}

				}
			}
		
		};
		// query parameters for the order detail request
		List<Object> config = new ArrayList<Object>();
		// The 57 is passed through as is; the five values reach the provider in this order: 57,
		// category, draft flag, draft id, user id.
		config.add(57);
		config.add(category);
		config.add(isDraft);
		config.add(draftId);
		config.add(BaseApplication.getLoginUserId());
		dataCapture.queryList(callback, config);
	}


	/**
	 * Handles both the two on-screen taps and the popup's items, because onActivityCreated makes
	 * this fragment the popup's click listener. Opening taps set isCustomerMode and anchor the
	 * popup at custCard or gpView. Item taps read that mode to pick the numbers.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.custcard:
			// Both parties use the same popcustomer layout; only the mode flag and the anchor
			// differ.
			popupManager.inflateContent(getContext(), R.layout.popcustomer);
			isCustomerMode = true;
			popupManager.show(custCard);
			break;
		case R.id.clerklayout:
			popupManager.inflateContent(getContext(), R.layout.popcustomer);
			isCustomerMode = false;
			popupManager.show(gpView);
			break;
		// Sends an SMS to the chosen party through a chooser, so the user picks which messaging
		// app handles smsto:.
		case R.id.mmslayout:
			if (orderInfo != null) {
				Intent intent=new Intent(Intent.ACTION_VIEW);
				if(isCustomerMode){
					// The mobile column is used unless it fails AppUtil.isMobilePhone while the
					// telephone column passes. Mobile failing and telephone passing sends to the
					// telephone; every other combination sends to the mobile.
					if(!AppUtil.isMobilePhone(orderInfo.get(keywords[26]))&&AppUtil.isMobilePhone(orderInfo.get(keywords[7]))){
						intent.setData(Uri.parse(StringUtils.concat(new String[] { "smsto:", orderInfo.get(keywords[7]) })));
					}else{
						intent.setData(Uri.parse(StringUtils.concat(new String[] { "smsto:", orderInfo.get(keywords[26]) })));
					}
				}else{
					if(!AppUtil.isMobilePhone(orderInfo.get(keywords[27]))&&AppUtil.isMobilePhone(orderInfo.get(keywords[11]))){
						intent.setData(Uri.parse(StringUtils.concat(new String[] { "smsto:", orderInfo.get(keywords[11]) })));
					}else{
						intent.setData(Uri.parse(StringUtils.concat(new String[] { "smsto:", orderInfo.get(keywords[27]) })));
					}
				}
				startActivity(Intent.createChooser(intent, "选择短信应用"));
			}
			// The popup is dismissed even when orderInfo is null and nothing was sent.
			popupManager.dismiss();
			break;
		// Swaps the popup content for the phone layout and shows it again at the same anchor, so
		// the mode set by the first tap still applies to tel_layout and phone_layout.
		case R.id.tellayout:
	        popupManager.dismiss();
	        popupManager.inflateContent(getContext(), R.layout.poptelphone);
		    if (isCustomerMode) {
		    	popupManager.show(custCard);	
			} else {

				popupManager.show(gpView);	
			}
			break;
		// ACTION_DIAL opens the dialer with the number filled in; this item uses the 手机 column (26
		// or 27) and has no isMobilePhone check.
		case R.id.tel_layout:
			if (orderInfo != null && isCustomerMode) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(StringUtils.concat(new String[] { "tel:", orderInfo.get(keywords[26]) }))));
			} else if (orderInfo != null) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(StringUtils.concat(new String[] { "tel:", orderInfo.get(keywords[27]) }))));
			}
			popupManager.dismiss();		
			break;
		// Dials the telephone column instead: keywords 7 on the customer side and 11 on the clerk
		// side.
		case R.id.phone_layout:
			if (orderInfo != null && isCustomerMode) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(StringUtils.concat(new String[] { "tel:", orderInfo.get(keywords[7]) }))));
			} else if (orderInfo != null) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(StringUtils.concat(new String[] { "tel:", orderInfo.get(keywords[11]) }))));
			}
			popupManager.dismiss();
			break;
		default:
			break;
		}
		
	}

	/**
	 * Saves the row and the keyword list so a recreated fragment can redraw without a new query.
	 * The cast requires orderInfo to be a HashMap at this point.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("info", (HashMap) orderInfo);
		outState.putStringArray("keyword", keywords);
	}

	/**
	 * The popup helper is built here, after onCreateView. Only onClick uses it, so it has to exist
	 * before the first tap.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		popupManager = PopupHelper.create();
		popupManager.setClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.auditfmmain, container, false);
		Bundle arg = getArguments();
		if (arg != null) {
			// The provider is created before the permission lookup starts, because the lookup's
			// callback may call loadOrderData, which uses dataCapture.
			dataCapture = PriceProviderFactory.createPriceProvider(getActivity(),3);
			isDraft = arg.getInt("isDraft");
			category = arg.getInt("category");
			draftId = arg.getInt("DraftID");
			orderInfoText = arg.getString("Orderinfo");
			// bindViews runs after orderInfoText is read and before the permission lookup, so all
			// views exist by the time fillOrderDetails is called.
			bindViews(view);
		    new PermissionManager(getActivity(),"ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
		    	
				@Override
		    	public void onLoaded(Map<String, Boolean> permissions) {
		    		boolean canViewAmount = permissions.get("查看金额权限");
					// for these categories the amount also requires the cost permission
					if((category==0||category==3||category==5||category==61||category==8)&&canViewAmount){
						canViewAmount = permissions.get("查看成本权限");
					}
					// The field is set before any drawing, so fillOrderDetails masks or shows
					// amounts according to this result.
					OrderDetailFragment2.this.canViewAmount = canViewAmount;
					// A row restored in onCreate is redrawn without a query; otherwise the row is
					// fetched.
					if (orderInfo == null) {
						loadOrderData();
						
					}else{
						fillOrderDetails(orderInfo);
						
					}

		    	}
		    	
		    });
			
		}
		return view;
	}
	/**
	 * orderInfo is restored only when the keyword list was saved too. Without the list,
	 * fillOrderDetails would index a null keywords array.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null){
			keywords=savedInstanceState.getStringArray("keyword");
			if(keywords!=null){
				Serializable serializable =savedInstanceState.getSerializable("info");
				if(serializable!=null){
					orderInfo=(Map<String, String>) serializable;
				}
			}
		}
	}
	/**
	 * Also stores the map it is given. The first block fills the fields shared by every category.
	 * The switch then changes labels, visibility and extra rows per category; categories with no
	 * case keep just the shared fields.
	 */
	public void fillOrderDetails(Map<String, String> orderInfo) {
		this.orderInfo = orderInfo;
		// Label and value come from the same keyword: with keywords[3] equal to K, the text reads
		// K:, then the value stored under K.
		docNoView.setText(StringUtils.concat(new String[] { keywords[3], ":",
				orderInfo.get(keywords[3]) }));
		docDateView.setText(StringUtils.concat(new String[] { keywords[2], ":",
				orderInfo.get(keywords[2]) }));
		deliveryDateView.setText(StringUtils.concat(new String[] { "到货日期", ":",
				orderInfo.get(keywords[17]) }));
		// Without permission the label stays and only the number becomes ***. The same rule
		// applies to the discount line below.
		docAmountView.setText(StringUtils.concat(new String[] { keywords[8], ":", canViewAmount ? AppUtil
				.formatAmount(orderInfo.get(keywords[8])) : "***" }));
		storeNameView
				.setText(StringUtils.concat(new String[] { "仓库:", orderInfo.get(keywords[13]) }));
		makerView.setText(StringUtils.concat(new String[] { keywords[12], ":",
				orderInfo.get(keywords[12]) }));
		discountView.setText(StringUtils.concat(new String[] { "整单优惠:", canViewAmount ? AppUtil
				.formatAmount(orderInfo.get(keywords[18])) : "***" }));
		vendorContactView.setText(StringUtils.concat(new String[] { keywords[6], ":",
				orderInfo.get(keywords[6]) }));
		vendorTelView.setText(StringUtils.concat(new String[] { keywords[7], ":",
				orderInfo.get(keywords[7]) }));
		salesNameView.setText(StringUtils.concat(new String[] { keywords[10], ":",
				orderInfo.get(keywords[10]) }));
		salesTelView.setText(StringUtils.concat(new String[] { "电话:",
				orderInfo.get(keywords[11]) }));
		vendorTelphoneView .setText(StringUtils.concat(new String[] { "手机:",
				orderInfo.get(keywords[26]) }));
		salesTelphoneView.setText(StringUtils.concat(new String[] { "手机:",
				orderInfo.get(keywords[27]) }));
		switch (category) {
		// Category 0 labels the account and money rows as payment and the party as supplier. It
		// shows the discount and hides the delivery date.
		case 0:
			payAccountView.setText(StringUtils.concat(new String[] { "付款账户:",
					orderInfo.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(StringUtils.concat(new String[] { "付款金额:",
						AppUtil.formatAmount(orderInfo.get(keywords[25])) }));
			} else {
				payMoneyView.setText("付款金额:***");
			}
			vendorNameView.setText(StringUtils.concat(new String[] { "供应商名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "供应商编号:",
					orderInfo.get(keywords[4]) }));
			discountView.setVisibility(View.VISIBLE);
			deliveryDateView.setVisibility(View.GONE);
			break;
		// Category 1 uses receipt and customer labels and retitles the party card 客户信息; its
		// delivery-date row ends up hidden.
		case 1:
			payAccountView.setText(StringUtils.concat(new String[] { "收款账户:",
					orderInfo.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(StringUtils.concat(new String[] { "收款金额:",
						AppUtil.formatAmount(orderInfo.get(keywords[25])) }));
			} else {
				payMoneyView.setText("收款金额:***");
			}
			vendorNameView.setText(StringUtils.concat(new String[] { "客户名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "客户编号:",
					orderInfo.get(keywords[4]) }));
			compView.setText("客户信息");
			deliveryDateView.setText(StringUtils.concat(new String[] { "交货日期",
					":", orderInfo.get(keywords[17]) }));
			discountView.setVisibility(View.VISIBLE);
			deliveryDateView.setVisibility(View.GONE);
			break;
		// Category 3 combines receipt labels with supplier labels.
		case 3:
			payAccountView.setText(StringUtils.concat(new String[] { "收款账户:",
					orderInfo.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(StringUtils.concat(new String[] { "收款金额:",
						AppUtil.formatAmount(orderInfo.get(keywords[25])) }));
			} else {
				payMoneyView.setText("收款金额:***");
			}
			vendorNameView.setText(StringUtils.concat(new String[] { "供应商名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "供应商编号:",
					orderInfo.get(keywords[4]) }));
			discountView.setVisibility(View.VISIBLE);
			// Super users get the warehouse from keywords[14], replacing the keywords[13] value
			// written in the shared block.
			if (BaseApplication.isSuperUser()) {
				storeNameView.setText(StringUtils.concat(new String[] { "仓库:", orderInfo.get(keywords[14]) }));
			}
			deliveryDateView.setVisibility(View.GONE);
			break;
		case 4:
			payAccountView.setText(StringUtils.concat(new String[] { "付款账户:",
					orderInfo.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(StringUtils.concat(new String[] { "付款金额:",
						AppUtil.formatAmount(orderInfo.get(keywords[25])) }));
			} else {
				payMoneyView.setText("付款金额:***");
			}
			vendorNameView.setText(StringUtils.concat(new String[] { "客户名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "客户编号:",
					orderInfo.get(keywords[4]) }));
			compView.setText("客户信息");
			discountView.setVisibility(View.VISIBLE);
			deliveryDateView.setVisibility(View.GONE);
			break;
		// Category 5 leaves the delivery-date and discount visibility as the layout has them.
		case 5:
			payAccountView.setText(StringUtils.concat(new String[] { "付款账户:",
					orderInfo.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(StringUtils.concat(new String[] { "付款金额:",
						AppUtil.formatAmount(orderInfo.get(keywords[25])) }));
			} else {
				payMoneyView.setText("付款金额:***");
			}
			vendorNameView.setText(StringUtils.concat(new String[] { "供应商名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "供应商编号:",
					orderInfo.get(keywords[4]) }));
			break;
		// Category 6 keeps the delivery-date row visible and relabels it 取货日期.
		case 6:
			payAccountView.setText(StringUtils.concat(new String[] { "收款账户:",
					orderInfo.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(StringUtils.concat(new String[] { "收款金额:",
						AppUtil.formatAmount(orderInfo.get(keywords[25])) }));
			} else {
				payMoneyView.setText("收款金额:***");
			}
			vendorNameView.setText(StringUtils.concat(new String[] { "客户名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "客户编号:",
					orderInfo.get(keywords[4]) }));
			deliveryDateView.setText(StringUtils.concat(new String[] { "取货日期",
					":", orderInfo.get(keywords[17]) }));
			compView.setText("客户信息");
			break;
		case 7:
	    	// Categories 7 and 8 reuse the delivery-date row to show keywords[9], formatted with
	    	// StringUtils.AMOUNT_SCALE.
	    	deliveryDateView.setText(StringUtils.concat(new String[] { keywords[9],
					":",
					AppUtil.formatAmount(
							orderInfo.get(keywords[9]),
							StringUtils.AMOUNT_SCALE) }));
			makerView.setText(StringUtils.concat(new String[] { keywords[0],
					":", orderInfo.get(keywords[0]) }));
			// Categories 7 and 8 tie each label to one column, keywords[14] as 出库 and keywords[13]
			// as 入库, and swap which row shows each.
			storeNameView.setText(StringUtils.concat(new String[] { "出库仓库:", orderInfo.get(keywords[14]) }));
			payAccountView.setText(StringUtils.concat(new String[] { "入库仓库:", orderInfo.get(keywords[13]) }));
			// Hiding custCard also removes the tap that opens the customer popup for these
			// categories.
			payMoneyView.setVisibility(View.GONE);
			custCard.setVisibility(View.GONE);
			break;
		case 8:
	    	deliveryDateView.setText(StringUtils.concat(new String[] { keywords[9],
					":",
					AppUtil.formatAmount(
							orderInfo.get(keywords[9]),
							StringUtils.AMOUNT_SCALE) }));
			makerView.setText(StringUtils.concat(new String[] { keywords[0],
					":", orderInfo.get(keywords[0]) }));
			storeNameView.setText(StringUtils.concat(new String[] { "入库仓库:", orderInfo.get(keywords[13]) }));
			payAccountView.setText(StringUtils.concat(new String[] { "出库仓库:", orderInfo.get(keywords[14]) }));
			payMoneyView.setVisibility(View.GONE);
			custCard.setVisibility(View.GONE);
			break;		
		// Category 61 takes the document amount from keywords[21] instead of keywords[8] and adds
		// four rows built at runtime.
		case 61:
	    	deliveryDateView.setVisibility(View.GONE);
	    	payAccountView.setText(StringUtils.concat(new String[] { "付款账户:",
					orderInfo.get(keywords[24]) }));
			storeNameView.setText(StringUtils.concat(new String[] { "入库仓库:", orderInfo.get(keywords[13]) }));
            discountView.setVisibility(View.VISIBLE);
			if (canViewAmount) {
	            docAmountView.setText(StringUtils.concat(new String[] { keywords[21], ":",
	    				AppUtil.formatAmount(orderInfo.get(keywords[21])) }));
			    payMoneyView.setText(StringUtils.concat(new String[] { "付款金额:",
						AppUtil.formatAmount(orderInfo.get(keywords[25])) }));
			} else {
				docAmountView.setText(StringUtils.concat(new String[] { keywords[21],":","***" }));
				payMoneyView.setText("付款金额:***");
			}
			final TextView totalAmountView = new TextView(getActivity());
			totalAmountView.setText(StringUtils.concat(new String[] { keywords[22], ":",
					AppUtil.formatAmount(orderInfo.get(keywords[22]),StringUtils.AMOUNT_SCALE) }));
			final TextView outStoreView = new TextView(getActivity());
			outStoreView.setText(StringUtils.concat(new String[] { "出库仓库:", orderInfo.get(keywords[14]) }));
			final TextView totalMoneyView = new TextView(getActivity());
			totalMoneyView.setText(StringUtils.concat(new String[] { keywords[20], ":",
					AppUtil.formatAmount(orderInfo.get(keywords[20]),StringUtils.AMOUNT_SCALE) }));
			final TextView totalDiscountView = new TextView(getActivity());
			totalDiscountView.setText(StringUtils.concat(new String[] { keywords[19],":",
					canViewAmount ? AppUtil.formatAmount(orderInfo.get(keywords[19])):"***" }));
			// The new rows reuse storeNameView's own LayoutParams object, so changing the margins
			// here also changes storeNameView's margins. At a density of 2.0 the margins come to
			// 24 px left and 6 px top.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)storeNameView.getLayoutParams();
			layoutParams.leftMargin=(int)getResources().getDisplayMetrics().density*12;
			layoutParams.topMargin=(int)getResources().getDisplayMetrics().density*3;
			// Each insertion shifts later children. After totalAmountView goes to index 6, the
			// next three each go in at index 8 and push the previous one down. From index 8 the
			// final order is discount, money, out-warehouse.
			orderLayout.addView(totalAmountView,6, layoutParams);
			orderLayout.addView(outStoreView,8, layoutParams);
			orderLayout.addView(totalMoneyView,8, layoutParams);
			orderLayout.addView(totalDiscountView,8, layoutParams);
			vendorNameView.setText(StringUtils.concat(new String[] { "供应商名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "供应商编号:",
					orderInfo.get(keywords[4]) }));
			break;
		// Category 14 is the receipt-side counterpart of 61: the document amount row takes
		// keywords[22], and keywords[21] moves to an inserted row.
		case 14:
			payAccountView.setText(StringUtils.concat(new String[] { "收款账户:",
					orderInfo.get(keywords[24]) }));
			storeNameView.setText(StringUtils.concat(new String[] { "出库仓库:", orderInfo.get(keywords[14]) }));
	    	deliveryDateView.setVisibility(View.GONE);
			final TextView totalAmountView1 = new TextView(getActivity());
			totalAmountView1.setText(StringUtils.concat(new String[] { keywords[21], ":",
					canViewAmount ? AppUtil.formatAmount(orderInfo.get(keywords[21])) : "***" }));
			if (canViewAmount) {
	            docAmountView.setText(StringUtils.concat(new String[] { keywords[22], ":",
	    				AppUtil.formatAmount(orderInfo.get(keywords[22]),StringUtils.AMOUNT_SCALE) }));
			    payMoneyView.setText(StringUtils.concat(new String[] { "收款金额:",
						AppUtil.formatAmount(orderInfo.get(keywords[25])) }));
			} else {
				docAmountView.setText(StringUtils.concat(new String[] { keywords[22],":","***" }));
				payMoneyView.setText("收款金额:***");
			}
			final TextView inStoreView = new TextView(getActivity());
			inStoreView.setText(StringUtils.concat(new String[] { "入库仓库:", orderInfo.get(keywords[13]) }));
			final TextView totalMoneyView1 = new TextView(getActivity());
			totalMoneyView1.setText(StringUtils.concat(new String[] { keywords[20], ":",
					AppUtil.formatAmount(orderInfo.get(keywords[20]),StringUtils.AMOUNT_SCALE) }));
			final TextView totalDiscountView1 = new TextView(getActivity());
			totalDiscountView1.setText(StringUtils.concat(new String[] { keywords[19],":",
					canViewAmount ? AppUtil.formatAmount(orderInfo.get(keywords[19])):"***" }));
			LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams)storeNameView.getLayoutParams();
			layoutParams1.leftMargin=(int)getResources().getDisplayMetrics().density*12;
			layoutParams1.topMargin=(int)getResources().getDisplayMetrics().density*3;
			// inStoreView goes in at 6, then totalAmountView1 at 5 pushes it to 7. Discount then
			// goes to 8 and money to 9, giving 5 amount, 7 in-warehouse, 8 discount, 9 money.
			orderLayout.addView(inStoreView,6, layoutParams1);
			orderLayout.addView(totalAmountView1,5, layoutParams1);
			orderLayout.addView(totalDiscountView1,8, layoutParams1);
			orderLayout.addView(totalMoneyView1,9, layoutParams1);
	    	vendorNameView.setText(StringUtils.concat(new String[] { "客户名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "客户编号:",
					orderInfo.get(keywords[4]) }));
			compView.setText("客户信息");
			// custCard is shown explicitly, so this category keeps the customer popup reachable.
			custCard.setVisibility(View.VISIBLE);
			discountView.setVisibility(View.VISIBLE);	
			break;
		// 118/128 and 119/129 hide the date, warehouse, account and money rows. The two pairs
		// differ only in customer versus supplier labels.
		case 118:
		case 128:
			deliveryDateView.setVisibility(View.GONE);
			storeNameView.setVisibility(View.GONE);
			payAccountView.setVisibility(View.GONE);
			payMoneyView.setVisibility(View.GONE);
			vendorNameView.setText(StringUtils.concat(new String[] { "客户名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "客户编号:",
					orderInfo.get(keywords[4]) }));
			compView.setText("往来单位信息");
			break;
		case 119:
		case 129:
			deliveryDateView.setVisibility(View.GONE);
			storeNameView.setVisibility(View.GONE);
			payAccountView.setVisibility(View.GONE);
			payMoneyView.setVisibility(View.GONE);
			vendorNameView.setText(StringUtils.concat(new String[] { "供应商名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "供应商编号:",
					orderInfo.get(keywords[4]) }));
			compView.setText("往来单位信息");
			break;

		// 100 and 101 hide the same rows as 118 and 119, show the discount, and differ only in
		// supplier versus customer labels.
		case 100:
			vendorNameView.setText(StringUtils.concat(new String[] { "供应商名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "供应商编号:",
					orderInfo.get(keywords[4]) }));
			compView.setText("往来单位信息");
			deliveryDateView.setVisibility(View.GONE);
			storeNameView .setVisibility(View.GONE);
			payAccountView .setVisibility(View.GONE);
			payMoneyView .setVisibility(View.GONE);
			discountView .setVisibility(View.VISIBLE);
			break;
		case 101:
			vendorNameView.setText(StringUtils.concat(new String[] { "客户名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "客户编号:",
					orderInfo.get(keywords[4]) }));
			compView.setText("往来单位信息");
			deliveryDateView.setVisibility(View.GONE);
			storeNameView .setVisibility(View.GONE);
			payAccountView .setVisibility(View.GONE);
			payMoneyView .setVisibility(View.GONE);
			discountView .setVisibility(View.VISIBLE);
			break;
		// 103 and 104 keep the account and money rows with payment or receipt wording and hide the
		// date and warehouse.
		case 103:
			payAccountView.setText(StringUtils.concat(new String[] { "付款账户:",
					orderInfo.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(StringUtils.concat(new String[] { "支付金额:",
						AppUtil.formatAmount(orderInfo.get(keywords[25])) }));
			} else {
				payMoneyView.setText("支付金额:***");
			}
			vendorNameView.setText(StringUtils.concat(new String[] { "往来单位名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "往来单位编号:",
					orderInfo.get(keywords[4]) }));
			compView.setText("往来单位信息");
			deliveryDateView.setVisibility(View.GONE);
			storeNameView .setVisibility(View.GONE);
			break;

		case 104:
			payAccountView.setText(StringUtils.concat(new String[] { "收款账户:",
					orderInfo.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(StringUtils.concat(new String[] { "收款金额:",
						AppUtil.formatAmount(orderInfo.get(keywords[25])) }));
			} else {
				payMoneyView.setText("收款金额:***");
			}
			vendorNameView.setText(StringUtils.concat(new String[] { "客户名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "客户编号:",
					orderInfo.get(keywords[4]) }));
			compView.setText("往来单位信息");
			deliveryDateView.setVisibility(View.GONE);
			storeNameView .setVisibility(View.GONE);
			break;
		// Categories 17 and 18 read the type from the fixed column 出/入库类型 rather than through
		// keywords, labelling it as the inbound or outbound type.
		case 17:
			storeNameView.setText(StringUtils.concat(new String[] { "入库类型:",orderInfo.get("出/入库类型") }));
			payAccountView.setVisibility(View.GONE);
			payMoneyView.setVisibility(View.GONE);
			compView.setText("往来单位信息");
			vendorNameView.setText(StringUtils.concat(new String[] { "往来单位名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "往来单位编号:",
					orderInfo.get(keywords[4]) }));
			deliveryDateView.setVisibility(View.GONE);
			break;

		case 18:
			storeNameView.setText(StringUtils.concat(new String[] { "出库类型:", orderInfo.get("出/入库类型") }));
			payAccountView.setVisibility(View.GONE);
			payMoneyView.setVisibility(View.GONE);
			compView.setText("往来单位信息");
			vendorNameView.setText(StringUtils.concat(new String[] { "往来单位名称:",
					orderInfo.get(keywords[5]) }));
			vendorNoView.setText(StringUtils.concat(new String[] { "往来单位编号:",
					orderInfo.get(keywords[4]) }));
			deliveryDateView.setVisibility(View.GONE);
			break;

		// Category 105 keeps payment rows but hides custCard, so the customer popup cannot be
		// opened.
		case 105:
			payAccountView.setText(StringUtils.concat(new String[] { "付款账户:",
					orderInfo.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(StringUtils.concat(new String[] { "付款金额:",
						AppUtil.formatAmount(orderInfo.get(keywords[25])) }));
			} else {
				payMoneyView.setText("付款金额:***");
			}
			deliveryDateView.setVisibility(View.GONE);
			storeNameView .setVisibility(View.GONE);
			custCard.setVisibility(View.GONE);
			break;

		// Category 102 hides every category-specific row, including vendorNameView and custCard;
		// vendorNoView is not written here and keeps its layout text.
		case 102:
			vendorNameView.setVisibility(View.GONE);
			deliveryDateView.setVisibility(View.GONE);
			storeNameView.setVisibility(View.GONE);
			payAccountView.setVisibility(View.GONE);
			payMoneyView.setVisibility(View.GONE);
			custCard.setVisibility(View.GONE);
			break;
		// Unlisted categories show only the shared fields with the layout's default visibility.
		default:
			break;
		}

	}

}
