/*
 * Lays out a four-column table whose header and row cells each take a quarter of the screen width,
 * reading each row map through the column keys passed to fillRow. fillRow must run before rows are
 * bound, because it stores those keys in rowValues and may turn amounts visible. Tapping a row
 * opens the pay-in detail screen unless setClickable(false) was called.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.order3.AppUtil;
import app.order3.StringUtils;

import com.fensatra.t1fy.activity.Daily_Pay_In_ItemDetail;
import com.fensatra.t1fy.activity.TrafficStatistics;

import java.util.Map;

public class DailyPayAdapter extends AccountListAdapter {
	private Context context6;

	public DailyPayAdapter(Context context) {
		super(context);
		context6 = context;
	}

	@Override
	public void fillRow(String[] data) {
		super.fillRow(data);

		// Inside TrafficStatistics amounts are always shown, whatever showAmount held before.
		if (context6 instanceof TrafficStatistics) {
			showAmount = true;
		}
		rowValues = data;
		headerCells[0].setVisibility(View.GONE);
		headerCells[1].setText(data[0]);
		headerCells[2].setWidth(screenWidth / 4);
		headerCells[4].setText(data[3]);
		// For offset 6 the second and third headers are built from the first two characters of
		// data[1] and data[2]. Each must be at least two characters long, or substring throws.
		if (titleOffset == 6) {
			headerCells[2].setText(StringUtils.concat("当日", data[1].substring(0, 2)));
			headerCells[3].setText(StringUtils.concat("当日", data[2].substring(0, 2)));
		} else if (titleOffset == 7) {
			headerCells[2].setText("当日应付");
			headerCells[3].setText("当日已付");
			headerCells[4].setText("应付余额");

		}
		headerCells[3].setWidth(screenWidth / 4);

		headerCells[4].setVisibility(View.VISIBLE);
		headerCells[4].setWidth(screenWidth / 4);
		// Offset 30 rewrites cells 1 to 4 with data[0] to data[3] as given.
		if (titleOffset == 30) {
			headerCells[1].setText(data[0]);
			headerCells[2].setText(data[1]);
			headerCells[3].setText(data[2]);
			headerCells[4].setText(data[3]);
		}

	}

	private String date;

	public void setDate(String date) {
		this.date = date;
	}

	private boolean plainValues;
	private boolean clickable = true;

	public void setPlainValues(boolean plain) {
		this.plainValues = plain;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	@Override
	public void onRowSelected(int position) {
		super.onRowSelected(position);
		if (clickable) {
			Intent mainView = new Intent(context6, Daily_Pay_In_ItemDetail.class);
			// The detail screen receives titleOffset as its type; offset 7 gets the supplier title
			// and any other offset the customer title.
			mainView.putExtra("type", this.titleOffset);
			if (titleOffset == 7) {
				mainView.putExtra("title", "供应商应付明细");
			} else {
				mainView.putExtra("title", "客户应收明细");
			}
			mainView.putExtra("date", date);
			// The keyword is the row's value under the fifth column key, so the array given to
			// fillRow needs at least five entries.
			mainView.putExtra("keyword", getItem(position).get(rowValues[4]));
			context6.startActivity(mainView);
		}
	}

	@Override
	public void onRowBound(RowHolder holder, int position) {
		holder.accountName.setText(getItem(position).get(rowValues[0]));

		if (plainValues) { // 不用金额来显示
			holder.comp.setText(getItem(position).get(rowValues[1]));
			holder.text1.setText(getItem(position).get(rowValues[2]));
			holder.text2.setText(getItem(position).get(rowValues[3]));
		} else {
			// Amounts go through AppUtil.formatAmount only when showAmount is true; otherwise
			// "***" hides them.
			holder.comp.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[1])) : "***");
			holder.text1.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[2])) : "***");
			holder.text2.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[3])) : "***");
		}
		// On a 1080-pixel screen each of these cells is 270 pixels wide, matching the header
		// columns set in fillRow.
		holder.comp.setWidth(screenWidth / 4);
		holder.text1.setWidth(screenWidth / 4);
		holder.text2.setWidth(screenWidth / 4);
		holder.text3.setVisibility(View.GONE);
		holder.accountNo.setVisibility(View.GONE);
		holder.text4.setVisibility(View.GONE);
		holder.todaySales.setVisibility(View.GONE);
		holder.priceRate.setVisibility(View.GONE);
	}

	@Override
	protected void bindFooter(View footerView) {
		super.bindFooter(footerView);
		footerCells[0].setWidth(screenWidth / 4);
		footerCells[1].setWidth(screenWidth / 4);
		footerCells[2].setWidth(screenWidth / 4);
		footerCells[3].setWidth(screenWidth / 4);
	}

}
