/*
 * Tabbed screen on top of BaseActivity. When a subclass sets tabTitles before onPostCreate, it
 * wires up to three tab labels, a sliding cursor under them, optional action, extra and delete
 * buttons, and a ViewPager filled by createFragment. Selecting a page recolours the labels and
 * calls the onPageSelected hook. Scrolling moves the cursor by the page offset scaled to one tab
 * width. Button clicks go to overridable hooks.
 */
package com.fensatra.t1fy.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.List;

import views.MyViewPager;

public abstract class BaseTabActivity extends BaseActivity {
	protected TabPagerAdapter pagerAdapter;
	protected MyViewPager viewPager;
	protected String[] tabTitles;
	private TextView[] tabViews;
	private View cursorView;
	private LinearLayout.LayoutParams cursorParams;
	private int currentTab = 0;
	private int cursorWidth = 0;
	/**
	 * Replaced by tabTitles.length in onPostCreate and divides the screen width for the cursor.
	 */
	protected int tabCount = 2;
	protected String actionText = "";
	protected boolean actionButtonVisible = true;
	/**
	 * Page selected after the adapter is set; the default is the second tab.
	 */
	protected int initialTab = 1;
	protected boolean showExtraButtons = false;

	/**
	 * Recomputes the cursor width for the new screen width and returns to the first page.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateCursorWidth();
		viewPager.setCurrentItem(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cursorView = findViewOrThrow(R.id.cursor);
		viewPager = (MyViewPager) findViewOrThrow(R.id.viewpage);

		// actionVisible false makes the base onPostCreate hide the action-bar button.
		actionVisible = false;
		titleClickable = false;
	}

	public abstract Fragment createFragment(int position);

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Nothing below runs when tabTitles is null, so no adapter is set in that case.
		if (tabTitles != null) {
			tabCount = tabTitles.length;
			// Always three slots; labels are found by resource name "tab1".."tab3", and those at
			// or past tabCount are hidden. Example: two titles hide tab3.
			tabViews = new TextView[3];
			updateCursorWidth();

			if (tabTitles.length <= 1) {
				findViewOrThrow(R.id.nagetination).setVisibility(View.GONE);
			} else {
				for (int i = 0; i < 3; i++) {
					int resId = getResources().getIdentifier(
							"tab" + (i + 1), "id", getPackageName());
					if (resId > 0) {
						tabViews[i] = (TextView) findViewOrThrow(resId);

						if (i >= tabCount) {
							tabViews[i].setVisibility(View.GONE);
						} else {
							tabViews[i].setText(tabTitles[i]);
							tabViews[i].setOnClickListener(tabClickListener);
						}
					}
				}
				// The first label starts red; the selection of initialTab then moves the red to
				// that tab.
				tabViews[0].setTextColor(0xffff0000);
			}

			Button actionButton = (Button) findViewOrThrow(R.id.actionbtn);
			actionButton.setOnClickListener(tabClickListener);
			actionButton.setText(actionText);
			actionButton.setVisibility(actionButtonVisible ? View.VISIBLE
					: View.GONE);

			if (showExtraButtons) {
				Button button = (Button) findViewOrThrow(R.id.button);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(tabClickListener);

				Button delButton = (Button) findViewOrThrow(R.id.delbtn);
				delButton.setVisibility(View.VISIBLE);
				delButton.setOnClickListener(tabClickListener);
			}

			// Registered before the adapter and initial item are set, so it can react to that
			// first selection.
			viewPager.addOnPageChangeListener(pageChangeListener);

			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
			// A limit equal to tabCount keeps every page's fragment alive.
			viewPager.setOffscreenPageLimit(tabCount);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(initialTab);
		}
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.tab1:
				viewPager.setCurrentItem(0);
				break;
			case R.id.tab2:
				viewPager.setCurrentItem(1);
				break;
			case R.id.tab3:
				viewPager.setCurrentItem(2);
				break;
			case R.id.actionbtn:
				onActionClick();
				break;
			case R.id.button:
				onButtonClick();
				break;
			case R.id.delbtn:
				onDeleteClick();
				break;
			default:
				break;
			}
		}
	};

	public void onButtonClick() {

	}

	public void onActionClick() {

	}

	public void onDeleteClick() {

	}

	/**
	 * Runs the subclass hook first, then moves the red highlight from the old tab to the new one.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			BaseTabActivity.this.onPageSelected(position);
			tabViews[currentTab].setTextColor(0xff000000);
			tabViews[position].setTextColor(0xffff0000);
			currentTab = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Example: 1080 px wide, 2 tabs, so the cursor is 540 px; at position 0 with 540 px
			// scrolled, the margin is 0 + 540 / 2 = 270.
			cursorParams.leftMargin = position * cursorWidth
					+ positionOffsetPixels / tabCount;
			cursorView.setLayoutParams(cursorParams);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private void updateCursorWidth() {
		// Guards against dividing by zero when there are no tabs; the cursor is then left as laid
		// out.
		if (tabCount > 0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Integer division: 1080 px over 3 tabs gives 360 px.
			cursorWidth = metrics.widthPixels / tabCount;
			cursorParams = (LinearLayout.LayoutParams) cursorView.getLayoutParams();
			cursorParams.width = cursorWidth;
			cursorView.setLayoutParams(cursorParams);
		}
	}

	/**
	 * Hook called with each newly selected page index; empty by default.
	 */
	public void onPageSelected(int position) {
		
	}

	private class TabPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments = new ArrayList<Fragment>();

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			// Fragments are created once, eagerly, in tab order. getItem returns the same instance each
			// time.
			for (int i = 0; i < tabCount; i++) {
				fragments.add(createFragment(i));
			}
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			// Matches the number of fragments created in the constructor.
			return tabCount;
		}
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.business_detail);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
}
