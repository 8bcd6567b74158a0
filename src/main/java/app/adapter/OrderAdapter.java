/*
 * Specialises AccountListAdapter for lists whose layout depends on titleOffset. Modes 16, 17, 19
 * and 20 each get their own header, row and footer arrangement, and other values use a generic
 * one. fillRow stores the header names in rowValues, and these serve as keys into each row's map
 * in onRowBound and onRowSelected, so fillRow must run before rows are bound or tapped. A tap
 * opens a detail screen in modes 16 and 19 and in the generic mode; this class opens nothing for
 * 17 and 20.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.StringUtils;
import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.Daily_Pay_In_ItemDetail;
import com.fensatra.t1fy.activity.Sales_Order_Detail;

import java.util.Map;

public class OrderAdapter extends AccountListAdapter {
    /**
     * Passed through unchanged to every detail screen this adapter opens.
     */
    private int queryType;
    /**
     * Used to start the detail activities and to build the permission check.
     */
    private Context context9;

    public OrderAdapter(Context context) {
        super(context);
        context9 = context;
    }

    @Override
    public void fillRow(String[] rows) {
        // The first header cell is hidden in every mode.
        headerCells[0].setVisibility(View.GONE);
        rowValues = rows;
        // Mode 20 reorders the header to line up with onRowBound: cells 1 to 5 show names 3, 1, 0,
        // 4 and 2, and every later cell is hidden.
        if (titleOffset == 20) {
            headerCells[1].setText(rows[3]);
            headerCells[2].setText(rows[1]);
            headerCells[3].setText(rows[0]);
            headerCells[4].setText(rows[4]);
            headerCells[5].setText(rows[2]);
            for (int i = 6; i < headerCells.length; i++) {
                headerCells[i].setVisibility(View.GONE);
            }
        } else {
            // Cell i shows name i-1, and cells past the names are hidden; for example, 5 names
            // fill cells 1 to 5 and hide the rest.
            for (int i = 1; i < headerCells.length; i++) {
                if (i <= rows.length) {
                    headerCells[i].setText(rows[i - 1]);
                } else {
                    headerCells[i].setVisibility(View.GONE);
                }
            }
            // Mode 16 shows a name and two third-width amount columns, so cell 3 gets a fixed
            // title and cell 4 is hidden, matching the row and footer widths.
            if (titleOffset == 16) {
                headerCells[2].setWidth(screenWidth / 3);
                headerCells[3].setWidth(screenWidth / 3);
                headerCells[3].setText("应付金额");
                headerCells[4].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        // Mode 16 opens the receivable detail keyed by the row's value under name 3.
        if (titleOffset == 16) {
            Intent intent = new Intent(context9, Daily_Pay_In_ItemDetail.class);
            intent.putExtra("type", 16);
            intent.putExtra("queryType", queryType);
            intent.putExtra("title", "客户应收明细");
            intent.putExtra("keyword", getItem(position).get(rowValues[3]));
            context9.startActivity(intent);
        } else if (titleOffset == 19) {
            // 销售订单列表
            PermissionManager pm = new PermissionManager(context9, "order_type_conf");
            pm.setOrderTypeId(6);
            pm.setPermissionListener(new PermissionManager.PermissionListener() {

                @Override
                public void onLoaded(Map<String, Boolean> resultMap) {
                    if (resultMap.get("查看")) {
                        Intent intent = new Intent(context9, Sales_Order_Detail.class);
                        // Keyword and order date come from names 0 and 1, and the mode itself is
                        // passed as category.
                        intent.putExtra("keyword", getItem(position).get(rowValues[0]));
                        intent.putExtra("ordertype", "销售订单");
                        intent.putExtra("orderdate", getItem(position).get(rowValues[1]));
                        intent.putExtra("queryType", queryType);
                        intent.putExtra("category", titleOffset);
                        intent.putExtra("title", "销售订单明细");
                        context9.startActivity(intent);
                    } else {
                        DialogUtils.showToastRes(context9, R.string.author_forbidden);
                    }
                }
            });
        } else if (titleOffset != 17 && titleOffset != 20) {
            // The generic mode takes keyword, order type and date from names 3, 1 and 0.
            Intent intent = new Intent(context9, Sales_Order_Detail.class);
            intent.putExtra("keyword", getItem(position).get(rowValues[3]));
            intent.putExtra("ordertype", getItem(position).get(rowValues[1]));
            intent.putExtra("orderdate", getItem(position).get(rowValues[0]));
            intent.putExtra("queryType", queryType);
            intent.putExtra("title", "客户应收明细");
            context9.startActivity(intent);
        }
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    @Override
    public void onRowBound(RowHolder holder, int position) {
        // Each mode fills the row cells from its own choice of header names and hides the unused
        // cells; showAmount replaces amount values with "***". The generic mode sets nothing here.
        if (titleOffset == 17) {
            holder.accountNo.setVisibility(View.GONE);
            holder.accountName.setText(getItem(position).get(rowValues[0]));
            holder.comp.setText(getItem(position).get(rowValues[1]));
            holder.text1.setText(getItem(position).get(rowValues[2]));
            holder.text2.setText(getItem(position).get(rowValues[3]));
            holder.text3.setText(getItem(position).get(rowValues[4]));
            holder.text4.setVisibility(View.GONE);
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
        } else if (titleOffset == 20) {
            holder.accountNo.setVisibility(View.GONE);
            // Mode 20 binds names 3, 1, 0, 4 and 2, the same order fillRow gave its header.
            holder.accountName.setText(getItem(position).get(rowValues[3]));
            holder.comp.setText(getItem(position).get(rowValues[1]));
            holder.text1.setText(getItem(position).get(rowValues[0]));
            holder.text2.setText(getItem(position).get(rowValues[4]));
            holder.text3.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[2])) : "***");
            holder.text4.setVisibility(View.GONE);
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
        } else if (titleOffset == 19) {
            holder.accountNo.setVisibility(View.GONE);
            holder.accountName.setText(getItem(position).get(rowValues[0]));
            holder.comp.setText(getItem(position).get(rowValues[1]));
            holder.text1.setText(getItem(position).get(rowValues[2]));
            // Formatted to StringUtils.AMOUNT_SCALE and shown even when showAmount is false; only
            // text3 is masked.
            holder.text2.setText(AppUtil.formatAmount(getItem(position).get(rowValues[3]), StringUtils.AMOUNT_SCALE));
            holder.text3.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[4])) : "***");
            holder.text4.setVisibility(View.GONE);
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);

        } else if (titleOffset == 16) {
            // Mode 16 shows a name and two amounts, each amount at third width to match the
            // header.
            holder.accountNo.setVisibility(View.GONE);
            holder.accountName.setText(getItem(position).get(rowValues[0]));
            holder.comp.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[1])) : "***");
            holder.comp.setWidth(screenWidth / 3);
            holder.text1.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[2])) : "***");
            holder.text1.setWidth(screenWidth / 3);
            holder.text2.setVisibility(View.GONE);
            holder.text3.setVisibility(View.GONE);
            holder.text4.setVisibility(View.GONE);
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateFooter(SparseArray<String> footers, int span) {
        // The base footer runs first, so the width and text changes below take precedence.
        super.updateFooter(footers, span);
        if (titleOffset == 16) {
            footerCells[0].setWidth(screenWidth / 3);
            footerCells[1].setWidth(screenWidth / 3);
        } else if (titleOffset == 19 && getCount() > 0) {
            footerCells[2].setText(footers.get(2));
        }
    }
}
