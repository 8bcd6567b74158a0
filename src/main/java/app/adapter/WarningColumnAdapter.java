/*
 * Shows a warning table whose columns can be switched on and off. columnVisible flags the columns,
 * and the visible ones are packed to the left in both header and rows. setShows replaces the
 * flags, rebuilds the header and redraws. All flags start false, so nothing shows until setShows
 * is called.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.order3.AppUtil;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import java.util.Map;

public class WarningColumnAdapter extends AccountListAdapter {
	private boolean[] columnVisible;
	private boolean fullColumns = false;
	private String[] columnNames;

	public WarningColumnAdapter(Context context, boolean isSuperUser) {
		super(context);

		this.fullColumns = isSuperUser;

		columnNames = context.getResources().getStringArray(R.array.warningColumn);

		if (!isSuperUser) { // 保留前6项和最后一项
			// The trimmed array has one slot fewer than the resource; with 8 names it holds 7,
			// which are names 0 to 5 and then name 7.
			String[] tmpColumnNames = new String[columnNames.length - 1];
			System.arraycopy(columnNames, 0, tmpColumnNames, 0, 6);
			tmpColumnNames[6] = columnNames[columnNames.length - 1];
			columnNames = tmpColumnNames;
		}
		columnVisible = new boolean[columnNames.length];
	}

	@Override
	public void fillRow(String[] data) {
		// The data argument is not used; titles come from columnNames. validCount is the next free
		// header slot, so flags [true, false, true] put names 0 and 2 into cells 0 and 1.
		int validCount = 0;
		for (int i = 0; i < columnVisible.length; i++) {
			if (columnVisible[i]) {
				headerCells[validCount].setVisibility(View.VISIBLE);
				headerCells[validCount].setText(columnNames[i]);
				validCount++;
			}
		}
		for (int j = validCount; j < headerCells.length; j++) {
			headerCells[j].setVisibility(View.GONE);
		}
	}

	private boolean unmasked = false;

	public void setUnmasked(boolean unmasked) {
		this.unmasked = unmasked;
	}

	public boolean[] getShows() {
		return columnVisible;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public void onRowBound(RowHolder holder, int position) {
		TextView[] textViews = holder.cells;

		holder.scroll.setBackgroundColor(Color.WHITE);
		
		// j counts the filled cells and k is the column index. Columns after index 4, other than
		// the last, are formatted as amounts. For super users, column 6 shows "***" until
		// setUnmasked(true) is called.
		int j = 0, k = 0;
		for (boolean bool : columnVisible) {
			if (bool) {
				textViews[j].setVisibility(View.VISIBLE);

				if (k > 4 && k != columnVisible.length - 1) {
					if (fullColumns && k == 6 && !unmasked) {
						textViews[j].setText("***");
					} else {
						textViews[j].setText(AppUtil.formatAmount(((Map<String, String>) getItem(position)).get(columnNames[k]), StringUtils.AMOUNT_SCALE));
					}
				} else {
					textViews[j].setText(getItem(position).get(columnNames[k]));
				}

				j++;
			}
			k++;
		}
		// This loop runs up to the number of header cells, so holder.cells must hold at least that
		// many views.
		for (int i = j; i < headerCells.length; i++) {
			textViews[i].setVisibility(View.GONE);
		}
	}

	/**
	 * The array is kept as given, and getShows returns that same reference, so any later change to
	 * it shows up at the next redraw.
	 */
	public void setShows(boolean[] columnVisibles) {
		this.columnVisible = columnVisibles;
		fillRow(columnNames);
		notifyDataSetChanged();
	}
}
