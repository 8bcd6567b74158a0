/*
 * Lists goods lines for inspection, each held as a string map, and lets the user type or scan an
 * inspected quantity for each line. bindItem fills a row and colours it by comparing the inspected
 * quantity with the ordered quantity. The row's focus listener writes edits back into the same map
 * and asks the hosting activity to recompute totals. mergeItem spreads a scanned quantity over
 * matching lines through allocateQuantity. All changes go into the maps of the list passed to
 * setItems, and setLayoutManager must be called before any input can gain focus.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.order3.AppUtil;
import app.order3.StringUtils;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.Activity_Verification;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 采购商品列表
 */
public class VerificationAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list itself, not a copy; mergeItem and the focus listener change its maps in
     * place.
     */
    private List<Map<String, String>> items;
    private Context context;
    /**
     * Used only to scroll when an input gains focus.
     */
    private LinearLayoutManager layoutManager;

    /**
     * 构造函数
     */
    public VerificationAdapter(Context context) {
        this.context = context;
    }

    /**
     * Looks up each row's views once per inflated layout, so binding a recycled row only sets
     * text, colours and listeners.
     */
    protected final class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView numberView;
        TextView unitView;
        TextView specView;
        TextView stockView;
        TextView qrcodeView;
        TextView codeView;
        LinearLayout mainLayout;
        LinearLayout numberLayout;
        EditText valueInput;
        TextView numberTextView;

        public ViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.pro_name);
            valueInput = (EditText) view.findViewById(R.id.number_value);
            stockView = (TextView) view.findViewById(R.id.stocknum);
            numberView = (TextView) view.findViewById(R.id.number);
            codeView = (TextView) view.findViewById(R.id.code);
            qrcodeView = (TextView) view.findViewById(R.id.qrcode);
            specView = (TextView) view.findViewById(R.id.spec);
            unitView = (TextView) view.findViewById(R.id.unit);
            mainLayout = (LinearLayout) view.findViewById(R.id.mainlayout);
            numberLayout = (LinearLayout) view.findViewById(R.id.numberlayout);
            numberTextView = (TextView) view.findViewById(R.id.numbertext);
        }
    }

    /**
     * Applies one colour to all nine text fields of the row, including the input, so every colour
     * rule recolours the whole row.
     */
    private void setRowTextColor(ViewHolder holder, int color) {
        holder.nameView.setTextColor(color);
        holder.specView.setTextColor(color);
        holder.stockView.setTextColor(color);
        holder.numberView.setTextColor(color);
        holder.unitView.setTextColor(color);
        holder.valueInput.setTextColor(color);
        holder.numberTextView.setTextColor(color);
        holder.qrcodeView.setTextColor(color);
        holder.codeView.setTextColor(color);
    }

    /**
     * 分配商品数量，返回剩余数量的来源记录
     */
    private Map<String, String> allocateQuantity(Map<String, String> source, Map<String, String> target) {
        // Quantity still to inspect on the target line: ordered minus already inspected. When this
        // is zero or negative, neither map changes.
        BigDecimal targetValue = AppUtil.toBigDecimal(target.get("数量")).subtract(AppUtil.toBigDecimal(target.get("验货数量")));

        if (targetValue.doubleValue() > 0) {
            // Example: target ordered 10 with 4 inspected leaves 6. A scan of 9 fills the target
            // to 10 and leaves 3 on the source. A scan of 5 takes the else branch, giving 9
            // inspected and 0 left. A scan of exactly 6 also takes the else branch, giving 10 and
            // 0.
            if (AppUtil.toBigDecimal(source.get("数量")).compareTo(targetValue) > 0) {
                //当前条码剩余数量大于要验货的商品
                target.put("验货数量", target.get("数量"));
                source.put("数量", AppUtil.formatAmount(AppUtil.toBigDecimal(source.get("数量")).subtract(targetValue), StringUtils.QTY_SCALE));
            } else {
                target.put("验货数量", AppUtil.formatAmount(AppUtil.toBigDecimal(target.get("验货数量")).add(AppUtil.toBigDecimal(source.get("数量"))), StringUtils.QTY_SCALE));
                source.put("数量", "0");
            }
        }

        // Returns the same source map, now holding whatever quantity is left to place.
        return source;
    }

    /**
     * @param group    容器View
     * @param viewType 视图类型
     * @return ViewHolder
     */
    public ViewHolder inflateViewHolder(ViewGroup group, int viewType) {
        // Inflated against the parent without attaching, so the RecyclerView adds the row itself;
        // viewType is ignored because there is only one row layout.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_verification_item, group, false);
        return new ViewHolder(view);
    }

    public Map<String, String> getItem(int position) {
        // Positions outside the list give null, and callers skip such rows.
        return position >= 0 && position < getItemCount() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView can lay out before setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    /**
     * Hands out the live list; changes made through it are not followed by a refresh.
     */
    public List<Map<String, String>> getItems() {
        return items;
    }

    public void bindItem(final ViewHolder holder, final int position) {
        Map<String, String> tag = getItem(position);

        if (tag == null) {
            return;
        }

        holder.nameView.setText(tag.get("名称"));
        holder.specView.setText(StringUtils.join(
                "规格:",
                tag.get("规格"),
                " \t型号",
                tag.get("型号")
        ));
        holder.stockView.setText(StringUtils.join(
                "可用数量:",
                AppUtil.formatAmount(tag.get("可用数量"), StringUtils.QTY_SCALE)
        ));
        holder.numberView.setText(StringUtils.join(
                "数量:",
                AppUtil.formatAmount(tag.get("数量"), StringUtils.QTY_SCALE),
                (String) tag.get("单位")
        ));
        holder.unitView.setText(tag.get("单位"));
        holder.qrcodeView.setText(String.format("条码:%s", tag.get("条码")));
        holder.codeView.setText(String.format("商品编码:%s", tag.get("商品编码")));

        // 验货数量
        holder.valueInput.setText(AppUtil.formatAmount(tag.get("验货数量"),
                StringUtils.QTY_SCALE));

        // Lines whose ListID converts to 0 are treated as not on the list: grey, with a marker
        // after the name. Otherwise the row is magenta below the ordered quantity, red above it,
        // and black when equal or when nothing is entered.
        if (AppUtil.toInt(tag.get("ListID")) == 0) {
            //非列表商品
            setRowTextColor(holder, Color.LTGRAY);
            holder.nameView.setText(String.format("%s:(非列表商品)",
                    tag.get("名称")));
        } else {
            if (!StringUtils.isEmpty(tag.get("验货数量"))) {
                if (AppUtil.toBigDecimal(tag.get("验货数量"))
                        .compareTo(AppUtil.toBigDecimal(tag.get("数量"))) < 0) {
                    setRowTextColor(holder, Color.MAGENTA);
                } else if (AppUtil.toBigDecimal(tag.get("验货数量"))
                        .compareTo(AppUtil.toBigDecimal(tag.get("数量"))) > 0) {
                    setRowTextColor(holder, Color.RED);
                } else {
                    setRowTextColor(holder, Color.BLACK);
                }
            } else {
                setRowTextColor(holder, Color.BLACK);
            }
        }

        // Listeners are replaced on every bind, so a recycled row never keeps the handlers of its
        // earlier line. Tapping the quantity area selects the input text and restarts the keyboard
        // connection for it.
        holder.numberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.valueInput.selectAll();
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).restartInput(holder.valueInput);
            }
        });

        holder.valueInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reads the holder's current position instead of the bound position, so the map
                // that is edited is the one the row shows now.
                int pos = holder.getAdapterPosition();
                if (!hasFocus) {
                    Map<String, String> tag = getItem(pos);

                    if (tag != null) {
                        //是否超出限额
                        if (!AppUtil.exceedsLimit(((EditText) v).getText().toString(),
                                context, true)
                                ) {
                            tag.put("验货数量", AppUtil.formatAmount(
                                    AppUtil.toBigDecimal(((EditText) v).getText().toString()),
                                    StringUtils.QTY_SCALE
                            ));
                            if (!StringUtils.isEmpty(((EditText) v).getText().toString())) {
                                if (AppUtil.toBigDecimal(tag.get("验货数量"))
                                        .compareTo(AppUtil.toBigDecimal(tag.get("数量"))) < 0) {
                                    //订单明细中购买数量大于要出库的数量
                                    setRowTextColor(holder, Color.MAGENTA);
                                } else if (AppUtil.toBigDecimal(tag.get("验货数量"))
                                        .compareTo(AppUtil.toBigDecimal(tag.get("数量"))) > 0) {
                                    //验货数量超出
                                    setRowTextColor(holder, Color.RED);
                                } else {
                                    //正常
                                    setRowTextColor(holder, Color.BLACK);
                                }
                            } else {
                                //正常
                                setRowTextColor(holder, Color.BLACK);
                            }
                            if (AppUtil.toInt(tag.get("ListID")) == 0) {
                                //非列表商品
                                setRowTextColor(holder, Color.LTGRAY);
                            }
                        } else {
                            //超出了限额
                            ((EditText) v).setText("");
                        }

                        // Totals are recomputed only when the adapter was built with that activity
                        // as its context.
                        if (context instanceof Activity_Verification) {
                            ((Activity_Verification) context).refreshTotals();
                        }
                    }
                } else {
                    //控制聚焦上下滚动
                    if (pos < items.size() && pos >= layoutManager.findFirstVisibleItemPosition()) {
                        if (pos + 1 < layoutManager.findLastVisibleItemPosition()) {
                            layoutManager.scrollToPosition(pos + 1);
                        } else {
                            layoutManager.scrollToPosition(layoutManager.findLastVisibleItemPosition() - 1);
                        }
                    }
                    //焦点选中输入框全选
                    holder.valueInput.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.valueInput.selectAll();
                            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).restartInput(holder.valueInput);
                        }
                    });
                }
            }
        });
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((ViewHolder) viewHolder, i);
    }

    public void setItems(List<Map<String, String>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * 采购商品合并（扫描动作）
     */
    public boolean mergeItem(Map<String, String> source) {
        // find reports whether any line matched; target is the last line that took quantity.
        boolean find = false;
        Map<String, String> target = null;
        //循环之前有数据的集合，去比较
        for (Map<String, String> t : items) {
            //多个条件同时相等才能进行合并数量
            if ((t.get("商品ID")).equals(source.get("商品ID"))
                    && (t.get("单位ID")).equals(source.get("单位ID"))
                    && (t.get("条码")).equals(source.get("条码"))) {
                find = true;
                //从有数据的集合中或能为出货数量的项目
                source = allocateQuantity(source, t);
                // Stops at the first line that uses up the scan. Otherwise the loop fills every
                // matching line in order and carries the remainder on.
                if (AppUtil.toBigDecimal(source.get("数量")).doubleValue() <= 0) {
                    target = t;
                    break;
                }
                target = t;
            }
        }
        //扫描出来的产品在验货列表中存在
        if (target != null) {
            //存在则将数据中的验货数量+扫描数量
            target.put("验货数量",
                    AppUtil.formatAmount(AppUtil.toBigDecimal(target.get("验货数量")).add(AppUtil.toBigDecimal(source.get("数量"))), StringUtils.QTY_SCALE)
            );
        }

        // Refreshes even when nothing matched; the caller uses the return value to handle a scan
        // with no matching line.
        notifyDataSetChanged();

        return find;
    }

}
