/*
 * Edits a list of goods rows as a swipeable pager of GoodsEditFragment pages, with a tab strip
 * titled by each row's "名称" value. Rows come from a ParcelableList under "goodslist" in
 * StringUtils.pendingBundle or the intent extras. goodsList stays the full list that is saved on
 * exit, while the adapter shows only rows whose ListID is not negative. Opening the batch chooser
 * removes the current row and uses its page position as the request code, so onActivityResult can
 * insert the chosen rows at that spot and, after a confirm dialog, re-request their prices.
 * saveAndExit writes goodsList back into extras and pendingBundle, sets result 2 and finishes.
 */
package com.fensatra.t1fy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.fensatra.resources.R;

import app.order2.GoodsEditFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.ParcelableList;
import app.order3.ParcelableMap;
import app.order3.StringUtils;

import pricing.DataCallback;

import views.SlidingTabStrip;

public class Goods_Edit_Detail extends BaseActivity {
    /**
     * Shared as the arguments of every page this activity creates, and rewritten by saveAndExit
     * before it becomes the pending bundle.
     */
    private Bundle extras;

    private SlidingTabStrip tabStrip;
    private GoodsPagerAdapter adapter;
    private ViewPager viewPager;

    /**
     * Full row list, including rows that removeItem marked with a negated ListID. It stays null
     * when the bundle has no "goodslist" list.
     */
    private List<Map<String, String>> goodsList;

