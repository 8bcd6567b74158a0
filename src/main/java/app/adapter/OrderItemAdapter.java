/*
 * Binds order lines in several layouts chosen by titleOffset. fillRow sets the header, and
 * onRowBound picks the matching keys out of each row map. fillRow must run first, because it
 * stores the column keys in rowValues and, for offset 9, may turn amounts off. Offsets 12, 8 and 9
 * build their header here without the superclass; all other offsets go through it.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import app.order3.AppUtil;
import app.order3.StringUtils;

import com.fensatra.t1fy.activity.List_Item_Detail;

import java.util.Map;

public class OrderItemAdapter extends AccountListAdapter {

	public OrderItemAdapter(Context context) {
		super(context);
		context7 = context;
	}

	private Context context7;

	@Override
	public void fillRow(String[] data) {
		rowValues = data;
		// Offsets 12 and 8 read up to rowValues[15], so the key array needs at least 16 entries.
		// Header cell 3 gets a fixed label because row cell text1 combines columns 11 and 12.
		if (titleOffset == 12 || titleOffset == 8) {
			headerCells[0].setText(rowValues[0]);
			headerCells[1].setText(rowValues[1]);
			headerCells[2].setText(rowValues[7]);
			headerCells[3].setText("规格/型号");
			headerCells[4].setText(rowValues[9]);
			headerCells[5].setText(rowValues[8]);
			headerCells[6].setText(rowValues[10]);
			headerCells[7].setText(rowValues[15]);

			headerCells[8].setVisibility(View.GONE);
		} else if (titleOffset == 9) {
			headerCells[0].setText(rowValues[1]);
			headerCells[1].setText(rowValues[2]);
			headerCells[2].setText(rowValues[3]);
			headerCells[3].setText("规格/型号");
			headerCells[4].setText(rowValues[6]);
			headerCells[5].setText(rowValues[7]);
			headerCells[6].setText(rowValues[11]);
			headerCells[7].setText(rowValues[12]);
			headerCells[8].setVisibility(View.GONE);
			// Once either showAmount or showCost is false, amounts stay masked on later calls too,
			// since nothing here sets showAmount back to true.
			showAmount = showAmount && showCost;
		} else {
			// Offsets other than 12, 8 and 9 keep the superclass header, and offset 7 relabels
			// cell 3 for suppliers.
			super.fillRow(data);
			if (titleOffset == 7) {
				headerCells[3].setText("供应商名称");
			}
		}
	}

	@Override
	public void onRowBound(RowHolder holder, int position) {
		// Every branch reads its column keys from rowValues and formats numbers with
		// AppUtil.formatAmount. Price columns are never masked, while amount columns show "***"
		// when showAmount is false.
		if (titleOffset == 12 || titleOffset == 8) {
			holder.accountNo.setText(getItem(position).get(rowValues[0]));
			holder.accountName.setText(getItem(position).get(rowValues[1]));
			holder.comp.setText(getItem(position).get(rowValues[7]));
			holder.text1.setText(StringUtils.concat(getItem(position).get(rowValues[11]), "/", getItem(position).get(rowValues[12])));
			holder.text2.setText(getItem(position).get(rowValues[9]));
			holder.text3.setText(AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[8]), StringUtils.PRICE_SCALE));
			holder.text4.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[10]), StringUtils.AMOUNT_SCALE) : "***");
			holder.todaySales.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[15])) : "***");
			holder.priceRate.setVisibility(View.GONE);
		} else if (titleOffset == 13) {
			holder.accountNo.setText(getItem(position).get(rowValues[0]));
			holder.accountName.setText(getItem(position).get(rowValues[1]));
			holder.comp.setText(getItem(position).get(rowValues[2]));
			holder.text1.setText(getItem(position).get(rowValues[3]));
			holder.text2.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[4])) : "***");
			holder.text3.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[5])) : "***");
			holder.text4.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[6])) : "***");
			holder.todaySales.setVisibility(View.GONE);
			holder.priceRate.setVisibility(View.GONE);
		} else if (titleOffset == 9) {
			holder.accountNo.setText(getItem(position).get(rowValues[1]));
			holder.accountName.setText(getItem(position).get(rowValues[2]));
			holder.comp.setText(getItem(position).get(rowValues[3]));
			holder.text1.setText(StringUtils.concat(getItem(position).get(rowValues[4]), "/", getItem(position).get(rowValues[5])));
			holder.text2.setText(getItem(position).get(rowValues[6]));
			holder.text3.setText(AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[7]), StringUtils.PRICE_SCALE));
			holder.text4.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[11])) : "***");
			holder.todaySales.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[12])) : "***");
			holder.priceRate.setVisibility(View.GONE);
		} else if (titleOffset == 16) {
			holder.accountNo.setText(getItem(position).get(rowValues[0]));
			holder.accountName.setText(getItem(position).get(rowValues[1]));
			holder.comp.setText(getItem(position).get(rowValues[2]));
			holder.text1.setText(getItem(position).get(rowValues[3]));
			holder.text2.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[4])) : "***");
			holder.text3.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[5])) : "***");
			holder.text4.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[6])) : "***");
			holder.todaySales.setVisibility(View.GONE);
			holder.priceRate.setVisibility(View.GONE);
		} else if (titleOffset == 6 || titleOffset == 7) {
			holder.accountNo.setText(getItem(position).get(rowValues[0]));
			holder.accountName.setText(getItem(position).get(rowValues[1]));
			holder.comp.setText(getItem(position).get(rowValues[2]));
			holder.text1.setText(getItem(position).get(rowValues[3]));
			holder.text2.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[4])) : "***");
			holder.text3.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[5])) : "***");
			holder.text4.setText(showAmount ? AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(rowValues[6])) : "***");
			holder.todaySales.setVisibility(View.GONE);
			holder.priceRate.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateFooter(SparseArray<String> summary, int size) {
		super.updateFooter(summary, size);
		// Only when the adapter sits inside List_Item_Detail and has at least one row does footer
		// cell 3 take summary entry 3.
		if (context7 instanceof List_Item_Detail && getCount() > 0) {
			footerCells[3].setText(summary.get(3));
		}
	}

}
