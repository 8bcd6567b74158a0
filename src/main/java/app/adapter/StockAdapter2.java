/*
 * Binds a two-value stock list: a name and a formatted amount. When hosted in the Stock_List
 * activity, amounts also need cost permission. The header keeps cells 1 to 3 visible, puts the two
 * column names in cells 1 and 3, blanks cell 2 and hides cell 0, so the amount in text1 lines up
 * under its label.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import app.order3.AppUtil;

import com.fensatra.t1fy.activity.Stock_List;

public class StockAdapter2 extends AccountListAdapter {
    private Context context;
    public StockAdapter2(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void fillRow(String[] columns) {
        super.fillRow(columns);
        // The host screen decides the masking, so the same adapter shows amounts freely elsewhere.
        if(context instanceof Stock_List){
            showAmount = showAmount && showCost;
        }
        this.rowValues = columns;
        for (int i = 0; i < headerCells.length; i++) {
            // Only the first four header cells are touched. Cells 1 and 3 get labels and cell 2 is
            // blanked, because the rows also leave comp and text2 empty.
            if (i < 4) {
                headerCells[i].setVisibility(View.VISIBLE);
                if (i == 1) {
                    headerCells[i].setText(columns[0]);
                } else if (i == 3) {
                    headerCells[i].setText(columns[1]);
                } else {
                    headerCells[i].setText("");
                }
            }
        }
        headerCells[0].setVisibility(View.GONE);//第一列隐藏（账套编号）
    }

    @Override
    public void onRowBound(RowHolder holder, int position) {

        holder.accountNo.setVisibility(View.GONE);
            holder.accountName.setText(getItem(position).get(rowValues[0]));
	        // The blank cells act as spacers that keep the amount under its header.
	        holder.comp.setText("");
	        holder.text1.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[1])) : "***");
            holder.text2.setText("");
            holder.text3.setVisibility(View.GONE);
            holder.text4.setVisibility(View.GONE);
        //        本页面不需要这两列
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
    }

}
