/*
 * Collects search input for a member card (card number, holder or phone) and opens
 * MemberShipResult with it. It forwards the order type and date it was itself given. When that
 * screen returns RESULT_OK with extras, the result is handed back to this screen's caller with
 * code 300 and this screen closes.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fensatra.resources.R;

import app.order3.DialogUtils;

public class MemberShipCheck extends BaseActivity implements View.OnClickListener {

	private EditText cardNoInput; 
	private EditText cardHostInput;  
	private EditText telphoneInput; 
	private Button confirmButton;
	private Button cancelButton;
	private EditText passwordInput;
	private void bindViews() {
		cardNoInput = (EditText)findViewOrThrow(R.id.cardno);
		cardHostInput = (EditText)findViewOrThrow(R.id.cardhost);
		telphoneInput = (EditText)findViewOrThrow(R.id.telphone);
		confirmButton = (Button)findViewOrThrow(R.id.confirm);
		cancelButton = (Button)findViewOrThrow(R.id.cancle);
		passwordInput = (EditText)findViewOrThrow(R.id.password);
		
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with non-null extras is forwarded. Any other outcome leaves this screen
		// open for another search.
		if(resultCode==RESULT_OK && data.getExtras() != null){
			setResult(300, data);
			finish();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			// At least one of card number, holder or phone must be non-empty, for example just a
			// phone number. The password field does not count toward this check.
			if(cardNoInput.length() != 0 || cardHostInput.length() != 0 || telphoneInput.length() != 0){
				Intent intent = new Intent(MemberShipCheck.this,MemberShipResult.class);
				intent.putExtra("unit", "");
				intent.putExtra("cardno", cardNoInput.getText().toString());
				intent.putExtra("cardhost", cardHostInput.getText().toString());
				intent.putExtra("telphone", telphoneInput.getText().toString());
				// "choice" is always true and "unit" always empty. ordertypeid defaults to 1 when
				// this screen's intent has none.
				intent.putExtra("choice", true);
				intent.putExtra("ordertypeid", getIntent().getIntExtra("ordertypeid", 1));
				intent.putExtra("orderdate", getIntent().getStringExtra("orderdate"));
				// Request code 0 is not checked in onActivityResult, so any RESULT_OK with extras
				// is forwarded.
				startActivityForResult(intent, 0);
			}else{
				DialogUtils.showToast(this, "必须输入卡号，持卡人，手机号中的其中一项");
			}
			break;
		case R.id.cancle:
			this.finish();
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "会员卡选择";
		actionVisible = false;
		bindViews();
	}
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_membership_check);
	}
	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
}
