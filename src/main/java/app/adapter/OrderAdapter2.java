/*
 * Shows order lines as a fixed set of cells: name, spec/model joined with "/", two quantity-like
 * columns, unit price and total. The account number, today's sales and price-rate cells are
 * hidden. fillRow keeps the incoming column names as rowValues, and onRowBound uses them as keys
 * into each row map, so the header must be filled before rows are bound. Price and total are
 * masked with "***" unless showAmount is set.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import app.order3.AppUtil;
import app.order3.StringUtils;

public class OrderAdapter2 extends AccountListAdapter {

    public OrderAdapter2(Context context) {
        super(context);
    }

    @Override
    public void fillRow(String[] columns) {
        // The column names double as lookup keys into each row's map, so they are kept for
        // onRowBound.
        rowValues = columns;
        headerCells[0].setVisibility(View.GONE);//第一列隐藏（账套编号）
		// Header cells take names by column index, not in order: cell 3 gets column 9 and cell 4
		// gets column 8. This matches text1 and text2 in onRowBound.
		headerCells[1].setText(columns[7]);
	  	headerCells[2].setText("规格/型号");
	  	headerCells[3].setText(columns[9]);
        headerCells[4].setText(columns[8]);
	  	headerCells[5].setText(columns[10]);
        headerCells[6].setText("折后金额");
		headerCells[7].setVisibility(View.GONE);
		headerCells[8].setVisibility(View.GONE);
    }
	
    @Override
    public void onRowBound(RowHolder holder, int position) {
        holder.accountNo.setVisibility(View.GONE);
        holder.accountName.setText(getItem(position).get(rowValues[7]));
        // 规格/型号
        holder.comp.setText(StringUtils.join(getItem(position).get(rowValues[11]), "/", getItem(position).get(rowValues[12])));
	    holder.text1.setText(getItem(position).get(rowValues[9]));
        // The column-8 value is formatted to AMOUNT_SCALE, like the quantity columns of the detail
        // table.
        holder.text2.setText(AppUtil.formatAmount(getItem(position).get(rowValues[8]), StringUtils.AMOUNT_SCALE));
	    // Unit price uses PRICE_SCALE and the column-15 total uses default formatting. Both are
	    // masked unless showAmount.
	    holder.text3.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[10]), StringUtils.PRICE_SCALE) : "***");
	    holder.text4.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[15])) : "***");
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

    @Override
    public void updateFooter(SparseArray<String> footers, int count) {
        super.updateFooter(footers, count);
        // The extra footer cell is filled only when the list has rows.
        if (getCount() > 0) {
            footerCells[2].setText(footers.get(2));
        }

    }

}
