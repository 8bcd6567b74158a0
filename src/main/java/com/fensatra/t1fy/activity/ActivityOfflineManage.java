/*
 * Shows two offline-mode tabs titled from a string array: tab 0 holds OfflineManageFragment and
 * any other tab holds OrderSyncFragment. It opens on the sync tab when the app is already in
 * offline mode.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fensatra.resources.R;

import app.order2.OfflineManageFragment;
import app.order2.OrderSyncFragment;

/**
 * 离线管理
 *
 */
public class ActivityOfflineManage extends BaseTabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "离线模式";
		actionVisible = false;
		tabTitles = getResources().getStringArray(R.array.offlie_mode);
		actionButtonVisible = false;
		initialTab = BaseApplication.isOfflineMode() ? 1 : 0;
	}

	@Override
	public Fragment createFragment(int currentTab) {
		return currentTab == 0 ? OfflineManageFragment.newInstance()
				: OrderSyncFragment.newInstance();
	}

}
