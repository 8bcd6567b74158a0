/*
 * Shows a list of daily reports on the left and the chosen report's fragment in a frame on the
 * right. onCreate fills the list from a string array, then a PermissionManager listener delivers
 * per-report permission flags and opens the first report the user may see. Every report switch,
 * whether from that listener or from a click, goes through selectItem, which swaps fragments, sets
 * reportType and retitles the screen as name(date). showHelp and onTitleClick read reportType,
 * currentFragment and title2 afterwards, so they rely on selectItem having run first. The
 * permissions map is saved to and restored from instance state under the key "permiss".
 */
package com.fensatra.t1fy.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.SortableListAdapter;
import app.order2.LedgerFragment;
import app.order2.OrderChartFragment;
import app.order2.PieChartFragment;
import app.order2.RankingFragment;
import app.order2.ReportIndexFragment;
import app.order2.SummaryFragment;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 日报：左侧为报表列表，右侧显示所选报表
 */
public class Daily_Report extends BaseActivity {

	/**
	 * Fragment now in the frame, set by selectItem and read by showHelp and onTitleClick to get
	 * dates, rows and the ranking selection.
	 */
	private Fragment currentFragment;
	/**
	 * 报表图标名称
	 */
	private final String[] reportIcons = { "daily_money", "daily_in", "daily_pay",
			"daily_sales", "daily_purchase", "daily_cost", "daily_income",
			"daily_vanes" };

	/**
	 * 当前报表名称
	 */
	private String title2 = "";
	/**
	 * 子权限
	 */
	private static final String[] permissionKeys = { "rbzj", "rbys", "rbyf", "rbxx", "rbcg",
			"rbfy", "rbsr", "rbzb", "brsx" };
	/**
	 * Its selected position drives both the row highlight in bindView and which report selectItem
	 * opens.
	 */
	private SortableListAdapter<String> reportAdapter;

