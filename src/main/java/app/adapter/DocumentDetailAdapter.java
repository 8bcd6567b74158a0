/*
 * Lays out a configurable document-detail table in which the user picks which of sixteen named
 * columns are visible. The first two checked columns go into the fixed title column and the rest
 * go into a horizontally scrolling layout. That layout grows on demand with generated TextViews,
 * and unused trailing cells are hidden. The header (fillRow), each data row (onRowBound) and the
 * footer (updateFooter) all walk checkedColumns the same way, so a visible column keeps the same
 * position in all three. setCheckedColumns must run before any of them, because each loop reads
 * checkedColumns.length.
 */
package app.adapter;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.order3.AppUtil;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import java.util.Map;

public class DocumentDetailAdapter extends AccountListAdapter {

    private Context context;
	/**
	 * Column order matters: the index of a name here selects its formatting and masking rule in
	 * onRowBound and updateFooter. Each name is also the key used to read a row's value from its
	 * map.
	 */
	public static final String[] columnNames = {
			"单据日期", "单据编号", "单据类型", "往来单位", "仓库",
			"商品名称", "商品编码", "规格/型号", "数量", "赠送数量",
			"单价", "折后单价", "折扣", "金额", "销售成本",
			"毛利", };
	/**
	 * Parallel to columnNames: entry i true means column i is shown. It is null until
	 * setCheckedColumns is called.
	 */
	private boolean[] checkedColumns;

    public DocumentDetailAdapter(Context context) {
		super(context);
        this.context = context;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Relies on the base class having stored a RowHolder as the scroll layout's tag.
		View v = super.getView(position, convertView, parent);
		LinearLayout scrollLayout = (LinearLayout) v.findViewById(R.id.scrolllayout);
		RowHolder holder = (RowHolder) scrollLayout.getTag();
        // Extra cells are appended only while the scroll layout holds fewer than 8 children, so a
        // recycled row that already has them is reused as is. The appended views get ids 8 through
        // 14.
        if (scrollLayout.getChildCount() < 8) {
            for (int i = 0; i < 7; i++) {
                addColumnView(scrollLayout, i + 8);
            }

        }
		// Binding here as well means every row, new or recycled, has its cells refilled and
		// re-hidden for the current column selection.
		onRowBound(holder, position);
		return v;
	}

