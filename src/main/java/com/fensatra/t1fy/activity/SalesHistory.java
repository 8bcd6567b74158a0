/*
 * Lists the past selling prices of one product, page by page, for the product, partner and store
 * ids passed in the intent. The query runs from a start date held in keyword, three months back by
 * default, to the end date held in date, which defaults to today. Picking a range in the title
 * popup stores both dates, clears the list, resets page to 1 and queries again. Each non-empty
 * result is appended and advances page, so the next request fetches the following page. Prices
 * stay masked as "***" until the permission check in loadData sets showPrice, whose delegate then
 * redraws every row.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.PopupHelper;
import app.order3.PermissionManager;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 商品销售历史
 *
 */
public final class SalesHistory extends SearchListActivity {

    /**
     * One-based number of the next page to request; onDataLoaded increments it after each
     * non-empty result and the date popup sets it back to 1.
     */
    private int page = 1;
    /**
     * These three ids are read from the intent in onCreate, default to 0 when an extra is missing,
     * and go unchanged into every query.
     */
    private int productId;
    private int partnerId;
    private int storeId;
    /**
     * End date of the query range, today in StringUtils.DATE_FORMAT until the date popup replaces
     * it.
     */
    private String date = StringUtils.DATE_FORMAT.format(new Date());
    /**
     * Holds the start date of the query range, not a search word: onCreate sets it to three months
     * ago and the date popup overwrites it.
     */
    private String keyword = "";

    /**
     *  时间筛选弹出窗口：Lazy实现懒加载
     */
    private final Lazy popWindows = LazyKt.lazy(new PopWindowsFactory());

    /**
     * 显示金额状态：值变化时刷新列表
     */
    private final ReadWriteProperty showPrice = new PriceObserver(false, false, this);

    /**
     * 列表适配器：Lazy实现懒加载
     */
    private final Lazy adapter = LazyKt.lazy((Function0) new AdapterFactory());

    public SalesHistory() {
        super();
    }

    public final boolean getShowPrice() {
        // delegates[1] is the KProperty for showPrice built in the static block, and the delegate
        // takes it as its property argument.
        return (boolean) showPrice.getValue(this, delegates[1]);
    }
    public final void setShowPrice(boolean showPrice) {
        this.showPrice.setValue(this, delegates[1], showPrice);
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    public final void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public final SortableListAdapter<Map<String, String>> getAdapter() {
        // The first call builds the adapter through AdapterFactory, and later calls return that
        // same instance.
        return (SortableListAdapter<Map<String, String>>) adapter.getValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 页面相关参数配置
         */
        searchLayoutEnabled = false;
        titleClickable = true;
        drawerEnabled = false;
        pullLoadEnabled = true;
        pullRefreshEnabled = false;
        actionVisible = false;
        /**
         * 接收跳转页面传递过来的参数
         */
        productId = getIntent().getIntExtra("商品ID", 0);
        partnerId= getIntent().getIntExtra("partnerid", 0);
        storeId= getIntent().getIntExtra("storeId", 0);
        title = getIntent().getExtras().getString("title", "");// 标题信息
        /**
         * 创建分析页面使用的查询时间条件（默认为近三个月至今）
         */
        Calendar calendar=Calendar.getInstance(Locale.CHINA);
        // Calendar.add moves back three whole months and clamps the day when the target month is
        // shorter; that date becomes the start of the default range.
        calendar.add(Calendar.MONTH, -3);
        setKeyword(StringUtils.DATE_FORMAT.format(calendar.getTime()));
        /**
         * 加载数据
         *
         * 查询结果为“商品历史售价”信息
         */
        requestData();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        requestData();
    }

    public final void requestData() {
        // Sends the current page, the start date in keyword, the end date and the ids along with
        // the login user; rows come back through onDataLoaded.
        ReportRequester.query(this, 115, 20, page, keyword, date, productId, partnerId, storeId, BaseApplication.getLoginUserId());
    }

    /**
     * 时间条件筛选弹出框：时间筛选视图创建
     */
    private final class PopWindowsFactory extends Lambda implements Function0 {
        private PopWindowsFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            // Runs only on the first getPopWindows call, because the Lazy caches the popup it
            // returns.
            return this.createPopup();
        }

        public final PopupHelper createPopup() {
            final PopupHelper popup = PopupHelper.create();
            // 创建时间筛选视图
            final View view = getLayoutInflater().inflate(R.layout.popdate, null);
            // Shows the custom part of the popdate layout; the popup instance is captured by the
            // listener below so that it can dismiss itself.
            view.findViewById(R.id.custom).setVisibility(View.VISIBLE);

            /**
             * 时间筛选视图监听器
             */
            final class DateSelectListener extends Lambda implements Function3 {
                DateSelectListener() {
                    super(3);
                }

                @Override
                public Object invoke(Object region, Object date, Object outlet) {
                    // The popup passes the start date, the end date and an Integer; a value of any
                    // other type makes these casts throw ClassCastException.
                    onDateSelected((String)region, (String)date, (Integer)outlet);
                    return Unit.INSTANCE;
                }

                /**
                 * Order matters: both dates and page 1 must be stored before requestData reads them.
                 * Clearing the adapter first keeps old rows from mixing with the new range.
                 */
                public final void onDateSelected(String s, String date, Integer outlet) {
                    // 设置起始日期
                    SalesHistory.this.setKeyword(s);
                    // 设置截止日期
                    SalesHistory.this.setDate(date);
                    // 关闭弹出框
                    popup.dismiss();
                    // 清空适配器数据
                    SalesHistory.this.getAdapter().clearItems();
                    // 重置页面号为1
                    SalesHistory.this.setPage(1);
                    // 重新加载数据
                    SalesHistory.this.requestData();
                }
            }

            // 配置选择监听器
            popup.setClickListener(popup.createClickListener(new DateSelectListener()));
            // 设置弹出框内容视图
            popup.setContentView(view);

            return popup;
        }
    }

