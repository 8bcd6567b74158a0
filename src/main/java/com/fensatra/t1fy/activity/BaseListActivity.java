/*
 * List screen on top of BaseActivity. It loads the basic_statistic layout, sets up the toolbar and
 * XListView, and turns the children of select_layout into an exclusive selection strip whose
 * choice is kept in selectedIndex. Pulling to load more calls onRefresh. Loading results and
 * errors stop the list's load-more and refresh states and set its footer text. Subclasses attach
 * their adapter in bindAdapter, which runs last in onPostCreate.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.order3.DialogUtils;
import app.order3.StringUtils;
import app.adapter.AccountListAdapter;

import views.XListView;

public abstract class BaseListActivity extends BaseActivity {
	protected XListView listView;
	/**
	 * Read in onPostCreate, so it must be set before then, e.g. in a subclass onCreate.
	 */
	protected boolean selectLayoutEnabled = true; // 是否显示选择区域
	/**
	 * Applied to the list in onPostCreate and again on each showLoadingDialog.
	 */
	protected boolean pullLoadEnabled;
	
	/**
	 * 选择区域中选中的第几项
	 */
	protected int selectedIndex = 0; 
	protected String emptyHint = "";
	/**
	 * View id of the highlighted strip child; starts as R.id.today when the strip is enabled.
	 */
	private int selectedId = 0;
	protected String helpText = ""; // 帮助信息
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Scrolls one row past the first visible position, only when that position is above 0.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { // 上箭头
			if (listView != null && listView.getFirstVisiblePosition() > 0) {
				listView.smoothScrollToPosition(listView.getFirstVisiblePosition() - 1);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { // 下箭头
			// Scrolls one row past the last visible position while it is below the list's count.
			if (listView != null && listView.getLastVisiblePosition() < listView.getCount()) {
				listView.smoothScrollToPosition(listView.getLastVisiblePosition() + 1);
			}
		}
		// Still calls the base handler, which sends the scanner key-up broadcast.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.basic_statistic);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = (XListView) findViewOrThrow(R.id.listView);
		// Set after super.onCreate but before onPostCreate reads them, so they override the base
		// defaults.
		titleClickable = false;
		actionVisible = true;
		filterVisible = true;
		actionIcon = R.drawable.helpicon;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Pull-to-refresh is off; load-more calls this activity's onRefresh, while the list's own
		// onRefresh does nothing.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(pullLoadEnabled);
		listView.setXListViewListener(new XListView.XListViewListener() {
			@Override
			public void onLoadMore() {
				BaseListActivity.this.onRefresh();
			}

			@Override
			public void onRefresh() {

			}
		});
		LinearLayout layout = (LinearLayout) findViewOrThrow(R.id.select_layout);
		if (!selectLayoutEnabled) {
			layout.setVisibility(View.GONE);
		} else {
			selectedId = R.id.today;
			for (int i = 0; i < layout.getChildCount(); i++) {
				// Copy of the loop index for the listener. Example: tapping the third child sets
				// selectedIndex to 2.
				final int j = i;
				layout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Re-tapping the selected child only repaints it; a new choice clears the
						// old highlight, records the id and index, and resets the footer.
						view.setBackgroundColor(0xfff3f3f3);
						if (view.getId() != selectedId) {
							findViewOrThrow(selectedId).setBackgroundColor(0);
							selectedId = view.getId();
							selectedIndex = j;
							resetHeaderAdapter();
						}
					}
				});
			}
		}
		// Called last, after the list and strip listeners exist.
		bindAdapter();
	}

	protected abstract void bindAdapter();

	/**
	 * The "date" extra the screen was started with, or today's date formatted by
	 * StringUtils.DATE_FORMAT when there is none.
	 */
	protected String dateExtra() {
		String date = getIntent().getStringExtra("date");
		return date != null ? date : StringUtils.DATE_FORMAT.format(new Date());
	}

	/**
	 * Resets the adapter wrapped by the list's HeaderViewListAdapter
	 */
	protected void resetHeaderAdapter() {
		// Acts only when the list wrapped its adapter in a HeaderViewListAdapter.
		if (listView != null && listView.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
			try {
				// Reads the wrapper's private mAdapter field; a missing field throws
				// NoSuchFieldException, which the catch below only prints.
				Field mAdapter = adapter.getClass().getDeclaredField("mAdapter");

				if (mAdapter != null) {
					mAdapter.setAccessible(true);
					Object object = mAdapter.get(adapter);
					if (object instanceof AccountListAdapter) {
						AccountListAdapter listAdapter = (AccountListAdapter) object;
						// Only an AccountListAdapter is reset, with an empty SparseArray and 1;
						// other adapters are left alone.
						listAdapter.updateFooter(new SparseArray<String>(), 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hook called on load-more; empty by default.
	 */
	protected void onRefresh() {
	}

	@Override
	public void showLoadingDialog() {
		super.showLoadingDialog();
		// Re-applies load-more each time loading starts; the footer text is set only when
		// load-more is on.
		listView.setPullLoadEnable(pullLoadEnabled);
		if (pullLoadEnabled) {
			listView.setFootText("查看更多");
		}
	}

	@Override
	public void showError(String msg) {
		super.showError(msg);
		if (listView != null) {
			listView.stopLoadMore();
			listView.stopRefresh();
		}
	}

	@Override
	public void showMessage(String msg) {
		// Does not call the base version, so this neither dismisses the loading dialog nor always
		// toasts. Example: a count of 1 or less shows the no-data footer and a toast; a count
		// above 1 only changes the footer.
		if (listView != null && listView.getCount() <= 1) {
			listView.setFootText("未能查询到需求数据");
			DialogUtils.showToast(this, msg);
		}
		if (listView != null) {
			listView.stopLoadMore();
			listView.stopRefresh();
			if (listView.getCount() > 1) {
				listView.setFootText("下面已经没有了");
			}
		}
	}

	@Override
	protected void showHelp() {
		super.showHelp();
		// Help text comes from helpText, which subclasses set.
		View helpLayout = View.inflate(this, R.layout.helpinfolayout, null);
		TextView textView = (TextView) helpLayout.findViewById(R.id.textView2);
		textView.setText(helpText);
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setView(helpLayout);
		builder.show();
	}

	@Override
	public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty) {
		// The base call ends in onStringsLoaded, which is overridden below, so the list is stopped
		// twice; repeat calls are harmless.
		super.onDataLoaded(data, columns, empty);
		if (listView != null) {
			listView.stopLoadMore();
			listView.stopRefresh();
		}
	}

	@Override
	public void onStringsLoaded(String[] strings) {
		super.onStringsLoaded(strings);
		if (listView != null) {
			listView.stopLoadMore();
			listView.stopRefresh();
		}
	}
}
