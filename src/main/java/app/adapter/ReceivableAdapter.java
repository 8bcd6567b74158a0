/*
 * Shows receivable accounts, using a ledger layout when titleOffset is 13 and a five-column layout
 * otherwise. fillRow lets the base fill the header first and then rewrites it. onRowBound looks up
 * each cell by the header names kept in rowValues, and a tap opens the ledger detail only in mode
 * 13.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.order3.AppUtil;
import app.order3.StringUtils;
import com.fensatra.t1fy.activity.Daily_Pay_In_ItemDetail;

public class ReceivableAdapter extends AccountListAdapter {
    private Context context8;

    public ReceivableAdapter(Context context) {
        super(context);
        context8 = context;
    }

    @Override
    public void fillRow(String[] rows) {
        super.fillRow(rows);
        headerCells[0].setVisibility(View.GONE);
        // Mode 13 shows names 2, 3, 5 and 6, adding a "(元)" suffix to the amount titles, and puts
        // a fixed title in cell 3, whose row value comes from name 4.
        if (titleOffset == 13) {
            headerCells[1].setText(rows[2]);
            headerCells[2].setText(StringUtils.join(rows[3], "(元)"));
            headerCells[3].setText("本期应收(元)");
            headerCells[4].setText(StringUtils.join(rows[5], "(元)"));
            headerCells[5].setText(StringUtils.join(rows[6], "(元)"));
            headerCells[6].setVisibility(View.GONE);
        } else {
            // The other mode shows names 0 to 4 in cells 1 to 5.
            headerCells[1].setText(rows[0]);
            headerCells[2].setText(rows[1]);
            headerCells[3].setText(rows[2]);
            headerCells[4].setText(rows[3]);
            headerCells[5].setText(rows[4]);
            headerCells[5].setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        // The keyword comes from name 0, which the ledger row itself does not display.
        if (titleOffset == 13) {
            // 总账明细
            Intent intent = new Intent(context8, Daily_Pay_In_ItemDetail.class);
            intent.putExtra("type", 13);
            intent.putExtra("title", "应收总账明细");
            intent.putExtra("keyword", getItem(position).get(rowValues[0]));
            context8.startActivity(intent);
        }
    }

    @Override
    public void onRowBound(RowHolder holder, int position) {
        // In mode 13 every shown value after the name is an amount masked by showAmount. In the
        // other mode, name 1 is plain text and names 2 to 4 are masked amounts.
        if (titleOffset == 13) {
            holder.accountName.setText(getItem(position).get(rowValues[2]));
            holder.comp.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[3])) : "***");
            holder.text1.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[4])) : "***");
            holder.text2.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[5])) : "***");
            holder.text3.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[6])) : "***");
        } else {
            holder.accountName.setText(getItem(position).get(rowValues[0]));
            holder.comp.setText(getItem(position).get(rowValues[1]));
            holder.text1.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[2])) : "***");
            holder.text2.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[3])) : "***");
            holder.text3.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[4])) : "***");
        }
        // These cells are hidden in both modes.
        holder.accountNo.setVisibility(View.GONE);
        holder.text4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }
}
