/*
 * Hosts ScanPreferenceFragment in the content container of the activity_qrcodeset layout, titled
 * from the "title" extra.
 */
package com.fensatra.t1fy.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.fensatra.resources.R;

import app.order2.ScanPreferenceFragment;

public final class PreferencesActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getIntent().getStringExtra("title");
		actionVisible = false;

		Fragment fragment = new ScanPreferenceFragment();
		// All of the intent's extras are passed on unchanged as the fragment's arguments.
		fragment.setArguments(getIntent().getExtras());

		// replace, not add, so the container holds only the fragment created in this onCreate
		// call.
		getFragmentManager().beginTransaction()
			.replace(R.id.content, fragment)
			.commit();
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_qrcodeset);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
}
