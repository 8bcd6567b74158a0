/*
 * Shows a goods purchase list in four quarter-width columns and opens the goods purchase detail
 * when a row is tapped. fillRow stores the header names in rowValues as map keys for onRowBound
 * and onRowSelected. Name 0 is never shown and only supplies the goods id.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import app.order3.AppUtil;
import app.order3.StringUtils;
import com.fensatra.t1fy.activity.List_Item_Detail;

public class PurchaseAdapter extends AccountListAdapter {
    /**
     * Passed to the detail screen together with queryType.
     */
    private String date;
    private int queryType;
    private Context context11;

    public PurchaseAdapter(Context context) {
        super(context);
        context11 = context;
    }

    @Override
    public void fillRow(String[] rows) {
        rowValues = rows;
        headerCells[0].setVisibility(View.GONE);
        // Cells 1 to 4 show names 1 to 4, skipping name 0; cells from 5 on are hidden.
        for (int i = 1; i < headerCells.length; i++) {
            if (i <= 4) {
                headerCells[i].setText(rows[i]);
                headerCells[i].setWidth(screenWidth / 4);
            } else {
                headerCells[i].setVisibility(View.GONE);
            }
        }
        // Amounts are shown only when both flags allow it; once false, this line never sets it
        // back to true.
        showAmount = showAmount && showCost;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        Intent intent = new Intent(context11, List_Item_Detail.class);
        intent.putExtra("type", titleOffset);
        intent.putExtra("queryType", queryType);
        intent.putExtra("date", date);
        intent.putExtra("title", "商品采购明细");
        // The goods id is added only when the row has a non-empty value under name 0, so an empty
        // id opens the detail without one.
        if (!"".equals(getItem(position).get(rowValues[0]))) {
            int iid = AppUtil.toInt(getItem(position).get(rowValues[0]));
            intent.putExtra("goodsid", iid);
        }
        context11.startActivity(intent);
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    @Override
    public void onRowBound(RowHolder holder, int position) {
        holder.accountNo.setVisibility(View.GONE);
        holder.accountName.setText(getItem(position).get(rowValues[1]));
        holder.comp.setText(getItem(position).get(rowValues[2]));
        holder.comp.setWidth(screenWidth / 4);
        // Formatted to StringUtils.AMOUNT_SCALE and never masked.
        holder.text1.setText(AppUtil.formatAmount(getItem(position).get(rowValues[3]), StringUtils.AMOUNT_SCALE));
        holder.text1.setWidth(screenWidth / 4);
        // Name 4 is the only column masked by showAmount; name 3 is always shown.
        holder.text2.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[4])) : "***");
        holder.text2.setWidth(screenWidth / 4);
        holder.text3.setVisibility(View.GONE);
        holder.text4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

    @Override
    public void updateFooter(SparseArray<String> footers, int span) {
        super.updateFooter(footers, span);
        // Footer cells below span get quarter width and the rest are hidden; cell 1 gets its text
        // only when there are rows.
        for (int i = 0; i < footerCells.length; i++) {
            if (i < span) {
                footerCells[i].setWidth(screenWidth / 4);
            } else {
                footerCells[i].setVisibility(View.GONE);
            }
        }
        if (getCount() > 0) {
            footerCells[1].setText(footers.get(1));
        }
    }
}
