/*
 * Collects search values for membership cards and opens MemberShipResult with them as the "unit",
 * "cardno", "cardhost" and "telphone" extras. Tapping the contact row opens Customer_Manage in
 * choice mode, and the chosen unit's name comes back through onActivityResult into the unit field.
 * Reset clears all four fields. The "choice" extra is not set here, so MemberShipResult runs in
 * browse mode.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.fensatra.resources.R;

public class MemberShipSearch extends BaseActivity implements OnClickListener {
	private EditText unitInput;
	private EditText cardNoInput;
	private EditText cardHostInput;
	private EditText telphoneInput;
	private Button searchButton;
	private Button resetButton;

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_membershi_search);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filterVisible = false;
		actionVisible = false;
		titleClickable = false;
		title = "会员卡查询";
		initViews();
	}

	private void initViews() {
		unitInput = (EditText) findViewOrThrow(R.id.business);
		telphoneInput = (EditText) findViewOrThrow(R.id.telphone);
		cardNoInput = (EditText) findViewOrThrow(R.id.cardno);
		cardHostInput = (EditText) findViewOrThrow(R.id.cardhost);
		searchButton = (Button) findViewOrThrow(R.id.search);
		resetButton = (Button) findViewOrThrow(R.id.reset);
		searchButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		findViewOrThrow(R.id.contactlayout).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result code of 1 is accepted, not Activity.RESULT_OK. The name is read from the
		// "名称" extra.
		if (resultCode == 1) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				unitInput.setText(bundle.getString("名称"));
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search) {
			Intent intent = new Intent(this, MemberShipResult.class);
			// Empty fields are sent as empty strings, not left out.
			intent.putExtra("unit", unitInput.getText().toString());
			intent.putExtra("cardno", cardNoInput.getText().toString());
			intent.putExtra("cardhost", cardHostInput.getText().toString());
			intent.putExtra("telphone", telphoneInput.getText().toString());
			startActivity(intent);
		} else if (v.getId() == R.id.contactlayout) {
			Intent intent = new Intent(this, Customer_Manage.class);
			intent.putExtra("Custchoice", true);
			intent.putExtra("title", "往来单位列表");
			intent.putExtra("custtype", 3);
			// The request code 0 is not checked in onActivityResult; the result code alone
			// decides.
			startActivityForResult(intent, 0);
		} else if (v.getId() == R.id.reset) {
			unitInput.setText("");
			cardNoInput.setText("");
			cardHostInput.setText("");
			telphoneInput.setText("");
		}

	}
}