    @Override
    public void onBackPressed() {
        // Stores the rows and sets result 2 before the default back handling runs.
        saveAndExit();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabStrip = findViewOrThrow(R.id.tabStrip);
        titleClickable= false;
        actionVisible = false;
        title="商品编辑";
        viewPager = findViewOrThrow(R.id.view2);
        // A bundle left in StringUtils.pendingBundle by saveAndExit is used in place of the intent
        // extras.
        extras=StringUtils.pendingBundle ==null? getIntent().getExtras():StringUtils.pendingBundle;

        String tag="goodslist";
        ParcelableList fz = extras.getParcelable(tag);
        if (fz != null&&fz.getItems()!=null) {
            goodsList = fz.getItems();
        }
        // Without a row list no adapter is created, so the pager and tab strip stay empty.
        if(goodsList!= null) {
            adapter = new GoodsPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);

            // nowposition indexes the adapter's filtered rows, not goodsList, and defaults to the
            // first page.
            int nowPos=extras.getInt("nowposition",0);
            viewPager.setCurrentItem(nowPos);
            // Keeps up to three pages on each side of the current one alive, so refreshFragments
            // may find several pages at once.
            viewPager.setOffscreenPageLimit(3);
            tabStrip.setViewPager(viewPager);
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.goods_edit_main);
    }

    @Override
    protected void initToolbar() {
        toolbar = findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }





    /**
     * items holds the same map objects as goodsList, so puts on an item, as in the price callback,
     * also show up in goodsList.
     */
    public class GoodsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * True only while notifyDataSetChanged runs, so getItemPosition reports POSITION_NONE and
         * every existing page is destroyed and rebuilt.
         */
        private boolean clearing=false;

        /**
         * The superclass's list of saved page states, found by getFragments; null until a saved
         * state exists.
         */
        List<Fragment.SavedState> fragments;
        List<Map<String, String>> items;
        GoodsPagerAdapter(FragmentManager fm) {
            super(fm);
            items = new ArrayList<>();
            for (Map<String, String> item : goodsList) {
                // A negative ListID marks a removed row. For example, rows with ListID -12 are
                // skipped, while rows with 0 or 12 are kept.
                if ( AppUtil.toInt(item.get("ListID"))>=0)
                    items.add(item);
            }
        }

        void refreshFragments() {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                // Only fragments passing isVisible() are cast and refreshed.
                if (f != null && f.isVisible())
                    ((GoodsEditFragment) f).refreshViews();
            }
        }

        @Override
        public int getCount() {
            return items.size() ;
        }
        /**
         * Each page gets the shared extras and the row at position in items.
         */
        public GoodsEditFragment createItem(int position) {
            GoodsEditFragment fragment = new GoodsEditFragment();
            fragment.setArguments(extras);
            fragment.setGoodsData(items.get(position));
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).get("名称");
        }

        @Override
        public void notifyDataSetChanged() {
            // Every saved state is blanked because states are kept by position, and inserts or
            // removals shift rows. Without this, a rebuilt page could restore the state of the row
            // that used to sit at its index.
            clearing=true;
            if(getFragments()!=null) {
                for (int i = 0; i < this.fragments.size(); i++) {
                    this.fragments.set(i, null);
                }
            }
            super.notifyDataSetChanged();
            // Tabs are rebuilt only after the pager knows the new count.
            tabStrip.updateTabs();
            clearing=false;
        }

        // finds the superclass list of saved fragment states by reflection
        @SuppressWarnings("unchecked")
        public List<Fragment.SavedState> getFragments() {
            // Scans the superclass's declared fields for an ArrayList whose first element is a
            // Fragment.SavedState. An empty list, or one starting with null, is skipped, so the
            // method returns null until a state has been saved and retries on later calls. A
            // reflection failure is printed, and the method also returns null.
            if (fragments == null) {
                try {
                    Field f;
                    Field[] declaredFields = getClass().getSuperclass().getDeclaredFields();
                    for (Field declaredField : declaredFields) {
                        if (declaredField.getType() != ArrayList.class) {
                            continue;
                        }
                        f = declaredField;
                        f.setAccessible(true);
                        ArrayList fi = (ArrayList) f.get(this);
                        if (fi.isEmpty() || !(fi.get(0) instanceof Fragment.SavedState)) {
                            continue;
                        }
                        this.fragments = fi;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return this.fragments;
        }

        /**
         * Returns the row's position in items before removal, or -1 when it is absent, and then
         * nothing changes. A row with a positive ListID stays in goodsList with the value negated
         * (12 becomes -12), so it is still saved but filtered out of later adapters. A row with
         * ListID 0 or less is dropped from goodsList.
         */
        public int removeItem(Fragment fragment,Map<String, String> data) {
            int position=items.indexOf(data);
            if(position>=0) {
                if (AppUtil.toInt(data.get("ListID")) > 0) {
                    data.put("ListID", String.valueOf(-AppUtil.toInt(data.get("ListID"))));
                }else {
                    goodsList.remove(data);
                }
                items.remove(data);
                // Rebuilds all pages, since every page after the removed row moves down one
                // position.
                notifyDataSetChanged();
            }
            return position;
        }

        @Override
        public int getItemPosition(Object object) {
            return clearing?POSITION_NONE:POSITION_UNCHANGED;
        }

        @Override
        public Fragment getItem(int i) {
            return createItem(i);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Clears the state the superclass just saved, so a page scrolled out of the offscreen
            // window is recreated from its row rather than restored.
            if(getFragments()!=null&&position < this.fragments.size())
                this.fragments.set(position, null);
        }

        /**
         * Does not notify the pager; callers must call notifyDataSetChanged afterwards. The pager
         * index is mapped to goodsList through the item now at that position.
         */
        boolean insertItem(int insertIndex, Map<String, String> goods) {
            GoodsEditFragment f=new GoodsEditFragment();
            f.setArguments(extras);
            f.setGoodsData(goods);
            // Example: goodsList [A, R, B] where R is negated, and items [A, B]. Inserting N at 1
            // finds B at goodsList index 2, giving [A, R, N, B] and items [A, N, B]. An index
            // equal to items.size() appends.
            int listIndex = insertIndex < items.size() ? goodsList.indexOf(items.get(insertIndex)) : goodsList.size();
            goodsList.add(listIndex, goods);
            items.add(insertIndex, goods);
            return true;
        }
    }
    /**
     * requestCode is the page position that openBatchChoose removed, so the chosen batches are
     * inserted where that row was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(null != data) {
            Bundle bundle=data.getExtras();
            // Rows are handled only for resultCode 9 with extras present.
            if(bundle != null&&resultCode== 9) {
                adapter.refreshFragments();
                ParcelableList fz = bundle.getParcelable("selectgoods");
                if (fz != null&&!StringUtils.isEmpty(fz.getItems())) {
                    final List<Map<String, String>> selectedGoods = fz.getItems();
                    for (Map<String, String> item : selectedGoods) {
                        // Each insert at the same index pushes the earlier ones right, so the
                        // chosen rows end up in reverse order at requestCode.
                        adapter.insertItem(requestCode, item);
                    }

                    // One rebuild covers the whole batch of inserts.
                    adapter.notifyDataSetChanged();
                    // The reprice prompt is skipped for ordertypeid 950, and is shown only when
                    // the first selected row's "订单单据ID" is 0.
                    if(extras.getInt("ordertypeid")!= 950){
                        if(AppUtil.toInt(selectedGoods.get(0).get("订单单据ID"))==0)
                        DialogUtils.showConfirmDialog(this, "仓库改变，是否重新提价?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The page of the first inserted row asks the price for the chosen batches' goods.
                                GoodsEditFragment page = null;
                                // Looks for the page whose row is the same map object as
                                // items[requestCode], the last row inserted. If no such page with
                                // a view exists, no price is requested.
                                for (Fragment fragment : getSupportFragmentManager().getFragments())
                                    if (fragment instanceof GoodsEditFragment && ((GoodsEditFragment) fragment).getGoodsData() == adapter.items.get(requestCode))
                                        page = (GoodsEditFragment) fragment;
                                final GoodsEditFragment f = page;
                                if (f!= null && f.getView()!= null) {
                                    f.getGoodsData().remove("单价");
                                    f.requestPrice(new DataCallback() {
                                        @Override
                                        public void onDataLoaded(List<Map<String, String>> data, String[] labels, boolean empty) {
                                            Map<String, String> d;
                                            // Only non-empty price data is applied; empty results are
                                            // ignored.
                                            if (!empty) {
                                                // Updates the inserted rows, indices requestCode to
                                                // requestCode + selectedGoods.size() - 1.
                                                for(int i=requestCode;i<requestCode+selectedGoods.size();i++) {
                                                    // Every inserted row takes the keys of the first
                                                    // response row, so all of them get the same price
                                                    // fields.
                                                    d = data.get(0);
                                                    Map<String, String> goods = adapter.items.get(i);
                                                    for (String key : d.keySet()) {
                                                        goods.put(key, d.get(key));
                                                    }
                                                    if (goods.containsKey("成本价"))
                                                        goods.put("成本单价", goods.get("成本价"));
                                                    // Prices are reformatted to StringUtils.PRICE_SCALE before
                                                    // the amounts are recomputed.
                                                    goods.put("折后单价", AppUtil.formatAmount(goods.get("折扣单价"), StringUtils.PRICE_SCALE));
                                                    goods.put("单价",AppUtil.formatAmount(goods.get("单价"),StringUtils.PRICE_SCALE));
                                                    // Amounts for every inserted row are recomputed
                                                    // through f, including rows shown on other pages.
                                                    f.computeAmounts(goods);
                                                }
                                                adapter.refreshFragments();
                                            }
                                        }

                                        @Override
                                        public void onRequestError(String message, Exception exception) {

                                        }
                                    });
                                }
                            }
                        },null,false);
                    }
                }else if(adapter.getCount()<=0){
                    // Reached when resultCode 9 brings no selection and the removed row was the
                    // last page; the editor then closes.
                    DialogUtils.showToast(this, "商品列表已空，请重新选择");
                    saveAndExit();
                }

            }
        }
    }
    /**
     * Clears pendingBundle first, so an empty or missing goodsList leaves nothing pending.
     * Otherwise extras, with "goodslist" replaced by goodsList, becomes the pending bundle that
     * onCreate reads. It always sets result 2 with "result" 0, finishes and returns true.
     */
    private boolean saveAndExit()
    {
        Intent i = new Intent();

        StringUtils.pendingBundle=null;
        if(goodsList!=null&&goodsList.size()>0){
            clearInputFocus();
            String tag="goodslist";
            ParcelableList fz = new ParcelableList();
            fz.setItems(goodsList);
            extras.putParcelable(tag, fz);
            StringUtils.pendingBundle=extras;
        }
        i.putExtra("result", 0);
        setResult(2, i);
        finish();
        return true;
    }

    /**
     * Uses the row's "仓库ID" when it is positive. Otherwise it falls back to the "storeid" extra,
     * or to "outstockid" for ordertypeid 6, 1, 950, 7, or 14 with "stocknum" 1 (the default).
     * Example: a row without 仓库ID and ordertypeid 14 with no stocknum gives outstockid.
     */
    public int getStoreId(Map<String, String> goods) {
        int storeId=AppUtil.toInt(goods.get("仓库ID"));
        if(storeId<=0) {
            storeId=extras.getInt("storeid");
            int ordertypeid = extras.getInt("ordertypeid");
            if (ordertypeid == 6
                    || ordertypeid == 1
                    || ordertypeid == 950
                    || ordertypeid == 7
                    || (ordertypeid == 14 && extras.getInt("stocknum", 1) == 1)) {
                storeId = extras.getInt("outstockid");
            }
        }
        return storeId;
    }
    public void openBatchChoose(GoodsEditFragment fragment, Map<String, String> rowData) {
        // The row leaves the pager before the chooser opens, and its old position becomes the
        // request code. The map passed as "item" already carries the negated ListID when its
        // ListID was positive.
        int pos=adapter.removeItem(fragment,rowData);
        Intent storeItem =new Intent(this, BatchinfoChoose.class);
        storeItem.putExtra("goodsid", AppUtil.toInt(rowData.get("商品ID")));
        storeItem.putExtra("storeid", getStoreId(rowData));
        storeItem.putExtra("ordertypeid", extras.getInt("ordertypeid", 1));
        storeItem.putExtra("orderdate", extras.getString("orderdate", ""));
        storeItem.putExtra("ordertypeid", extras.getInt("ordertypeid", 1));
        ParcelableMap item = new ParcelableMap();
        item.setMap(rowData);
        storeItem.putExtra("item",item);
        startActivityForResult(storeItem, pos);
    }

}
