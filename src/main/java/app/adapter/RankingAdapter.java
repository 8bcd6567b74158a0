/*
 * Ranks goods, trading partners or salespeople, depending on titleOffset (42, 43 or 44). It
 * changes which columns appear, their widths, and where a tapped row leads. filter holds the
 * chosen ranking, and its text chooses labels, hides the quantity column for arrears and payback
 * rankings, masks profit, and selects the sort key. setFilter must be called before fillRow,
 * onRowBound or updateFooter, because each calls filter.contains. updateFooter also reorders the
 * items in descending order of the ranking value, so the rank shown as position + 1 follows that
 * order.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import app.order3.AppUtil;
import app.order3.StringUtils;

import com.fensatra.t1fy.activity.List_Item_Detail;
import com.fensatra.t1fy.activity.MostBack;
import com.fensatra.t1fy.activity.MostDeal;
import com.fensatra.t1fy.activity.RankingMostArrears;
import com.fensatra.t1fy.activity.Sales_Statisic_List;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class RankingAdapter extends AccountListAdapter {
    /**
     * Ranking kind chosen by the caller. It is matched by substring for layout choices and by
     * exact text for skipping the sort.
     */
    private String filter;
    private Context context;

    public RankingAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void fillRow(String[] columns) {
        super.fillRow(columns);
        // The base header is reused and then relabelled. Cell 1 always carries the rank number.
        headerCells[0].setVisibility(View.GONE);//第一列隐藏（账套编号）
        headerCells[1].setText("排行");
        if (titleOffset == 42) {
            headerCells[2].setText(columns[2]);
            headerCells[3].setText(columns[3]);
            headerCells[4].setText("数量");
            if (filter.contains("毛利")) {
                headerCells[5].setText("毛利");
                // Compound assignment can only clear the flag, so once a profit ranking is shown
                // with cost hidden, amounts stay masked on later fillRow calls too.
                showAmount &= showCost;
            } else {
                headerCells[5].setText("折后金额");
            }
            headerCells[6].setVisibility(View.GONE);
        } else if(titleOffset == 43){
            headerCells[2].setText(columns[2]);
            headerCells[3].setText("数量");
            // Three visible cells of a quarter width each, e.g. 270 px on a 1080 px screen.
            headerCells[2].setWidth(screenWidth / 4);
            headerCells[3].setWidth(screenWidth / 4);
            headerCells[4].setWidth(screenWidth / 4);
            // For the arrears ranking the quantity cell is hidden, and the two remaining cells
            // widen to two fifths each (432 px on 1080 px) to fill the row.
            if(filter.contains("欠款")) {
                headerCells[3].setVisibility(View.GONE);
                headerCells[2].setWidth(screenWidth * 2 / 5);
                headerCells[4].setWidth(screenWidth * 2 / 5);
                headerCells[4].setText("金额");
            } else {
                headerCells[4].setText("折后金额");
            }
            headerCells[5].setVisibility(View.GONE);
        } else if(titleOffset == 44){
            headerCells[2].setText(columns[0]);
            headerCells[3].setText("数量");
            headerCells[4].setText("金额");
            headerCells[2].setWidth(screenWidth / 4);
            headerCells[3].setWidth(screenWidth / 4);
            headerCells[4].setWidth(screenWidth / 4);
            if(filter.contains("回款")) {
                headerCells[3].setVisibility(View.GONE);
                headerCells[2].setWidth(screenWidth * 2 / 5);
                headerCells[4].setWidth(screenWidth * 2 / 5);
            }
            headerCells[5].setVisibility(View.GONE);
        }

    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public void onRowSelected(int position) {
        // Opens a drill-down screen for the tapped row. The keyword comes from the row, and
        // queryType 2 is added only when the row's period column reads "本月".
        super.onRowSelected(position);
        // Goods rankings open the goods sales detail, keyed by name plus the numeric 商品ID.
        if (titleOffset == 42) {
            Intent intent = new Intent(context, List_Item_Detail.class);
            intent.putExtra("keyword", getItem(position).get(rowValues[2]));
            intent.putExtra("goodsid", AppUtil.toInt(getItem(position).get("商品ID")));
            if ("本月".equals(getItem(position).get(rowValues[0]))) {
                intent.putExtra("queryType", 2);
            }
            intent.putExtra("title", "商品销售明细");
            intent.putExtra("type", 12);
            context.startActivity(intent);
        } else if(titleOffset == 43){
            // rowValues[1] holds the ranking kind in partner data. Only the two named kinds open a
            // screen, and any other tap does nothing here.
            if ("贡献最大".equals(getItem(position).get(rowValues[1]))) {
                Intent intent = new Intent(context, Sales_Statisic_List.class);
                intent.putExtra("type", 15);
                intent.putExtra("title", "经营历程");
                if ("本月".equals(getItem(position).get(rowValues[0]))) {
                    intent.putExtra("queryType", 2);
                }
                intent.putExtra("keyword", getItem(position).get(rowValues[5]));
                context.startActivity(intent);
            }else if("欠款最多".equals(getItem(position).get(rowValues[1]))){
                Intent intent = new Intent(context, RankingMostArrears.class);
                intent.putExtra("type", 16);
                intent.putExtra("title", "往来单位应收应付统计");
                if ("本月".equals(getItem(position).get(rowValues[0]))) {
                    intent.putExtra("queryType", 2);
                }
                intent.putExtra("keyword", getItem(position).get(rowValues[5]));
                context.startActivity(intent);
            }
        } else {
            if("成单最多".equals(getItem(position).get(rowValues[5]))){
                Intent intent = new Intent(context,MostDeal.class);
                intent.putExtra("keyword",getItem(position).get(rowValues[1]));
                intent.putExtra("category",18);
                intent.putExtra("title","销售单统计");
                if("本月".equals(getItem(position).get(rowValues[4]))){
                    intent.putExtra("queryType",2);
                }
                context.startActivity(intent);
            } else if("签单最多".equals(getItem(position).get(rowValues[5]))){
                Intent intent = new Intent(context,MostBack.class);
                intent.putExtra("type",19);
                intent.putExtra("title","销售订单统计");
                intent.putExtra("callno",49);
                intent.putExtra("keyword",getItem(position).get(rowValues[1]));
                if("本月".equals(getItem(position).get(rowValues[4]))){
                    intent.putExtra("queryType",2);
                }
                context.startActivity(intent);
            } else if("回款最多".equals(getItem(position).get(rowValues[5]))){
                Intent intent = new Intent(context,MostBack.class);
                intent.putExtra("type",20);
                intent.putExtra("callno",50);
                intent.putExtra("keyword",getItem(position).get(rowValues[1]));
                if("本月".equals(getItem(position).get(rowValues[4]))){
                    intent.putExtra("queryType",2);
                }
                intent.putExtra("title","业务员回款统计");
                context.startActivity(intent);
            }

        }

    }

    @Override
    public void onRowBound(RowHolder holder, int position) {
        if (titleOffset == 42) {
            // The rank is the list position plus one, so it matches the order set by the sort in
            // updateFooter.
            holder.accountName.setText(StringUtils.join(position + 1));
            holder.comp.setText(getItem(position).get(rowValues[2]));
            holder.text1.setText(getItem(position).get(rowValues[3]));
            holder.text2.setText(AppUtil.formatAmount(getItem(position).get(rowValues[4]), StringUtils.AMOUNT_SCALE));
            holder.text3.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[5])) : "***");
        } else if(titleOffset == 43){
            holder.accountName.setText(StringUtils.join(position + 1));
            holder.comp.setText(getItem(position).get(rowValues[2]));
            holder.comp.setWidth(screenWidth / 4);
            holder.text1.setText(AppUtil.formatAmount(getItem(position).get(rowValues[4]), StringUtils.AMOUNT_SCALE));
            holder.text1.setWidth(screenWidth / 4);
            holder.text2.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[3])) : "***");
            holder.text2.setWidth(screenWidth / 4);
            holder.text3.setVisibility(View.GONE);
            // Matches the header: in the arrears ranking the quantity cell is hidden and the name
            // and amount cells widen to two fifths.
            if(filter.contains("欠款")){
                holder.text1.setVisibility(View.GONE);
                holder.comp.setWidth(screenWidth * 2/ 5);
                holder.text2.setWidth(screenWidth * 2/ 5);
            }
        } else if(titleOffset == 44){
            holder.accountName.setText(StringUtils.join(position + 1));
            holder.comp.setText(getItem(position).get(rowValues[0]));
            holder.comp.setWidth(screenWidth / 4);
            holder.text1.setText(AppUtil.formatAmount(getItem(position).get(rowValues[2]), StringUtils.AMOUNT_SCALE));
            holder.text1.setWidth(screenWidth / 4);
            holder.text2.setText(showAmount ? AppUtil.formatAmount(getItem(position).get(rowValues[3])) : "***");
            holder.text2.setWidth(screenWidth / 4);
            holder.text3.setVisibility(View.GONE);
            if(filter.contains("回款")){
                holder.text1.setVisibility(View.GONE);
                holder.comp.setWidth(screenWidth * 2/ 5);
                holder.text2.setWidth(screenWidth * 2/ 5);
            }
        }

        // Cells this adapter never uses are hidden on every path, including rows bound with a
        // titleOffset outside 42 to 44.
        holder.text4.setVisibility(View.GONE);

        holder.accountNo.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);

    }

    @Override
    public void updateFooter(SparseArray<String> footers, int count) {
        super.updateFooter(footers, count);

        // Arrears and payback footers only get widened, not refilled, matching the two-cell
        // layout.
        if(filter.contains("欠款") || filter.contains("回款")){
            footerCells[0].setWidth(screenWidth * 2/ 5);
            footerCells[1].setWidth(screenWidth * 2/ 5);
        } else {
            if(titleOffset == 42){
                footerCells[2].setText(footers.get(2));
            } else {
                footerCells[1].setText(footers.get(1));
            }
        }
        // The two count-based rankings keep their incoming order, and every other filter is
        // re-sorted by value.
        if(!"成单最多".equals(filter) && !"签单最多".equals(filter)){
            //按排序列的数值重新递减排序
            Collections.sort(getItems(),Collections.reverseOrder(new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareValues((Map<String, String>) o1, (Map<String, String>) o2);
                }

                public int compareValues(Map<String, String> obj1, Map<String, String> obj2) {
                    // Goods rankings sort by quantity (column 4) for "销量最大", otherwise by column
                    // 5. The other rankings sort by column 3.
                    String key;
                    if(titleOffset == 42){
                        if("销量最大".equals(filter)){
                            key = rowValues[4];
                        } else {
                            key = rowValues[5];
                        }
                    } else {
                        key = rowValues[3];
                    }
                    // Values are compared as decimals rather than strings, so "300" ranks above
                    // "80". Wrapped in reverseOrder, the list becomes 300, 80, 12.5.
                    return AppUtil.toBigDecimal(obj1.get(key)).compareTo(AppUtil.toBigDecimal(obj2.get(key)));
                }
            }));
        }
    }

    @Override
    protected void bindFooter(View v) {
        super.bindFooter(v);
        // Partner and salesperson rankings show three footer cells, sized a quarter each to line
        // up with the rows.
        if(titleOffset > 42){
            footerCells[0].setWidth(screenWidth / 4);
            footerCells[1].setWidth(screenWidth / 4);
            footerCells[2].setWidth(screenWidth / 4);
        }

    }


}