    /**
     * Creates one scrolling cell, adds it to parent and returns it so callers can fill it at once.
     * index becomes the view id.
     */
    private TextView addColumnView(ViewGroup parent, int index) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        TextView textView = new TextView(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(context, R.style.AppBaseTheme);
        } else {
            textView.setTextAppearance(R.style.AppBaseTheme);
        }
        textView.setId(index);
        // A cell is a fifth of the screen wide, e.g. 216 px on a 1080 px screen. The horizontal
        // padding is 3 dp, e.g. 9 px at density 3.0.
        textView.setWidth(screenWidth / 5);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding((int) (3 * context.getResources().getDisplayMetrics().density), 0, (int) (3 * context.getResources().getDisplayMetrics().density), 0);
		parent.addView(textView, layoutParams);
		return textView;
	}

	@Override
	public void fillRow(String[] columns) {
		// Without an inflated header row there is nothing to label.
		if (itemView == null) return;
		LinearLayout scrollLayout = (LinearLayout) itemView.findViewById(R.id.scrolllayout);
		int j = 0;
		// j counts checked columns seen so far, i.e. the visual position. i is the index into
		// columnNames whose name becomes the label.
		for (int i = 0; i < checkedColumns.length; i++) {
			if (checkedColumns[i]) {
				TextView textView;
				if (j < headerCells.length) {
					textView = headerCells[j];
				} else if (j - 2 < scrollLayout.getChildCount()) {
					textView = (TextView) scrollLayout.getChildAt(j - 2);
				} else {
					textView = addColumnView(scrollLayout, j);
				}
				textView.setVisibility(View.VISIBLE);
                textView.setText(columnNames[i]);
				j++;
			}
		}
		// Hides every scroll cell past the last one used, so unchecking columns leaves no stale
		// labels. max(...,0) keeps the start at 0 when fewer than two columns are checked.
		for (int k = Math.max(j - 2, 0); k < scrollLayout.getChildCount(); k++) {
			scrollLayout.getChildAt(k).setVisibility(View.GONE);
		}
	}

	@Override
	public void onRowBound(RowHolder holder, int position) {
		LinearLayout scrollLayout = holder.scrollLayout;
		LinearLayout fixedLayout = holder.titleColumn;
		// When getItem returns null the row is left as it was.
		Map<String, String> item = getItem(position);
		//只显示选中的列
		if (item != null) {
            int j = 0;
            // col always equals i. It is the column index that picks the value key and the format.
            for (int i = 0, col = 0; i < checkedColumns.length; i++, col++) {
                if (checkedColumns[i]) {
                    TextView textView;
                    // Example: with columns 0, 1, 5 and 13 checked, the date and number go to
                    // fixed children 0 and 1. The product name goes to scroll child 0, the amount
                    // to scroll child 1, and scroll children from index 2 on are hidden.
                    if (j < 2) {
                        textView = (TextView) fixedLayout.getChildAt(j);
                    } else if (j - 2 < scrollLayout.getChildCount()) {
						textView = (TextView) scrollLayout.getChildAt(j - 2);
                    } else {
                        textView = addColumnView(scrollLayout, col);
                    }
                    textView.setVisibility(View.VISIBLE);
					// Indexes 14 and 15 need both showAmount and showCost, while 10, 11 and 13
					// need showAmount. Indexes 8, 9 and 12 use AMOUNT_SCALE without masking, and
					// 7 joins "规格" and "型号".
					if (col > 13) {
                        textView.setText(
                                showAmount && showCost
                                        ? AppUtil.formatAmount(item.get(columnNames[col]))
										: "***");
					} else if (col > 9 && col != 12) {
                        textView.setText(
                                showAmount
                                        ? AppUtil.formatAmount(item.get(columnNames[col]))
                                        : "***");
	                    } else if (col == 7) {
	                        textView.setText(StringUtils.join(item.get("规格"), "/", item.get("型号")));
					} else if (col > 7) {
						textView.setText(
								AppUtil.formatAmount(item.get(columnNames[col]), StringUtils.AMOUNT_SCALE));
					} else {
						textView.setText(item.get(columnNames[col]));
					}
					j++;
				}
			}
			for (int k = Math.max(j - 2, 0); k < scrollLayout.getChildCount(); k++) {
				scrollLayout.getChildAt(k).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void updateFooter(SparseArray<String> footers, int count) {
		// The base class fills the footer first. This loop then overwrites the scroll cells of the
		// checked columns.
		super.updateFooter(footers, count);
        LinearLayout scrollLayout = (LinearLayout) footerView.findViewById(R.id.scrolllayout);
		int j = 0;
		for (int i = 0, col = 0; i < checkedColumns.length; i++, col++) {
			if (checkedColumns[i]) {
				// The first two checked columns fall in the fixed part, so they are skipped here
				// but still counted in j.
				if (j < 2) {
					j++;
					continue;
				}
                TextView textView;
                if (j - 2 < scrollLayout.getChildCount()) {
                    textView = (TextView) scrollLayout.getChildAt(j - 2);
                } else {
                    textView = addColumnView(scrollLayout, col);
                }
				textView.setVisibility(View.VISIBLE);
				j++;
				// Footer values are keyed two below the column index, e.g. column 13 (金额) reads
				// footers.get(11). The thresholds below are therefore the row rules shifted by 2:
				// above 11 means columns 14 and 15, and 8, 9 and 11 mean columns 10, 11 and 13.
				int footerIndex = col - 2;
                if (footerIndex > 11) {
                    textView.setText(showAmount && showCost
                            ? footers.get(footerIndex)
							: "***");
                } else if (footerIndex > 7 && footerIndex != 10) {
                    textView.setText(showAmount
                            ? footers.get(footerIndex)
                            : "***");
				} else {
					textView.setText(footers.get(footerIndex));
				}
			}
		}
		for (int i = Math.max(j - 2, 0); i >= 0 && i < scrollLayout.getChildCount(); i++) {
			scrollLayout.getChildAt(i).setVisibility(View.GONE);
		}
	}

	@Override
	public void bindFooter(View v) {
		super.bindFooter(v);
	}

	/**
	 * Rebuilds the header labels for the new selection, then asks the list to rebind every row and
	 * apply it.
	 */
	public void setCheckedColumns(boolean[] checkedColumns) {
		this.checkedColumns = checkedColumns;
		fillRow(columnNames);
		notifyDataSetChanged();
	}
	
}
