/*
 * Shows map rows as a grid with a fixed title column on the left and horizontally scrolling data
 * columns on the right. bindListView adds a header row above the ListView and, optionally, a
 * totals footer. onScrolled then copies one horizontal offset to the header, the footer and every
 * visible row, so the columns stay lined up. bindView sizes cells, paints the selection highlight
 * and wires clicks before passing a RowHolder to subclasses through onRowBound. fillRow and
 * updateFooter write header titles and footer totals, adding TextViews through addColumn when a
 * row has more columns than the layout. bindListView must run before any scroll callback, since
 * the scroll code reads listView and headerScroll.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.order3.PermissionManager;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import java.util.Map;

import views.BothMoveScrollView;

public abstract class AccountListAdapter extends SortableListAdapter<Map<String, String>> implements BothMoveScrollView.ScrollListener {
    /**
     * Holds the last array given to fillRow, including null.
     */
    protected String[] rowValues;
    private ListView listView;
    private Context context2;
    protected boolean showCost;
    private LayoutInflater inflater;
    private BothMoveScrollView headerScroll;
    private BothMoveScrollView footerScroll;
    protected View itemView;
    /**
     * Adapter position of the highlighted row; -1 means no row is selected.
     */
    private int selectedRow = -1;
    protected int titleOffset = 0;
    /**
     * Layout weight of the title column in the header, footer and rows. Call setRowWeight before
     * bindListView for the new value to reach the header and footer.
     */
    private int rowWeight = 2;
    /**
     * Each data column is set to a fifth of this width, so five columns fill the screen. For
     * example, 1080 px gives 216 px per column.
     */
    protected int screenWidth;
    protected View footerView;
    /**
     * Nine header slots, in the same order as RowHolder.cells, so index i names the same column in
     * the header and in each row.
     */
    protected TextView[] headerCells;
    protected TextView[] footerCells;
    protected boolean showAmount;

    public AccountListAdapter(Context context) {
        super(context);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        context2 = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerCells = new TextView[9];
        footerCells = new TextView[7];
        // Both permission flags keep their default false until onLoaded delivers the permission
        // map. Until then, footer amounts are masked.
        PermissionManager pm = new PermissionManager(context, "ordergoods");
        pm.setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> states) {
                showAmount = states.get("查看金额权限");
                showCost = states.get("查看成本权限");
            }
        });
    }

    private void bindHeader(View headerView) {
        // Kept as itemView so that fillRow writes titles into this header view.
        itemView = headerView;

        headerView.setBackgroundColor(0xFFEEEEEE);
        LinearLayout titleCol = (LinearLayout)headerView.findViewById(R.id.titlecolum);
        // -1 for width and height is MATCH_PARENT. The weight then decides how much of the row the
        // title column takes.
        titleCol.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, rowWeight));
        headerCells[0] = (TextView) headerView.findViewById(R.id.accountno);
        headerCells[1] = (TextView) headerView.findViewById(R.id.accountname);
        headerCells[2] = (TextView) headerView.findViewById(R.id.comp);
        headerCells[3] = (TextView) headerView.findViewById(R.id.textView1);
        headerCells[4] = (TextView) headerView.findViewById(R.id.textView2);
        headerCells[5] = (TextView) headerView.findViewById(R.id.textview);
        headerCells[6] = (TextView) headerView.findViewById(R.id.textView4);
        headerCells[7] = (TextView) headerView.findViewById(R.id.today_sales);
        headerCells[8] = (TextView) headerView.findViewById(R.id.pricerate);
        headerCells[2].setWidth(screenWidth / 5);
        headerCells[3].setWidth(screenWidth / 5);
        headerCells[4].setWidth(screenWidth / 5);
        headerCells[5].setWidth(screenWidth / 5);
        headerCells[6].setWidth(screenWidth / 5);
        headerCells[7].setWidth(screenWidth / 5);
        headerCells[8].setWidth(screenWidth / 5);
        // The header's own scroll view reports drags back to onScrolled, which drives every other
        // scroll view.
        headerScroll = (BothMoveScrollView) headerView.findViewById(R.id.horizontalScrollView);
        headerScroll.setViewChangeCallBack(this);
    }

    public void setTitleOffset(int titleOffset) {
        this.titleOffset = titleOffset;
    }

    /**
     * Precondition: bindHeader has run, since itemView is read without a null check. A null row is
     * stored but leaves the header unchanged.
     */
    public void fillRow(String[] row) {
        rowValues = row;
        if (row == null) return;
        LinearLayout scrollLayout = (LinearLayout) itemView.findViewById(R.id.scrolllayout);
        for (int i = 0; i < row.length; i++) {
            // The first nine values fill the fixed header cells in order.
            if (i < 9) {
                headerCells[i].setText(row[i]);
                headerCells[i].setVisibility(View.VISIBLE);
            } else {
                // Extra values go into the scroll layout at child index i - 2. For example, with
                // 11 values, index 9 lands in child 7 and index 10 in child 8.
                int columnStart = 2;
                TextView finalTextView = (TextView) scrollLayout.getChildAt(
                        i - columnStart);
                if (finalTextView == null) {
                    // A missing child is created with the layout of the text1 header cell.
                    finalTextView = addColumn(scrollLayout, headerCells[3]);
                }
                finalTextView.setVisibility(View.VISIBLE);
                finalTextView.setText(row[i]);
                finalTextView.setWidth(screenWidth / 5);
            }
        }
        // Cells with no value are hidden. For example, a 6-value row hides header cells 6 to 8.
        for (int i = row.length; i < headerCells.length; i++) {
            headerCells[i].setVisibility(View.GONE);
        }
        // Scroll-layout children from index row.length - 2 onward are hidden, so a 6-value row
        // hides children from index 4. Math.max keeps the start at 0 for rows of fewer than two
        // values.
        if (row.length - 2 < scrollLayout.getChildCount()) {
            for (int i = Math.max(0, row.length - 2); i < scrollLayout.getChildCount(); i++) {
                scrollLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    public void setRowWeight(int rowWeight) {
        this.rowWeight = rowWeight;
    }

    /**
     * Hook that runs on every row click, including a repeat click on the row already selected. It
     * does nothing here.
     */
    public void onRowSelected(int position) {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.basic_item;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public void bindView(ViewHolder holder, final int position) {
        // A new RowHolder is built on each bind from the ViewHolder's id cache. The widths below
        // are therefore reapplied to recycled views every time.
        final RowHolder viewHolder = new RowHolder();
        viewHolder.accountName = (TextView) holder.findView(R.id.accountname);
        viewHolder.accountNo = (TextView) holder.findView(R.id.accountno);
        viewHolder.comp = (TextView) holder.findView(R.id.comp);
        viewHolder.text1 = (TextView) holder.findView(R.id.textView1);
        viewHolder.text2 = (TextView) holder.findView(R.id.textView2);
        viewHolder.text3 = (TextView) holder.findView(R.id.textview);
        viewHolder.text4 = (TextView) holder.findView(R.id.textView4);
        viewHolder.todaySales = (TextView) holder.findView(R.id.today_sales);
        viewHolder.priceRate = (TextView) holder.findView(R.id.pricerate);
        viewHolder.scroll = (BothMoveScrollView) holder.findView(R.id.horizontalScrollView);
        viewHolder.scrollLayout = (LinearLayout) holder.findView(R.id.scrolllayout);
        // The RowHolder is stored as the scroll layout's tag so code holding that view can reach
        // the row's cells.
        viewHolder.scrollLayout.setTag(viewHolder);
        viewHolder.titleColumn = (LinearLayout) holder.findView(R.id.titlecolum);
        viewHolder.comp.setWidth(screenWidth / 5);
        viewHolder.text1.setWidth(screenWidth / 5);
        viewHolder.text2.setWidth(screenWidth / 5);
        viewHolder.text3.setWidth(screenWidth / 5);
        viewHolder.text4.setWidth(screenWidth / 5);
        viewHolder.todaySales.setWidth(screenWidth / 5);
        viewHolder.priceRate.setWidth(screenWidth / 5);
        viewHolder.titleColumn.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, rowWeight));
        viewHolder.fillCells();
        viewHolder.scroll.setViewChangeCallBack(this);
        // The adapter is redrawn only when the selection moves, so the old and new rows repaint
        // their highlight. Position is captured per bind, so a recycled view reports its current
        // row.
        View.OnClickListener rowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedRow != position) {
                    selectedRow = position;
                    notifyDataSetChanged();
                }
                onRowSelected(position);
            }
        };
        viewHolder.scrollLayout.setOnClickListener(rowClick);
        viewHolder.titleColumn.setOnClickListener(rowClick);

        // Colours both halves of the row: blue when selected, otherwise a grey title column and a
        // transparent scroll area.
        if (selectedRow == position) {
            viewHolder.titleColumn.setBackgroundColor(0xFF62ACFF);
            viewHolder.scrollLayout.setBackgroundColor(0xFF62ACFF);
        } else {
            viewHolder.titleColumn.setBackgroundColor(0xFFEEEEEE);
            viewHolder.scrollLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        onRowBound(viewHolder, position);
    }

    public abstract void onRowBound(RowHolder holder, int position);

    /**
     * Does nothing when no footer was added (showFooter false). The values array is keyed by
     * column index, and count is the number of columns to show.
     */
    public void updateFooter(SparseArray<String> values, int count) {
        if (footerView == null) {
            return;
        }
        TextView name = (TextView) footerView.findViewById(R.id.accountname);
        LinearLayout scrollLayout = (LinearLayout) footerView.findViewById(R.id.scrolllayout);
        // With no rows, the footer shows a red placeholder message in its first cell and blanks
        // the rest.
        if (getCount() == 0) {
            name.setText("");
            for (int i = 1; i < footerCells.length; i++) {
                footerCells[i].setText("");
            }
            footerCells[0].setText("没有数据显示");
            footerCells[0].setTextColor(Color.RED);
            for (int i = 1; i < scrollLayout.getChildCount(); i++) {
                scrollLayout.getChildAt(i).setVisibility(View.GONE);
            }
        } else {
            name.setText("合计");
            for (int i = 0; i < count; i++) {
                TextView child = (TextView) scrollLayout.getChildAt(i);
                boolean newlyCreated = false;
                if (child == null) {
                    child = addColumn(scrollLayout, footerCells[0]);
                    newlyCreated = true;
                }
                // Empty values give blank cells. Other values show in blue, or as *** when the
                // amount permission was not granted.
                if (StringUtils.isEmpty(values.get(i))) {
                    child.setText("");
                } else {
                    child.setText(showAmount ? values.get(i) : "***");
                    child.setTextColor(Color.BLUE);
                }
                // Only newly added columns get a width set. Existing children keep the width they
                // already have.
                if (newlyCreated) {
                    child.setWidth(screenWidth / 5);
                }
                child.setVisibility(View.VISIBLE);
            }
        }
        // Columns past count are hidden, including columns added by earlier calls with a larger
        // count.
        for (int i = count; i < scrollLayout.getChildCount(); i++) {
            scrollLayout.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Precondition: listView is set, which bindListView does before calling this. The account
     * number is hidden, and the seven footer slots map to the comp through pricerate cells.
     */
    protected void bindFooter(View footer) {
        footerView = footer;
        TextView accountNo = (TextView) footer.findViewById(R.id.accountno);
        accountNo.setVisibility(View.GONE);
        TextView name = (TextView) footer.findViewById(R.id.accountname);
        name.setText("合计");
        name.setTextColor(Color.BLUE);
        LinearLayout titleColumn = (LinearLayout) footer.findViewById(R.id.titlecolum);
        titleColumn.setBackgroundResource(R.drawable.head);
        titleColumn.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, rowWeight));
        footerCells[0] = ((TextView) footer.findViewById(R.id.comp));
        footerCells[1] = ((TextView) footer.findViewById(R.id.textView1));
        footerCells[2] = ((TextView) footer.findViewById(R.id.textView2));
        footerCells[3] = ((TextView) footer.findViewById(R.id.textview));
        footerCells[4] = ((TextView) footer.findViewById(R.id.textView4));
        footerCells[5] = ((TextView) footer.findViewById(R.id.today_sales));
        footerCells[6] = ((TextView) footer.findViewById(R.id.pricerate));
        footerCells[0].setWidth(screenWidth / 5);
        footerCells[1].setWidth(screenWidth / 5);
        footerCells[2].setWidth(screenWidth / 5);
        footerCells[3].setWidth(screenWidth / 5);
        footerCells[4].setWidth(screenWidth / 5);
        footerCells[5].setWidth(screenWidth / 5);
        footerCells[6].setWidth(screenWidth / 5);
        footerScroll = (BothMoveScrollView) footer.findViewById(R.id.horizontalScrollView);
        footerScroll.setViewChangeCallBack(this);
        listView.addFooterView(footer);
    }

    /**
     * A view with id headView in the ListView's parent is reused as the header. If there is none,
     * a basic_item row is inflated and placed at index 0 so it sits above the list. The header is
     * only bound when the parent is a ViewGroup.
     */
    public void bindListView(ListView listView, boolean showFooter) {
        this.listView = listView;
        View headerView;
        if (listView.getParent() instanceof ViewGroup) {
            headerView = ((ViewGroup) listView.getParent()).findViewById(R.id.headView);
            if (headerView == null) {
                headerView = View.inflate(context2, R.layout.basic_item, null);
                ((ViewGroup) listView.getParent()).addView(headerView, 0);
            }
            bindHeader(headerView);
        }
        if (showFooter) {
            bindFooter(View.inflate(context2, R.layout.basic_item, null));
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A vertical scroll can bring recycled rows into view, so the header's current
                // horizontal offset is applied again to every visible row.
                onScrolled(headerScroll, headerScroll.getScrollX(), headerScroll.getScrollY(), 0, 0);
            }
        });
    }

    @Override
    public void onScrolled(BothMoveScrollView carrier, int x, int y, int oldX, int oldY) {
        // Visits each visible child. Count is last minus first visible position plus one. Only
        // views whose tag is a ViewHolder from getView are scrolled. The header and footer are
        // moved separately afterwards.
        for (int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++) {
            View rowItemView = listView.getChildAt(i);
            if (rowItemView != null && rowItemView.getTag() != null) {
                ViewHolder holder = (ViewHolder)rowItemView.getTag();
                BothMoveScrollView rowScrollView = holder.findView(R.id.horizontalScrollView);
                if (rowScrollView != null) {
                    rowScrollView.scrollTo(x, y);
                }
            }
        }
        headerScroll.scrollTo(x, y);
        if (footerScroll != null) {
            footerScroll.scrollTo(x, y);
        }
    }

    /**
     * 列表行的控件持有者，fillCells 把各列 TextView 按顺序放入 cells 数组。
     */
    public final class RowHolder {
        public TextView[] cells = new TextView[9];
        public TextView accountNo;
        public TextView accountName;
        public TextView comp;
        public TextView text1;
        public TextView text2;
        public TextView text3;
        public TextView text4;
        public TextView todaySales;
        public TextView priceRate;
        public BothMoveScrollView scroll;
        public LinearLayout scrollLayout;
        public LinearLayout titleColumn;

        /**
         * Call this after the individual fields are set, as bindView does. cells[i] then matches
         * headerCells[i] for the same column.
         */
        public void fillCells() {
            cells[0] = accountNo;
            cells[1] = accountName;
            cells[2] = comp;
            cells[3] = text1;
            cells[4] = text2;
            cells[5] = text3;
            cells[6] = text4;
            cells[7] = todaySales;
            cells[8] = priceRate;
        }
    }
}
