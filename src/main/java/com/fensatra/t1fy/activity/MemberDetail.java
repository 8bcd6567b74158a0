/*
 * Displays one member's details, taken entirely from the launching intent's extras. The "keyword"
 * extra is an array of labels, and each label is also the key of another String extra that holds
 * the value for that field. onCreate binds the thirteen text views first, then fillFields writes a
 * label-and-value text into each view.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.order3.AppUtil;
import app.order3.StringUtils;

public class MemberDetail extends BaseActivity {
	private TextView memberNameView;
	private TextView birthdayView;
	private TextView addressView;
	private TextView telView;
	private TextView emailView;
	private TextView cardTypeView;
	private TextView creditView;
	private TextView discountView;
	private TextView totalCreditView;
	private TextView availableMoneyView;
	private TextView overdrawView;
	private TextView consumeTimesView;
	private TextView consumeMoneyView;
	
	
	/**
	 * Called from onCreate after super.onCreate. Every lookup goes through findViewOrThrow against
	 * the memberdetail layout.
	 */
	private void bindViews() {
		memberNameView = (TextView) findViewOrThrow(R.id.membername);
		birthdayView = (TextView) findViewOrThrow(R.id.birthday);
		addressView = (TextView) findViewOrThrow(R.id.address);
		telView = (TextView) findViewOrThrow(R.id.tel);
		emailView = (TextView) findViewOrThrow(R.id.email);
		cardTypeView = (TextView) findViewOrThrow(R.id.cardtype);
		creditView = (TextView) findViewOrThrow(R.id.credit);
		discountView = (TextView) findViewOrThrow(R.id.discount);
		totalCreditView = (TextView) findViewOrThrow(R.id.totalcredit);
		availableMoneyView = (TextView) findViewOrThrow(R.id.availablemoney);
		overdrawView = (TextView) findViewOrThrow(R.id.overdraw);
		consumeTimesView = (TextView) findViewOrThrow(R.id.consumetimes);
		consumeMoneyView = (TextView) findViewOrThrow(R.id.consumemoney);
	}
	

	/**
	 * Label order differs from view order. Index 0 fills the card type view, 6 the discount view
	 * and 7 the credit view, while 1 to 5 fill name, birthday, address, phone and email.
	 */
	private void fillFields() {
		Bundle extras = getIntent().getExtras();
		String[] strings = extras.getStringArray("keyword");
		// entries 0..12 are read below
		if(strings != null && strings.length >= 13){
		 	// Each text joins the label, a colon, and the extra stored under that same label.
		 	memberNameView.setText(StringUtils.join(new String[]{strings[1], ":", extras.getString(strings[1])}));
		 	birthdayView.setText(StringUtils.join(new String[]{strings[2], ":", extras.getString(strings[2])}));
		 	addressView.setText(StringUtils.join(new String[]{strings[3], ":", extras.getString(strings[3])}));
		 	telView.setText(StringUtils.join(new String[]{strings[4], ":", extras.getString(strings[4])}));
		 	emailView.setText(StringUtils.join(new String[]{strings[5], ":", extras.getString(strings[5])}));
		 	cardTypeView.setText(StringUtils.join(new String[]{strings[0], ":", extras.getString(strings[0])}));
		 	creditView.setText(StringUtils.join(new String[]{strings[7], ":", extras.getString(strings[7])}));
		 	discountView.setText(StringUtils.join(new String[]{strings[6], ":", extras.getString(strings[6])}));
		 	totalCreditView.setText(StringUtils.join(new String[]{strings[8], ":", extras.getString(strings[8])}));
		 	// Entries 9, 10 and 12 are money values and go through AppUtil.formatAmount. The rest
		 	// are shown as stored.
		 	availableMoneyView.setText(StringUtils.join(new String[]{strings[9], ":", AppUtil.formatAmount(extras.getString(strings[9]))}));
		 	overdrawView.setText(StringUtils.join(new String[]{strings[10], ":", AppUtil.formatAmount(extras.getString(strings[10]))}));
		 	consumeTimesView.setText(StringUtils.join(new String[]{strings[11], ":", extras.getString(strings[11])}));
		 	consumeMoneyView.setText(StringUtils.join(new String[]{strings[12], ":", AppUtil.formatAmount(extras.getString(strings[12]))}));
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Filter and action items are switched off and the title fixed before the views are bound
		// and filled.
		filterVisible = false;
		actionVisible = false;
		title = "会员信息详情";
		bindViews();
		fillFields();
	}
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.memberdetail);
	}
	@Override
	protected void initToolbar() {
		// The toolbar comes from this screen's own layout and becomes the support action bar.
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
}
