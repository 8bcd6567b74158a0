/*
 * Hides the account number in the header and widens header cell 2 to half the screen. Each row
 * then shows the name from column 0 and the amount from column 2 in a half-width cell, and hides
 * the other cells.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import app.order3.AppUtil;

//只显示名称和金额两列
public class SimpleReportAdapter extends AccountListAdapter {

	public SimpleReportAdapter(Context context) {
		super(context);
	}


	@Override
    public void fillRow(String[] columns) {
        super.fillRow(columns);
        headerCells[0].setVisibility(View.GONE);//第一列隐藏（账套编号）
        // Half of the screen, so the amount column lines up with holder.comp in onRowBound.
        headerCells[2].setWidth(screenWidth / 2);
    }

	@Override
	public void onRowBound(RowHolder holder, int position) {
		holder.accountName.setText(getItem(position).get(rowValues[0]));
		holder.comp.setWidth(screenWidth / 2);
		// Column 1 is skipped. The amount is read from column 2 and masked unless showAmount.
		holder.comp.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[2])) : "***");
		holder.text1.setVisibility(View.GONE);
		holder.text2.setVisibility(View.GONE);
		holder.text3.setVisibility(View.GONE);
		holder.accountNo.setVisibility(View.GONE);
		holder.text4.setVisibility(View.GONE);
		holder.todaySales.setVisibility(View.GONE);
		holder.priceRate.setVisibility(View.GONE);
	}
	
}