    public final PopupHelper getPopWindows() {
        // The popup and its view are built on first access, which in this class happens only from
        // a title click.
        return (PopupHelper)this.popWindows.getValue();
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        // 显示弹出框
        this.getPopWindows().show(titleView);
    }
    /**
     * 适配器数据获取后处理
     * @param items 数据列表
     * @param columns 数据列名称
     * @param empty 无数据时为true
     */
    @Override
    public void onDataLoaded(List<Map<String, String>> items, String[] columns, boolean empty) {
        super.onDataLoaded(items, columns, empty);
        // Rows are added and page advanced only when empty is false; with empty true nothing
        // happens beyond super.
        if(!empty) {
            // 把加载进来的数据添加到适配器中
            this.getAdapter().addAll(items);
            // 数据页号增长一个
            setPage(page + 1);
        }
    }

    @Override
    protected void loadData() {
        // Calling getAdapter here creates the lazy adapter if it does not exist yet and attaches
        // it to the list.
        contentList.setAdapter(this.getAdapter());
        // Requests the "ordergoods" permission set; until the listener fires, getShowPrice returns
        // false and every price is drawn as "***".
        new PermissionManager(this, "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public final void onLoaded(Map<String, Boolean> permissions) {
                boolean show = AppUtil.isTrue(permissions.get("查看金额权限"));
                // Each call goes through PriceObserver, which redraws the whole list even when the
                // value has not changed.
                setShowPrice(show);
            }
        });
    }
    private final class AdapterFactory extends Lambda implements Function0 {
        AdapterFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            // Runs only on the first getAdapter call; the Lazy keeps the result.
            return this.createAdapter();
        }

        public final SortableListAdapter<Map<String, String>> createAdapter() {
            return new SortableListAdapter<Map<String, String>>(SalesHistory.this) {
                @Override
                public int getLayoutResId() {
                    return R.layout.edchoice;
                }

                /**
                 * 绑定列表项视图
                 *
                 * @param h
                 * @param position
                 */
                @Override
                public void bindView(SortableListAdapter<Map<String, String>>.ViewHolder h, int position) {
                    final TextView tvName = (TextView) h.findView(R.id.name);
                    final TextView tvNotes = (TextView) h.findView(R.id.notes);
                    final TextView tvNumber = (TextView) h.findView(R.id.number);

                    // A null item leaves all three views untouched.
                    final Map<String, String> item = (Map<String, String>) this.getItem(position);
                    if (item != null) {
                        tvNotes.setVisibility(View.VISIBLE);
                        // The product name goes into the number view and the unit into notes,
                        // while the price is written to the name view; the number text is also
                        // enlarged to 16sp.
                        tvNumber.setText(StringUtils.join("商品名称:", item.get("ProdName")));
                        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tvNotes.setText(StringUtils.join("单位:", item.get("DWname")));
                        // When showPrice is false the price is replaced by "***"; otherwise
                        // DisPrice is formatted with StringUtils.PRICE_SCALE.
                        String price = getShowPrice() ? AppUtil.formatAmount(item.get("DisPrice"), StringUtils.PRICE_SCALE) : "***";
                        tvName.setText(StringUtils.join("售价:", price));
                    }
                }
            };
        }
    }

    /**
     * Property metadata for the three delegated properties, in the order popWindows, showPrice,
     * adapter; only index 1 is read, by getShowPrice and setShowPrice.
     */
    static final KProperty[] delegates;
    static {
        delegates = new KProperty[]{Reflection.property1(
                new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SalesHistory.class), "popWindows", "getPopWindows()Lutils/PopWindowsHelper;")), Reflection.mutableProperty1(
                new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SalesHistory.class), "showPrice", "getShowPrice()Z")), Reflection.property1(
                new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SalesHistory.class), "adapter", "getAdapter()Ladapters/BaseListViewAdapter;"))};
    }
}
