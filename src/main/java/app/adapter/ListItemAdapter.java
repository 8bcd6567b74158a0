/*
 * Shows an item table with name, category, price and amount columns, each value cell a quarter of
 * the screen wide, and opens a sales detail screen on tap. setDate, setQueryType and setSourceType
 * only store values that are sent as that screen's extras; sourceType 1 also relabels one header.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import app.order3.AppUtil;
import app.order3.StringUtils;

import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.List_Item_Detail;

import java.util.Map;

public class ListItemAdapter extends AccountListAdapter {
	private int type = 0;
	private int sourceType;
	private Context context5;

	public ListItemAdapter(Context context) {
		super(context);
		context5 = context;
	}

	/**
	 * Stores the value only in type, which is sent as the detail screen's type extra. The
	 * superclass setter is not called, so titleOffset does not change through this method.
	 */
	@Override
	public void setTitleOffset(int charAt) {
		type = charAt;
	}

	@Override
	public void fillRow(String[] data) {
		super.fillRow(data);
		headerCells[0].setVisibility(View.GONE);
		headerCells[1].setText(data[0]);
		headerCells[2].setText(data[1]);
		headerCells[2].setWidth(screenWidth / 4);
		// Header cell 3 takes data[5] and cell 4 takes data[2], matching the price and amount
		// columns bound in onRowBound.
		headerCells[3].setText(data[5]);
		headerCells[3].setWidth(screenWidth / 4);
		headerCells[4].setText(data[2]);
		headerCells[4].setWidth(screenWidth / 4);
		headerCells[5].setVisibility(View.GONE);
		headerCells[6].setVisibility(View.GONE);

		if (sourceType == 1) {
			headerCells[2].setText("商品分类");
		}
	}

	private String date;
	private int queryType;

	public void setDate(String date) {
		this.date = date;
	}

	@Override
	public void onRowSelected(int position) {
		super.onRowSelected(position);
		Intent mainView = new Intent(context5, List_Item_Detail.class);
		String title = null;
		mainView.putExtra("type", this.type);
		// The title is the text of column name 1 (super users) or column name 0 that comes before
		// "编号". That marker must be present, because indexOf returns -1 without it and substring
		// then throws. For example "客户编号" gives "客户", which is sent with "销售明细" appended.
		if (BaseApplication.isSuperUser()) {
			title = rowValues[1].substring(0, rowValues[1].indexOf("编号"));
		} else {
			title = rowValues[0].substring(0, rowValues[0].indexOf("编号"));
		}
		mainView.putExtra("title", StringUtils.concat(title, "销售明细"));
		mainView.putExtra("date", date);
		mainView.putExtra("Gettype", sourceType);
		mainView.putExtra("queryType", queryType);
		mainView.putExtra("keyword", getItem(position).get(rowValues[6]));
		context5.startActivity(mainView);
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
	}

	public void setSourceType(int type) {
		this.sourceType = type;
	}

	@Override
	public void onRowBound(RowHolder holder, int position) {
		holder.accountNo.setVisibility(View.GONE);
		holder.accountName.setText(getItem(position).get(rowValues[0]));
		holder.comp.setText(getItem(position).get(rowValues[1]));

		holder.comp.setWidth(screenWidth / 4);
		// The price uses PRICE_SCALE and is never masked; only the amount in text2 depends on
		// showAmount.
		holder.text1.setText(AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[5]), StringUtils.PRICE_SCALE));
		holder.text1.setWidth(screenWidth / 4);
		holder.text2.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[2])) : "***");
		holder.text2.setWidth(screenWidth / 4);
		holder.text3.setVisibility(View.GONE);
		holder.text4.setVisibility(View.GONE);
		holder.todaySales.setVisibility(View.GONE);
		holder.priceRate.setVisibility(View.GONE);
	}

	@Override
	public void updateFooter(SparseArray<String> summary, int size) {
		super.updateFooter(summary, size);
		footerCells[0].setWidth(screenWidth / 4);
		footerCells[1].setWidth(screenWidth / 4);
		footerCells[2].setWidth(screenWidth / 4);
		// When there are rows, footer cell 1 is replaced by summary entry 1.
		if (getCount() > 0) {
			footerCells[1].setText(summary.get(1));
		}
	}
}
