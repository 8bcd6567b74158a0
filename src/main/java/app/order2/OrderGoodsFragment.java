package app.order2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.GoodsCaptureActivity;
import com.fensatra.t1fy.activity.GoodsSelectListActivity;
import com.fensatra.t1fy.activity.Goods_Edit_Detail;
import com.fensatra.t1fy.activity.Orders_Search;
import com.fensatra.t1fy.activity.UnitChoose;

import app.adapter.DocItemAdapter;
import app.order.DataResult;
import app.order3.AppUtil;
import app.order3.ParcelableList;
import app.order3.PermissionManager;
import app.order3.PrefsUtil;
import app.order3.StringUtils;
import app.order3.SwipeCallback;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;
import pricing.DataCallback;
import pricing.DataRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The goods tab of an order: tab 1, and tab 2 of an exchange (type 14). The rows live in a
 * DocItemAdapter, which calls back here to edit a line, change its unit, load its price and
 * refresh the totals. A saved row whose ListID is negative is marked deleted: it stays in the list
 * for the submit, hidden and left out of the totals.
 */
public class OrderGoodsFragment extends BigDecimalFragment implements View.OnClickListener {
    private Bundle dataBundle = new Bundle();
    private int orderType;
    /** 1, or 2 for the second goods tab of an exchange. */
    private int index = 1;
    private DocItemAdapter goodsAdapter;
    /** The sums of AppUtil.summarizeOrders over the rows; BaseOrderAdd reads "incTaxmoney". */
    private Map<String, BigDecimal> totals = AppUtil.summarizeOrders(Collections.<Map<String, String>>emptyList());
    private final Map<String, Boolean> permissions = new HashMap<>();
    /** The text of the 整单优惠 field, kept in the order bundle as "preferential". */
    private String preferential2 = "";
    /** Loads scanned goods into this tab and prices them. */
    private final Lazy<ListLoader> loader = LazyKt.lazy(new AdapterFactory(this));

