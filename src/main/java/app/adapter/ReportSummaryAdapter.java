/*
 * Binds summary rows whose seven columns are taken in order from the names in rowValues. The sixth
 * column is formatted to AMOUNT_SCALE, and the seventh is masked with "***" unless showAmount is
 * set. For titleOffset 22 the header step also makes amounts depend on cost permission, and the
 * footer fills an extra cell when there are rows.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import app.order3.AppUtil;
import app.order3.StringUtils;

public class ReportSummaryAdapter extends AccountListAdapter {

    public ReportSummaryAdapter(Context context) {
        super(context);
    }

	@Override
	public void fillRow(String[] columns) {
		super.fillRow(columns);
		if (titleOffset == 22) {
			// Can only clear the flag. Once cleared, rows bound afterwards show "***" in text4.
			showAmount = showAmount && showCost;
		}
	}

	@Override
	public void onRowBound(RowHolder holder, int position) {
		holder.accountNo.setText(getItem(position).get(rowValues[0]));
		holder.accountName.setText(getItem(position).get(rowValues[1]));
		holder.comp.setText(getItem(position).get(rowValues[2]));
		holder.text1.setText(getItem(position).get(rowValues[3]));
		holder.text2.setText(getItem(position).get(rowValues[4]));
		// Only text3 and text4 are formatted as numbers. The first five columns are shown as
		// stored.
		holder.text3.setText(AppUtil.formatAmount(getItem(position).get(rowValues[5]), StringUtils.AMOUNT_SCALE));
		if (showAmount) {
			holder.text4.setText(AppUtil.formatAmount(getItem(position).get(rowValues[6])));
		}else {
			holder.text4.setText("***");
		}
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
	}

    @Override
    public void updateFooter(SparseArray<String> footers, int count) {
        super.updateFooter(footers, count);        
        // The fourth footer cell is filled only when the list is non-empty.
        if (getCount() > 0) {
        	footerCells[3].setText(footers.get(3));
        }
	}
    
	
}