	/**
	 * Report code set by setReportType from the list position; showHelp switches on it, and the
	 * ranking and pie chart fragments receive it through setType.
	 */
	private int reportType;
	/**
	 * Permission flags keyed by the entries of permissionKeys, which are read by list position;
	 * null until the PermissionManager listener fires or saved state is restored.
	 */
	private Map<String, Boolean> permissions;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action button starts hidden; setReportType turns it on only for positions 1 to 6.
		actionVisible = false;
		titleClickable = true;
		title2 = "资金日报";
		actionIcon = R.drawable.stock_capital_occupy_list;
		final ListView listView = findViewOrThrow(R.id.listView);
		reportAdapter = new SortableListAdapter<String>(this) {

			@Override
			public int getLayoutResId() {
				return R.layout.daily_item;
			}

			@Override
			public void bindView(ViewHolder mViewHolder, int position) {
				ImageView imageView = mViewHolder.findView(R.id.imageView);
				LinearLayout linearLayout = mViewHolder.findView(R.id.layout);
				TextView tv = mViewHolder.findView(R.id.comp);
				// The selected row gets a light grey background, black text and the "_selected"
				// drawable variant; other rows get blue with white text and the plain drawable.
				// Both drawables are looked up by name at runtime, and rows at or past the eight
				// icon names keep their current image.
				if (position == getSelectedPosition()) {
					linearLayout.setBackgroundColor(0xffEEEEEE);
					tv.setTextColor(Color.BLACK);
					if (position < reportIcons.length) {
						int id = getResources().getIdentifier(
								reportIcons[position] + "_selected",
								"drawable", getPackageName());
						// getIdentifier returns 0 when no drawable has that name, so the image is
						// left unchanged.
						if (id > 0) {
							imageView.setImageResource(id);
						}
					}
				} else {
					linearLayout.setBackgroundColor(0xff1ea1fd);
					tv.setTextColor(Color.WHITE);
					if (position < reportIcons.length) {
						int id = getResources().getIdentifier(
								reportIcons[position], "drawable",
								getPackageName());
						if (id > 0) {
							imageView.setImageResource(id);
						}
					}
				}
				tv.setText(getItem(position));
			}
		};
		// Item text doubles as the fragment tag and as title2, so selectItem can only tell reports
		// apart if each name in this array is different.
		List<String> list = Arrays.asList(getResources().getStringArray(
				R.array.dayly_reports));
		reportAdapter.setItems(list);
		// The frame stays empty until onLoaded picks a report.
		if (permissions == null) {
			PermissionManager manager = new PermissionManager(this, "model");
			manager.setPermissionListener(new PermissionManager.PermissionListener() {

				@Override
				public void onLoaded(Map<String, Boolean> values) {
					permissions = values;
					// Opens the lowest position whose key is granted, e.g. with rbzj false and
					// rbys true, position 1 opens; if no key is granted, nothing is selected.
					for (int i = 0; i < permissionKeys.length; i++) {
						if (permissions.get(permissionKeys[i])) {
							reportAdapter.setSelectedPosition(i);
							reportAdapter.notifyDataSetChanged();
							selectItem(i);
							break;
						}
					}
				}
			});
		}
		listView.setAdapter(reportAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks do nothing before permissions arrive; after that, a position whose key is
				// false only shows a toast.
				if (permissions == null) {
					return;
				}
				if (permissions.get(permissionKeys[position])) {
					selectItem(position);
				} else {
					DialogUtils.showToastRes(Daily_Report.this,
							R.string.author_forbidden);
				}
			}
		});
	}

	/**
	 * Reads back the map written in onSaveInstanceState, ignoring the entry if it is missing or
	 * not a Map.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			Serializable serializable = savedInstanceState.getSerializable("permiss");
			if(serializable instanceof Map){
				permissions = (Map<String, Boolean>) serializable;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("permiss", (HashMap<String, Boolean>) permissions);
	}

	/**
	 * Maps list position to report code: 1→6, 2→7, 3→8, 4→9, 5→5, 6→3, and shows the action button
	 * for those positions. Position 0 and positions 7 and up hide the button and leave reportType
	 * at its previous value.
	 */
	private void setReportType(int position) {
		switch (position) {
		case 1:
			reportType = 6;
			actionVisible = true;
			break;
		case 2:
			reportType = 7;
			actionVisible = true;
			break;
		case 3:
			reportType = 8;
			actionVisible = true;
			break;
		case 4:
			reportType = 9;
			actionVisible = true;
			break;
		case 5:
			reportType = 5;
			actionVisible = true;
			break;
		case 6:
			reportType = 3;
			actionVisible = true;
			break;
		default:
			actionVisible = false;
			break;
		}
		// Runs after actionVisible is set, so the button matches the new report.
		updateActionButton();
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_daily_report);
	}

	@Override
	protected void initToolbar() {
		toolbar = findViewOrThrow(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	private void selectItem(int position) {
		reportAdapter.setSelectedPosition(position);
		reportAdapter.notifyDataSetChanged();
		setReportType(position);
		// Every other existing fragment is removed in this same transaction, so only the one added
		// or shown below stays in the frame.
		FragmentTransaction tFragment = getSupportFragmentManager().beginTransaction();
		// A fragment already tagged with this report's name is kept, so findFragmentByTag below
		// can reuse it with its current date and data.
		if (!StringUtils.isEmpty(getSupportFragmentManager().getFragments())) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (!reportAdapter.getItem(position).equals(fragment.getTag())) {
					tFragment.remove(fragment);
				}
			}
		}
		title2 = reportAdapter.getItem(position);
		currentFragment = getSupportFragmentManager()
				.findFragmentByTag(title2);
		// A new fragment is chosen by position: 0 summary, 1 to 4 ranking, 5 and 6 pie chart, 7
		// report index, and 8 or more ledger, which gets an empty arguments bundle.
		if (currentFragment == null) {
			if (position == 0) {
				currentFragment = new SummaryFragment();
			} else if (position < 5) {
				currentFragment = Fragment.instantiate(
						Daily_Report.this, RankingFragment.class.getName());
			} else if (position < 7) {
				currentFragment = new PieChartFragment();
			} else if(position == 7){
				currentFragment = new ReportIndexFragment();
			} else {
				currentFragment = new LedgerFragment();
				currentFragment.setArguments(new Bundle());
			}
			// Tagging with title2 lets a later selection of the same report find and reuse this
			// instance.
			tFragment.add(R.id.frame, currentFragment, title2);
		} else {
			tFragment.show(currentFragment);
		}
		// commit only schedules the transaction, so the calls below reach the fragment object
		// before it is necessarily attached.
		tFragment.commit();
		String date = null;
		// Ranking and pie chart fragments take the code from setReportType. Position 3 (code 8)
		// also turns on the ranking controls, whose selected index showHelp later sends as
		// GetType.
		if (currentFragment instanceof RankingFragment) {
			((RankingFragment) currentFragment).setType(reportType);
			if (position == 3) {
				((RankingFragment) currentFragment)
						.setControlsVisible(true);
			}
		}else if(currentFragment instanceof PieChartFragment){
			((PieChartFragment) currentFragment).setType(reportType);
		}
		// Each fragment type keeps its own date, the ledger gives its end date, and any other type
		// falls back to the application's current date; a report named X with date D is titled
		// X(D).
		if(currentFragment instanceof SummaryFragment){
			date = ((SummaryFragment) currentFragment).getDate();
		}else if(currentFragment instanceof RankingFragment){
			date = ((RankingFragment) currentFragment).getDate();
		}else if(currentFragment instanceof PieChartFragment){
			date = ((PieChartFragment) currentFragment).getDate();
		}else if(currentFragment instanceof ReportIndexFragment){
			date = ((ReportIndexFragment) currentFragment).getDate();
		}else if(currentFragment instanceof OrderChartFragment){
			date = ((OrderChartFragment) currentFragment).getDate();
		}else if(currentFragment instanceof LedgerFragment){
			date = ((LedgerFragment) currentFragment).getEndDate();
		} else {
			date = StringUtils.DATE_FORMAT.format(BaseApplication.getCurrentDate());
		}
		setTitleView(StringUtils.join(title2, "(", date, ")"));
	}

	/**
	 * Opens a detail list for the current report, switching on reportType and casting
	 * currentFragment to the type selectItem created. Codes 3 and 5 come from pie chart positions
	 * 6 and 5, and codes 6, 7, 8 and 9 come from ranking positions 1 to 4.
	 */
	@Override
	public void showHelp() {
		super.showHelp();
		Intent intent;
		switch (reportType) {
		case 3: // 销售收入总额
			intent = new Intent(this, Income_List.class);
			List<Map<String, String>> rows = ((PieChartFragment) currentFragment)
					.getData();
			// Nothing opens while the fragment has no rows; otherwise each row's s_ID becomes an
			// int in sids, in row order, sent with the fragment's date.
			if (rows != null) {
				int[] sids = new int[rows.size()];
				for (int i = 0; i < rows.size(); i++) {
					sids[i] = AppUtil.toInt(rows.get(i).get("s_ID"));
				}
				intent.putExtra("date",
						((PieChartFragment) currentFragment).getDate());
				intent.putExtra("sids", sids);
				startActivity(intent);
			}
			break;
		case 5: // 费用日报
			intent = new Intent(this, Cost_Daily_List.class);
			rows = ((PieChartFragment) currentFragment).getData();
			if (rows != null) {
				int[] sids = new int[rows.size()];
				for (int i = 0; i < rows.size(); i++) {
					sids[i] = AppUtil.toInt(rows.get(i).get("s_ID"));
				}
				intent.putExtra("date",
						((PieChartFragment) currentFragment).getDate());
				intent.putExtra("sids", sids);
				startActivity(intent);
			}
			break;
		case 6: // 每日回款统计
			intent = new Intent(this, Daily_Income.class);
			rows = ((RankingFragment) currentFragment).getRows();
			// Customer names are taken from each row's 客户名称 column, in row order, and sent as
			// custs.
			if (rows != null) {
				String[] custs = new String[rows.size()];
				for (int i = 0; i < rows.size(); i++) {
					custs[i] = rows.get(i).get("客户名称");
				}
				intent.putExtra("date",
						((RankingFragment) currentFragment).getDate());
				intent.putExtra("custs", custs);
				startActivity(intent);
			}
			break;
		case 7: // 每日应付款
			intent = new Intent(this, Daily_pay_List.class);
			rows = ((RankingFragment) currentFragment).getRows();
			if (rows != null) {
				String[] custs = new String[rows.size()];
				for (int i = 0; i < rows.size(); i++) {
					custs[i] = rows.get(i).get("客户名称");
				}
				intent.putExtra("date",
						((RankingFragment) currentFragment).getDate());
				intent.putExtra("custs", custs);
				startActivity(intent);
			}
			break;
		// Needs no rows: it sends the type, the date and the ranking fragment's selected index,
		// which Daily_Sales_List reads as GetType.
		case 8: // 每日销售前10。
			intent = new Intent(this, Daily_Sales_List.class);
			intent.putExtra("type", 8);
			intent.putExtra("date",
					((RankingFragment) currentFragment).getDate());
			intent.putExtra("GetType",
					((RankingFragment) currentFragment)
							.getSelectedIndex());
			startActivity(intent);
			break;
		case 9: // 采购每日明细
			intent = new Intent(this, Purchase_Daily.class);
			rows = ((RankingFragment) currentFragment).getRows();
			if (rows != null) {
				int[] sids = new int[rows.size()];
				for (int i = 0; i < rows.size(); i++) {
					sids[i] = AppUtil.toInt(rows.get(i).get("s_ID"));
				}
				intent.putExtra("date",
						((RankingFragment) currentFragment).getDate());
				intent.putExtra("sids", sids);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Lets the user pick a new date for the current report, starting from the same per-fragment
	 * date lookup that selectItem uses.
	 */
	@Override
	protected void onTitleClick() {
		super.onTitleClick();
		String date = null;
		if(currentFragment instanceof SummaryFragment){
			date = ((SummaryFragment) currentFragment).getDate();
		}else if(currentFragment instanceof RankingFragment){
			date = ((RankingFragment) currentFragment).getDate();
		}else if(currentFragment instanceof PieChartFragment){
			date = ((PieChartFragment) currentFragment).getDate();
		}else if(currentFragment instanceof ReportIndexFragment){
			date = ((ReportIndexFragment) currentFragment).getDate();
		}else if(currentFragment instanceof OrderChartFragment){
			date = ((OrderChartFragment) currentFragment).getDate();
		}else if(currentFragment instanceof LedgerFragment){
			date = ((LedgerFragment) currentFragment).getEndDate();
		} else {
			date = StringUtils.DATE_FORMAT.format(BaseApplication.getCurrentDate());
		}
		final String finalDate = date;
		DialogUtils.showDatePickerDialog(this, date, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// monthOfYear from the picker is zero-based like Calendar.MONTH, so it goes
				// straight into set.
				Calendar c = Calendar.getInstance(Locale.CHINA);
				c.set(year, monthOfYear, dayOfMonth);
				String date = StringUtils.DATE_FORMAT.format(c.getTime());
				Calendar current = Calendar.getInstance(Locale.CHINA);
				current.setTime(BaseApplication.getCurrentDate());
				// Accepts only dates not after the application's current date: any earlier year
				// passes, and within the same year the day of year must be less or equal. For
				// example, day 120 against a current day 118 is rejected with a toast.
				if(c.get(Calendar.YEAR) < current.get(Calendar.YEAR) || (c.get(Calendar.YEAR) == current.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) <= current.get(Calendar.DAY_OF_YEAR))){
					// Picking the date already shown does nothing; otherwise the fragment gets the
					// new date (the ledger reloads from it) and the title is rebuilt.
					if(!finalDate.equals(date)){
						if(currentFragment instanceof SummaryFragment){
							((SummaryFragment) currentFragment).setDate(date);
						}else if(currentFragment instanceof RankingFragment){
							((RankingFragment) currentFragment).setDate(date);
						}else if(currentFragment instanceof PieChartFragment){
							((PieChartFragment) currentFragment).setDate(date);
						}else if(currentFragment instanceof ReportIndexFragment){
							((ReportIndexFragment) currentFragment).setDate(date);
						}else if(currentFragment instanceof OrderChartFragment){
							((OrderChartFragment) currentFragment).setDate(date);
						}else if(currentFragment instanceof LedgerFragment){
							((LedgerFragment) currentFragment).reloadWithDate(date);
						}
						setTitleView(StringUtils.join(title2, "(", date, ")"));
					}
				} else {
					DialogUtils.showToast(Daily_Report.this, "超过允许最大时间");
				}
			}
		});
	}
}
