/*
 * Shows stock rows as a name, two quantities each hidden behind its own per-user setting, and a
 * unit, using third-width columns. The settings are read once in the constructor, so a change
 * applies only to an adapter created afterwards.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.order3.AppUtil;
import app.order3.StringUtils;
import com.fensatra.t1fy.activity.BaseApplication;

import java.util.HashMap;

public class StockAdapter extends AccountListAdapter {
    private Context context10;
    private boolean showStock2, showVail;

    public StockAdapter(Context context) {
        super(context);
        context10 = context;
        // The preferences file name joins getZtName and getUserName, so each pair has its own
        // settings; "showstock" defaults to on and "isshowvail" to off.
        SharedPreferences pre = context.getSharedPreferences(StringUtils.join(BaseApplication.getZtName(), BaseApplication.getUserName()), Context.MODE_PRIVATE);
        showStock2 = pre.getBoolean("showstock", true);
        showVail = pre.getBoolean("isshowvail", false);
    }

    @Override
    public void fillRow(String[] rows) {
        super.fillRow(rows);
        headerCells[0].setVisibility(View.GONE);
        headerCells[1].setWidth(screenWidth / 3);
        headerCells[2].setWidth(screenWidth / 3);
        headerCells[3].setWidth(screenWidth / 3);
    }

    @Override
    public void onRowBound(RowHolder holder, int position) {
        holder.accountNo.setVisibility(View.GONE);
        // Relies on the item being a HashMap, since the cast fails otherwise.
        holder.accountName.setText((CharSequence) ((HashMap) getItem(position)).get(rowValues[1]));
        holder.accountName.setWidth(screenWidth / 3);
        holder.comp.setWidth(screenWidth / 3);
        // Name 3 is shown only when "showstock" is on, and name 2 only when "isshowvail" is on;
        // otherwise "***" is shown.
        if (!showStock2) {
            holder.text1.setText("***");
        } else {
            holder.text1.setText(AppUtil.formatAmount(getItem(position).get(rowValues[3]), StringUtils.AMOUNT_SCALE));
        }
        if (showVail) {
            holder.comp.setText(AppUtil.formatAmount(getItem(position).get(rowValues[2]), StringUtils.AMOUNT_SCALE));
        } else {
            holder.comp.setText("***");
        }
        holder.text1.setWidth(screenWidth / 3);
        // The unit comes from the fixed key "单位", not from the header names.
        holder.text2.setText(getItem(position).get("单位"));
        holder.text3.setVisibility(View.GONE);
        holder.text4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }
}