    /**
     * Receipts (101) list accounts. Same-price transfers (7) and stock-take collection (950) carry
     * no whole-order discount, and their tab shows the cost total instead.
     */
    public static OrderGoodsFragment newInstance(Bundle orderData, int index) {
        int orderType = orderData.getInt("ordertypeid", 1);
        OrderGoodsFragment fragment = orderType == 101 ? new AccountPickFragment()
                : orderType == 7 || orderType == 950 ? new TotalsFragment() : new OrderGoodsFragment();
        fragment.setArguments(orderData);
        fragment.index = index;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            index = savedInstanceState.getInt("goodsTabIndex", index);
        dataBundle = getArguments();
        orderType = dataBundle.getInt("ordertypeid", 1);
        goodsAdapter = new DocItemAdapter(getActivity());
        goodsAdapter.setListener(this);
        goodsAdapter.setDocType(orderType);
        // Manually costed lines merge only within one batch, except in pricing mode 2.
        goodsAdapter.setManualCost(dataBundle.getInt("fmPov", 1) != 2);
        // A copied or edited bill brings its lines under "orders". An exchange keeps its outgoing
        // goods on tab 1 and the others on tab 2, as OrderSubmitPresenter splits them.
        ParcelableList<Map<String, String>> orders = dataBundle.getParcelable("orders");
        if (savedInstanceState == null && orders != null) {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> row : orders.getItems()) {
                if (orderType != 14 || "出库商品".equals(row.get("显示类型")) == (index == 1))
                    rows.add(row);
            }
            goodsAdapter.setItems(rows);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("goodsTabIndex", index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.goodslist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        goodsAdapter.setLayoutManager(layoutManager);
        list.setAdapter(goodsAdapter);
        // Swiping a row away removes it.
        new ItemTouchHelper(new SwipeCallback(false, true, 0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public void onItemSwiped(int position) {
                goodsAdapter.removeItem2(position);
            }

            @Override
            public boolean canDropTo(int fromPosition, int toPosition) {
                return goodsAdapter.swapItems(fromPosition, toPosition);
            }
        }).attachToRecyclerView(list);
        view.findViewById(R.id.importDdLayout).setOnClickListener(this);
        view.findViewById(R.id.multscan).setOnClickListener(this);
        view.findViewById(R.id.multadd).setOnClickListener(this);
        view.findViewById(R.id.singleadd).setOnClickListener(this);
        EditText preferential = (EditText) view.findViewById(R.id.preferentials);
        preferential.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                preferential2 = s.toString();
                dataBundle.putString("preferential", preferential2);
                updateTotals();
            }
        });
        // An edited or copied bill has its discount under the detail's name 整单折让.
        preferential.setText(dataBundle.getString("preferential", dataBundle.getString("整单折让", "")));
        initViewsByOrderType();
        loadPermissions();
        updateTotals();
    }

    /**
     * Order-type rules for the views. Only purchase (0) and sales (1) bills take goods from
     * orders.
     */
    public void initViewsByOrderType() {
        if (orderType != 0 && orderType != 1)
            findCachedView(R.id.importDdLayout).setVisibility(View.GONE);
    }

    /** Shows map, the result of updateTotals. */
    public void showTotals(Map<String, BigDecimal> map) {
        totals = map;
        ((TextView) findCachedView(R.id.total)).setText(String.format("数量合计:%s",
                AppUtil.formatAmount(map.get("number"), StringUtils.AMOUNT_SCALE)));
        ((TextView) findCachedView(R.id.totalmoney)).setText(String.format("金额合计:%s",
                isAmountVisible() ? AppUtil.formatAmount(map.get("totaldismoney")) : "***"));
        ((TextView) findCachedView(R.id.countNum)).setText("条目数量:" + map.get("goodscount"));
    }

    /** Sums the rows (see AppUtil.summarizeOrders) and shows them once the view exists. */
    public void updateTotals() {
        totals = AppUtil.summarizeOrders(goodsAdapter.getItems());
        if (getView() != null)
            showTotals(totals);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.importDdLayout: {
                // Orders_Search, given "overLimit", opens ImportDD on the purchase (5) or sales (6)
                // orders of this partner; ImportDD's answer 1 refuses more than an order has open.
                Intent intent = goodsIntent(Orders_Search.class);
                intent.putExtra("overLimit", 1);
                intent.putExtra("id", orderType == 0 ? 5 : 6);
                intent.putExtra("partner", dataBundle.getString("partner"));
                intent.putExtra("staff", dataBundle.getString("staff"));
                intent.putExtra("stock", dataBundle.getString(orderType == 1 ? "outstock" : "stock"));
                startActivityForResult(intent, 4);
            } break;
            case R.id.multscan: {
                Intent intent = goodsIntent(GoodsCaptureActivity.class);
                intent.putExtra("issingle", false);
                intent.putExtra("isgoodsadd", true);
                startActivityForResult(intent, 3);
            } break;
            case R.id.multadd:
            case R.id.singleadd: {
                // GoodsSelectListActivity reads the rows already in the bill from the shared bundle.
                Bundle picked = new Bundle();
                picked.putParcelable("goodslist", new ParcelableList<>(goodsAdapter.getItems()));
                StringUtils.pendingBundle = picked;
                Intent intent = goodsIntent(GoodsSelectListActivity.class);
                intent.putExtra("singel", v.getId() == R.id.singleadd);
                // A single pick comes back unpriced (request 0), a multiple choice priced (1).
                startActivityForResult(intent, v.getId() == R.id.singleadd ? 0 : 1);
            } break;
        }
    }

    /**
     * Result codes: 9 picked or scanned goods (request 1 from the goods picker's multiple choice,
     * whose rows it priced; the others are priced here), 113 order lines from ImportDD, 2 the list
     * back from Goods_Edit_Detail, 65 a unit from UnitChoose and 100 batches from GoodsBatchfilter,
     * both for the row at requestCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The shared bundle is taken once, so a later screen never reads it stale.
        Bundle shared = StringUtils.pendingBundle;
        StringUtils.pendingBundle = null;
        if (resultCode == 9 || resultCode == 113) {
            Bundle picked = data != null && data.hasExtra("selectgoods") ? data.getExtras() : shared;
            ParcelableList<Map<String, String>> rows = picked == null ? null : picked.getParcelable("selectgoods");
            if (rows != null) {
                if (resultCode == 9 && requestCode != 1) {
                    loader.getValue().onItemsLoaded(rows.getItems(), 0);
                } else {
                    for (Map<String, String> row : rows.getItems())
                        goodsAdapter.insertItem(row, 0);
                }
            }
        } else if (resultCode == 2) {
            ParcelableList<Map<String, String>> edited = shared == null ? null : shared.getParcelable("goodslist");
            if (edited != null)
                goodsAdapter.setItems(edited.getItems());
        } else if (resultCode == 65) {
            Map<String, String> item = goodsAdapter.getItem(requestCode);
            Bundle unit = data.getExtras();
            item.put("单位名称", unit.getString("单位名称"));
            item.put("条码", unit.getString("条码"));
            item.put("单位ID", unit.getString("DWID"));
            item.put("换算率", unit.getString("换算率"));
            item.put("可用数量", unit.getString("可用库存数量"));
            StringUtils.calcAmounts(item, getActivity());
            // The price is per unit; gift and order lines keep theirs.
            if (GiftRowFilter.INSTANCE.invoke(item))
                addGoodToList(item, new PriceCallback(item, loader.getValue(), goodsAdapter.getItems()));
            goodsAdapter.notifyDataSetChanged();
        } else if (resultCode == 100) {
            // Each chosen batch becomes a new line with the goods data of the row it replaces.
            Map<String, String> item = new HashMap<>(goodsAdapter.getItem(requestCode));
            item.remove("ListID");
            ParcelableList<Map<String, String>> batches = data.getParcelableExtra("batchlist");
            goodsAdapter.removeItem2(requestCode);
            for (Map<String, String> batch : batches.getItems()) {
                Map<String, String> row = new HashMap<>(item);
                row.putAll(batch);
                goodsAdapter.insertItem(row, requestCode);
            }
        }
        updateTotals();
    }

    /** The picker and scanner extras: partner, stock and pricing of this bill. */
    private Intent goodsIntent(Class<?> target) {
        Intent intent = new Intent(getActivity(), target);
        intent.putExtra("ordertypeid", orderType);
        intent.putExtra("partnerid", dataBundle.getInt("partnerid"));
        intent.putExtra("storeid", getStockId(Collections.<String, String>emptyMap()));
        intent.putExtra("staffid", dataBundle.getInt("staffid"));
        intent.putExtra("departId", dataBundle.getInt("departid"));
        intent.putExtra("pricerate", dataBundle.getInt("pricerate"));
        intent.putExtra("orderdate", dataBundle.getString("orderdate"));
        intent.putExtra("memcardno", dataBundle.getString("memcardno"));
        intent.putExtra("outorin", AppUtil.classifyCode(orderType));
        return intent;
    }

    private void loadPermissions() {
        PermissionManager.PermissionListener listener = new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> loaded) {
                permissions.putAll(loaded);
                goodsAdapter.setPermissions(permissions);
                goodsAdapter.setShowPriceAndCost(isPriceVisible(), isCostVisible());
                goodsAdapter.notifyDataSetChanged();
                updateTotals();
            }
        };
        // 允许修改单据单价 is set per order type; the amount and cost rights come with the goods.
        PermissionManager typeConf = new PermissionManager(getActivity(), "order_type_conf");
        typeConf.setOrderTypeId(orderType);
        typeConf.setPermissionListener(listener);
        new PermissionManager(getActivity(), "ordergoods").setPermissionListener(listener);
    }

    public boolean isAmountVisible() {
        return AppUtil.isTrue(permissions.get("查看金额权限"));
    }

    public boolean isCostVisible() {
        return AppUtil.isTrue(permissions.get("查看成本权限"));
    }

    /** As the header's isshowprice: purchase orders (5) and bills (0) also need the cost right. */
    public boolean isPriceVisible() {
        return isAmountVisible() && (orderType != 5 && orderType != 0 || isCostVisible());
    }

    /**
     * Requests the price of row (request 94; the last value is the quantity in base units). The
     * stock-take collection (950) has no prices.
     */
    public void addGoodToList(Map<String, String> row, DataCallback callback) {
        if (orderType == 950)
            return;
        List<Object> params = new ArrayList<>();
        params.add(94);
        params.add(orderType);
        params.add(AppUtil.toInt(row.get("商品ID")));
        params.add(dataBundle.getInt("partnerid"));
        params.add(AppUtil.toInt(row.get("单位ID")));
        params.add(getStockId(row));
        params.add(BaseApplication.isPlatformOrDemo() ? dataBundle.getInt("staffid") : BaseApplication.getId());
        params.add(dataBundle.getInt("pricerate"));
        params.add(dataBundle.getString("orderdate"));
        params.add(BaseApplication.getLoginUserId());
        params.add(orderType == 7 ? 0 : AppUtil.classifyCode(orderType));
        params.add(dataBundle.getString("memcardno"));
        params.add(dataBundle.getInt("departid"));
        params.add(AppUtil.toBigDecimal(row.get("换算率")).multiply(AppUtil.toBigDecimal(row.get("数量"))).doubleValue());
        getDataCapture().queryList(callback, params);
    }

    /** The price request sends the quantity, on which a first-in or last-in cost depends. */
    public void loadCostPrice(Map<String, String> item, DataCallback callback) {
        addGoodToList(item, callback);
    }

    /** Requests the price of every row the filter accepts again, and merges it into the row. */
    public void refreshGoodsByFilter(Function1<? super Map<String, String>, Boolean> filter) {
        for (Map<String, String> row : goodsAdapter.getItems()) {
            if (filter.invoke(row))
                addGoodToList(row, new PriceCallback(row, loader.getValue(), goodsAdapter.getItems()));
        }
    }

    /** Prices again the lines that are not gifts, not deleted and not taken from an order. */
    public void reloadPrices() {
        refreshGoodsByFilter(GiftRowFilter.INSTANCE);
    }

    /** Removes the keys in fields from every row the filter accepts. */
    public void removeFiltered(Function1<? super Map<String, String>, Boolean> filter, String[] fields) {
        for (Map<String, String> row : goodsAdapter.getItems()) {
            if (filter.invoke(row)) {
                for (String field : fields)
                    row.remove(field);
            }
        }
        goodsAdapter.notifyDataSetChanged();
    }

    /** Keeps only the rows the filter accepts; the filter may also change a row it keeps. */
    public void setDataCapture(Function1<? super Map<String, String>, Boolean> filter) {
        Iterator<Map<String, String>> iterator = goodsAdapter.getItems().iterator();
        while (iterator.hasNext()) {
            if (!filter.invoke(iterator.next()))
                iterator.remove();
        }
        goodsAdapter.notifyDataSetChanged();
        updateTotals();
    }

    /** Looks a scanned code up (request 80); manually costed goods go to batch choice first. */
    public void searchGoods(String barcode) {
        List<Object> params = new ArrayList<>();
        params.add(80);
        params.add(barcode);
        params.add(dataBundle.getInt("partnerid"));
        params.add(getStockId(Collections.<String, String>emptyMap()));
        params.add(1);
        params.add(1);
        params.add(BaseApplication.getLoginUserId());
        params.add(AppUtil.classifyCode(orderType));
        loader.getValue().loadItems(params, (orderType == 1 || orderType == 14 || orderType == 7 || orderType == 950)
                && dataBundle.getInt("fmPov", 1) != 2);
    }

    /** Opens Goods_Edit_Detail at the row, which pages only through rows not marked deleted. */
    public void openGoodsEdit(int position) {
        int page = 0;
        for (int i = 0; i < position; i++) {
            if (ListIdNonNegativeFilter.INSTANCE.invoke(goodsAdapter.getItem(i)))
                page++;
        }
        Bundle extras = new Bundle(dataBundle);
        extras.putParcelable("goodslist", new ParcelableList<>(goodsAdapter.getItems()));
        extras.putInt("nowposition", page);
        // Goods_Edit_Detail takes an exchange's stock by tab, as getStockId does.
        extras.putInt("stocknum", index);
        extras.putInt("outorin", AppUtil.classifyCode(orderType));
        Intent intent = new Intent(getActivity(), Goods_Edit_Detail.class);
        intent.putExtras(extras);
        startActivityForResult(intent, 5);
    }

    public void chooseUnit(int position) {
        Map<String, String> item = goodsAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), UnitChoose.class);
        intent.putExtra("goodsid", AppUtil.toInt(item.get("商品ID")));
        intent.putExtra("partnerid", dataBundle.getInt("partnerid"));
        intent.putExtra("storeid", getStockId(item));
        intent.putExtra("ordertypeid", orderType);
        intent.putExtra("batchno", item.get("批号"));
        intent.putExtra("outtime", item.get("出厂日期"));
        intent.putExtra("costprice", AppUtil.toBigDecimal(item.get("成本价")).doubleValue());
        intent.putExtra("outorin", AppUtil.classifyCode(orderType));
        startActivityForResult(intent, position);
    }

    /**
     * A positive 仓库ID on the row wins. Otherwise goods leave from the out-stock in sales (1, 6),
     * transfers (7), stock-take (950) and on tab 1 of an exchange, and use storeid elsewhere.
     */
    public int getStockId(Map<String, String> item) {
        int stockId = AppUtil.toInt(item.get("仓库ID"));
        if (stockId > 0)
            return stockId;
        if (orderType == 1 || orderType == 6 || orderType == 7 || orderType == 950 || (orderType == 14 && index == 1))
            return dataBundle.getInt("outstockid");
        return dataBundle.getInt("storeid");
    }

    public void launch(Intent intent) {
        startActivity(intent);
    }

    public void launchForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** Commits a quantity or price still being typed. */
    public void clearStockFields() {
        if (getView() != null)
            goodsAdapter.refreshAll();
    }

    public void setList(List<Map<String, String>> list, boolean refresh) {
        goodsAdapter.setItems(list);
        if (refresh)
            updateTotals();
    }

    public List<Map<String, String>> getGoodsList() {
        return goodsAdapter.getItems();
    }

    public DocItemAdapter getGoodsAdapter() {
        return goodsAdapter;
    }

    public int getOrderType() {
        return orderType;
    }

    public Bundle getDataBundle() {
        return dataBundle;
    }

    public void setDataBundle(Bundle bundle) {
        dataBundle = bundle;
        if (getView() != null)
            ((EditText) findCachedView(R.id.preferentials)).setText(bundle.getString("preferential", ""));
        updateTotals();
    }

    public Bundle getExtras() {
        return dataBundle;
    }

    public DataRequest<DataResult> getPricing() {
        return dataCapture;
    }

    public Map<String, BigDecimal> getTotals() {
        return totals;
    }

    public void setTotals(Map<String, BigDecimal> totals) {
        this.totals = totals;
    }

    public Map<String, BigDecimal> getSystemConfig() {
        return totals;
    }

    public String getPreferential2() {
        return preferential2;
    }

    /** The preference "defaultnum"; BatchItemHandler gives a scanned row this quantity. */
    public String getDefaultQuantity() {
        return PrefsUtil.getString(PrefsUtil.getUserPrefs(getActivity()), "defaultnum", "");
    }
}
