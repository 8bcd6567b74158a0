/*
 * Shows one overdue-payment warning passed in the intent extras and lets the user text or dial its
 * contacts. onCreate asks PermissionManager for the "ordergoods" permissions, and bindDetail runs
 * only once they arrive. bindDetail reads a "type" string array of 14 labels, each label also
 * being the extra key of its value, and fills the text views, masking amounts without the amount
 * permission. Clicking a card opens a popup anchored to it, and isSalesMode remembers which card
 * so popup buttons choose the customer number (index 2) or the sales numbers (indexes 4 and 13).
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.util.Map;

import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.StringUtils;
import app.order3.PermissionManager;

public class OutTimeWarnDetail extends BaseActivity implements View.OnClickListener {
	private CardView orderCard;
	private CardView salesCard;
	/**
	 * True after the sales card was clicked and false after the order card; the popup's SMS and
	 * telephone buttons branch on it.
	 */
	private boolean isSalesMode = false;
	private String[] detailKeys;
	private Bundle extras;
	private PopupHelper popupHelper;
	/**
	 * Filled in the permission callback just before bindDetail, so it is already set when the
	 * amount rows are built.
	 */
	private boolean canViewAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filterVisible = false;
		actionVisible = false;
		title = "报警详情";

		new PermissionManager(this, "ordergoods").setPermissionListener(
			new PermissionManager.PermissionListener() {
				@Override
				public void onLoaded(Map<String, Boolean> permissions) {
					// 是否可以访问查看金额权限
					canViewAmount = permissions.get("查看金额权限");
					bindDetail();
				}
		});
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.outtimewarning);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	private void bindDetail() {
		TextView docName = (TextView) findViewOrThrow(R.id.docname);
		TextView supplier_name = (TextView) findViewOrThrow(R.id.supplier_name);
		TextView contact = (TextView) findViewOrThrow(R.id.contact);
		TextView tel = (TextView) findViewOrThrow(R.id.tel);
		TextView sales_name = (TextView) findViewOrThrow(R.id.sales_name);
		TextView sales_tel = (TextView) findViewOrThrow(R.id.sales_tel);
		TextView order_date = (TextView) findViewOrThrow(R.id.order_date);
		TextView order_no = (TextView) findViewOrThrow(R.id.order_no);
		TextView pay_term = (TextView) findViewOrThrow(R.id.pay_term);
		TextView pay_money = (TextView) findViewOrThrow(R.id.pay_money);
		TextView already_pay = (TextView) findViewOrThrow(R.id.already_pay);
		TextView arrears = (TextView) findViewOrThrow(R.id.arrears);
		TextView sales_phone = (TextView) findViewOrThrow(R.id.sales_phone);
		TextView arrears_date = (TextView) findViewOrThrow(R.id.arrears_date);
		TextView outtime = (TextView) findViewOrThrow(R.id.outtime);

		// The extras stay in a field because onClick later looks up phone numbers from them by the
		// same keys.
		extras = getIntent().getExtras();
		detailKeys = extras.getStringArray("type");

		// 下面用到下标 0 到 13
		if (detailKeys == null || detailKeys.length < 14) {
			// Returning here also skips attaching the click listeners, so onClick's lookups into
			// detailKeys only run once the array has at least 14 labels.
			return;
		}

		docName.setText(StringUtils.concat(new String[] { detailKeys[0], "信息" }));

		// Each row is label, full-width colon, value: if detailKeys[0] is "X" and the extras map
		// "X" to "Y", the text is "X：Y".
		supplier_name.setText(StringUtils.concat(new String[] { detailKeys[0], "：", extras.getString(detailKeys[0]) }));
		contact.setText(StringUtils.concat(new String[] { detailKeys[1], "：", extras.getString(detailKeys[1]) }));
		tel.setText(StringUtils.concat(new String[] { detailKeys[2], "：", extras.getString(detailKeys[2]) }));
		sales_name.setText(StringUtils.concat(new String[] { detailKeys[3], "：", extras.getString(detailKeys[3]) }));
		sales_tel.setText(StringUtils.concat(new String[] { detailKeys[4], "：", extras.getString(detailKeys[4]) }));
		order_date.setText(StringUtils.concat(new String[] { detailKeys[5], "：", extras.getString(detailKeys[5]) }));
		order_no.setText(StringUtils.concat(new String[] { detailKeys[6], "：", extras.getString(detailKeys[6]) }));
		pay_term.setText(StringUtils.concat(new String[] { detailKeys[7], "：", extras.getString(detailKeys[7]) }));
		// The three money rows (indexes 8 to 10) go through AppUtil.formatAmount only with the
		// amount permission; otherwise the value is replaced by "***" and never read.
		pay_money.setText(StringUtils.concat(new String[] { detailKeys[8], "：",
			canViewAmount ? AppUtil.formatAmount(extras.getString(detailKeys[8])) : "***" }));
		already_pay.setText(StringUtils.concat(new String[] { detailKeys[9], "：",
			canViewAmount ? AppUtil.formatAmount(extras.getString(detailKeys[9])) : "***" }));
		arrears.setText(StringUtils.concat(new String[] { detailKeys[10], "：",
			canViewAmount ? AppUtil.formatAmount(extras.getString(detailKeys[10])) : "***" }));
		arrears_date.setText(StringUtils.concat(new String[] { detailKeys[11], "：", extras.getString(detailKeys[11]) }));
		outtime.setText(StringUtils.concat(new String[] { detailKeys[12], "：", extras.getString(detailKeys[12]) }));
		sales_phone.setText(StringUtils.concat(new String[] { detailKeys[13], "：", extras.getString(detailKeys[13]) }));

		// The cards are looked up and wired only after the text is bound, and the same popup
		// helper serves both cards.
		orderCard = (CardView) findViewOrThrow(R.id.orderlayout);
		salesCard = (CardView) findViewOrThrow(R.id.saleslayout);
		popupHelper = PopupHelper.create();
		popupHelper.setClickListener(this);
		orderCard.setOnClickListener(this);
		salesCard.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.orderlayout:
			// Any open popup is dismissed before new content is inflated, so at most one popup is
			// left showing.
			popupHelper.dismiss();
			isSalesMode = false;
			popupHelper.inflateContent(this, R.layout.popcustomer);
			popupHelper.show(orderCard);
			break;

		case R.id.saleslayout:
			popupHelper.dismiss();
			isSalesMode = true;
			popupHelper.inflateContent(this, R.layout.popcustomer);
			popupHelper.show(salesCard);
			break;

		case R.id.mmslayout:
			// 短信
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// In sales mode index 13 is texted unless it fails AppUtil.isMobilePhone while index 4
			// passes: a landline at 13 and a mobile at 4 texts 4, while if both fail, 13 is still
			// used.
			if (isSalesMode) {
				// 销售手机号优先
				if (!AppUtil.isMobilePhone(extras.getString(detailKeys[13]))
					&& AppUtil.isMobilePhone(extras.getString(detailKeys[4]))) {
					intent.setData(Uri.parse("smsto:" + extras.getString(detailKeys[4])));
				} else {
					intent.setData(Uri.parse("smsto:" + extras.getString(detailKeys[13])));
				}
			} else {
				intent.setData(Uri.parse("smsto:" + extras.getString(detailKeys[2])));
			}
			startActivity(intent);
			popupHelper.dismiss();
			break;

		// Dials the number at index 13, while the phone_layout button below dials index 4.
		case R.id.tel_layout:
			startActivity(new Intent(Intent.ACTION_DIAL, Uri
					.parse("tel:" + extras.getString(detailKeys[13]))));
			popupHelper.dismiss();
			break;

		case R.id.phone_layout:
			startActivity(new Intent(Intent.ACTION_DIAL, Uri
					.parse("tel:" + extras.getString(detailKeys[4]))));
			popupHelper.dismiss();
			break;

		// For the sales card the popup is swapped for the poptelphone layout on salesCard so a
		// number can be picked; for the order card the customer number at index 2 is dialled
		// directly.
		case R.id.tellayout:
			popupHelper.dismiss();
			if (isSalesMode) {
				popupHelper.inflateContent(this, R.layout.poptelphone);
				popupHelper.show(salesCard);
			} else {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + extras.getString(detailKeys[2]))));
			}
			break;

		default:
		}
	}
}
