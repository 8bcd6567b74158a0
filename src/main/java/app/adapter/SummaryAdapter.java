/*
 * Shows a summary table in which the two value columns, header and footer each take a third of the
 * screen width. Offset 4 puts the amount in the first value column and masks it unless both
 * showAmount and showCost are true. Other offsets mask only the second column, and only on
 * showAmount.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import app.order3.AppUtil;
import app.order3.StringUtils;

import java.util.Map;

public class SummaryAdapter extends AccountListAdapter {

	public SummaryAdapter(Context context) {
		super(context);
		context4 = context;
	}

	private Context context4;

	@Override
	public void fillRow(String[] data) {
		super.fillRow(data);
		rowValues = data;
		headerCells[0].setVisibility(View.GONE);
		if (titleOffset == 4) {
			// Offset 4 appends "(元)" to the header of column 2.
			headerCells[2].setText(StringUtils.concat(rowValues[2], "(元)"));
		}
		headerCells[2].setWidth(screenWidth / 3);
		headerCells[3].setWidth(screenWidth / 3);
	}

	@Override
	public void onRowBound(RowHolder holder, int position) {
		holder.accountName.setText(getItem(position).get(rowValues[1]));
		// On a 1080-pixel screen this is 360 pixels, matching header cells 2 and 3.
		holder.comp.setWidth(screenWidth / 3);
		if (titleOffset == 4) {
			holder.comp.setText(showAmount && showCost ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[2])) : "***");
			holder.text1.setText(getItem(position).get(rowValues[3]));
		} else {
			holder.comp.setText(getItem(position).get(rowValues[2]));
			holder.text1.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[3])) : "***");
		}
		holder.text1.setWidth(screenWidth / 3);
		holder.text2.setVisibility(View.GONE);
		holder.text3.setVisibility(View.GONE);
		holder.accountNo.setVisibility(View.GONE);
		holder.text4.setVisibility(View.GONE);
		holder.todaySales.setVisibility(View.GONE);
		holder.priceRate.setVisibility(View.GONE);
	}

	@Override
	protected void bindFooter(View view) {
		super.bindFooter(view);
		footerCells[0].setWidth(screenWidth / 3);
		footerCells[1].setWidth(screenWidth / 3);
	}

}
