/*
 * Builds a ranking screen whose tabs depend on the user's "model" permissions: phsp, phkh and phyw
 * each add one fragment in that order. Titles are packed so that granted tabs have no gaps; with
 * no tab granted the screen shows a toast and finishes. onPostCreate is called from the callback
 * once the tabs are known.
 */
package com.fensatra.t1fy.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fensatra.resources.R;

import app.order2.GoodsRankingDetailFragment;
import app.order2.GoodsRankingSummaryFragment;
import app.order2.RankingGoodsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.order3.DialogUtils;
import app.order3.PermissionManager;

public class Ranking extends BaseTabActivity {

	private List<Fragment> fragments;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initialTab = 0;
		title = getResources().getString(R.string.ranking);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// 查询用户所有子模块功能权限
		new PermissionManager(this, "model")
			.setPermissionListener(new PermissionManager.PermissionListener() {
				@Override
				public void onLoaded(Map<String, Boolean> permissions) {
					fragments = new ArrayList<Fragment>();
					String[] rankingTabs = getResources().getStringArray(R.array.ranking_tabs);
					// Titles are filled at index tabCount: if only phkh and phyw are granted,
					// titles[0] is rankingTabs[1] and titles[1] is rankingTabs[2], and tabTitles
					// gets length 2.
					String[] titles = new String[3];
					int tabCount = 0;

					if (permissions.get("phsp")) {
						GoodsRankingSummaryFragment ranking = new GoodsRankingSummaryFragment();
						fragments.add(ranking);
						titles[0] = rankingTabs[0];
						++tabCount;
					}
			
					if(permissions.get("phkh")) {
						RankingGoodsFragment customer = new RankingGoodsFragment();
						fragments.add(customer);
						titles[tabCount] = rankingTabs[1];
						++tabCount;
					}
			
					if(permissions.get("phyw")) {
						GoodsRankingDetailFragment user = new GoodsRankingDetailFragment();
						fragments.add(user);
						titles[tabCount] = rankingTabs[2];
						++tabCount;
					}

					tabTitles = new String[fragments.size()];

					// 没有任何子模块权限
					if (tabTitles.length == 0) {
						DialogUtils.showToast(Ranking.this, "没有任何子模块权限");
						finish();
					} else {
						System.arraycopy(titles, 0, tabTitles, 0, tabCount);
						// Called by hand only once fragments and tabTitles are set.
						onPostCreate(savedInstanceState);
					}
				}
		});
		actionButtonVisible = false;
	}

	@Override
	public Fragment createFragment (int index){
		// The index follows the order in which the fragments were added, the same order as
		// tabTitles.
		return fragments.get(index);
	}
}
