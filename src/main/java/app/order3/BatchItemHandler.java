/*
 * Looks up goods through a DataRequest and prepares each returned item map for an order. When more
 * than one item comes back, the user ticks which ones to keep in a multi-choice dialog.
 * processItems then sets the quantity and unit fields in place and pulls out items whose cost
 * algorithm needs a batch chosen, opening BatchinfoChoose for each. The subclass gets the
 * remaining list and the pulled-out count through onItemsLoaded, or null and 0 on an empty result
 * or an error. Mode 950 changes how quantity and unit are filled and widens the batch rule.
 */
package app.order3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fensatra.t1fy.activity.BaseOrderAdd;
import com.fensatra.t1fy.activity.BatchinfoChoose;

import pricing.DataCallback;
import pricing.DataRequest;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class BatchItemHandler
{
    /**
     * Written to 数量 for each item outside mode 950.
     */
    private String defaultQuantity = "1";
    private Context context;
    private int mode = 1;
    private DataRequest priceProvider;

    public BatchItemHandler(Context context, int mode)
    {
        this.context = context;
        this.mode = mode;
        // Type 1 gives the server request, or the offline one while the application is in offline
        // mode.
        priceProvider = PriceProviderFactory.createPriceProvider(context, 1);
    }

    public void setDefaultQuantity(String defaultQuantity)
    {
        this.defaultQuantity = defaultQuantity;

        // Mode 950 ignores the argument and blanks the quantity; in that mode processItems takes
        // 数量 from 换算率 instead.
        if (mode == 950)
        {
            this.defaultQuantity = "";
        }
    }

    /**
     * Called once for each load that finishes, with the kept items and how many were sent to batch
     * choosing. Null and 0 mean there is nothing to add.
     */
    public abstract void onItemsLoaded(List<Map<String, String>> items, int count);

    public void loadItems(final List<Object> data, final boolean showChooseBatch)
    {
        // Element 3 of the query data must be a non-null Integer holding the store id, or the cast
        // or unboxing throws before any query runs.
        final int storeid = (Integer) data.get(3);

        DataCallback callback = new DataCallback()
        {
            @Override
            public void onDataLoaded(final List<Map<String, String>> items, String[] keys, boolean empty)
            {
                if (!empty)
                {
                    if (items.size() > 1)
                    {
                        String[] goodsItems = new String[items.size()];

                        for (int i = 0; i < goodsItems.length; i++)
                        {
                            // Dialog labels come from each item's 名称 value in list order, so check
                            // i matches item i.
                            goodsItems[i] = items.get(i).get("名称");
                        }

                        DialogUtils.showMultiChoiceDialog
                                (context,
                                        goodsItems,
                                        new DialogUtils.MultiChoiceCallback()
                                        {
                                            @Override
                                            public void onMultiChoice(boolean[] checks, boolean cancel)
                                            {
                                                if (!cancel)
                                                {
                                                    // Walks the items in step with the checks and
                                                    // removes each unticked one, stopping at the shorter
                                                    // of the two. Example: three items with checks true,
                                                    // false, true keep the first and third.
                                                    ListIterator<Map<String, String>> iterator = items.listIterator();
                                                    for (int i = 0; i < checks.length; i++)
                                                    {
                                                        if (iterator.hasNext())
                                                        {
                                                            iterator.next();
                                                            if (!checks[i]) iterator.remove();
                                                        } else
                                                        {
                                                            break;
                                                        }
                                                    }

                                                    // Runs only on confirm; cancelling ends the load
                                                    // with no call to onItemsLoaded.
                                                    processItems(items, storeid, showChooseBatch);
                                                }
                                            }
                                        },
                                        true);
                    } else
                    {
                        processItems(items, storeid, showChooseBatch);
                    }
                } else
                {
                    DialogUtils.showToast(context, "未找到符合的商品");
                    onItemsLoaded(null, 0);
                }
            }

            @Override
            public void onRequestError(String error, Exception e)
            {
                if (e != null) e.printStackTrace();
                DialogUtils.showToast(context, error);
                onItemsLoaded(null, 0);
            }
        };

        priceProvider.queryListWithLoading(callback, data, false);
    }

    /**
     * Edits each map in place and removes batch items from the same list that is then reported, so
     * the subclass receives the reduced list.
     */
    private void processItems(List<Map<String, String>> items, int storeid, boolean showChooseBatch)
    {
        List<Map<String, String>> items1 = items;
        ListIterator<Map<String, String>> iterator = items1.listIterator();
        int ignoredCount = 0;
        String num;
        Map<String, String> map;

        while (iterator.hasNext())
        {
            map = iterator.next();
            num = defaultQuantity;

            if (mode == 950)
            {
                map.put("数量", AppUtil.toBigDecimal((Object) map.get("换算率")).toString());

                // When the chosen unit differs from the base unit, the unit name, id and barcode
                // are replaced by the base unit's values.
                if (AppUtil.toInt((Object) map.get("基本单位ID")) != AppUtil.toInt((Object) map.get("单位ID")))
                {
                    map.remove("单位ID");
                    map.put("单位名称", map.get("基本单位名称"));
                    map.put("单位ID", map.get("基本单位ID"));
                    map.put("条码", map.get("基本单位条码"));
                }
            }
            else
            {
                map.put("数量", num);
                map.put("单位", map.get("单位名称"));
            }

            // && binds tighter than ||. A batch is needed when showChooseBatch is set and either
            // the cost algorithm is exactly 手工指定, or the mode is 950 and the algorithm text lacks
            // 加权.
            if (showChooseBatch && ("手工指定".equals(map.get("成本算法")) ||
                    mode == 950 && !StringUtils.toText((Object) map.get("成本算法")).contains("加权")))
            {
                // The item is removed through the iterator before launching, so it is not in the
                // reported list; it goes to BatchinfoChoose inside a ParcelableMap instead.
                iterator.remove();
                Intent intent = new Intent(context, BatchinfoChoose.class);
                intent.putExtra("goodsid", AppUtil.toInt((Object) map.get("商品ID")));
                intent.putExtra("storeid", storeid);
                intent.putExtra("item", new ParcelableMap<>(map));
                intent.putExtra("canAdd", mode == 950);
                ignoredCount++;

                // A BaseOrderAdd launches through the fragment from createFragment(1), so that
                // fragment receives the result. Any other context must be an Activity, or the cast
                // throws.
                if (context instanceof BaseOrderAdd)
                {
                    ((BaseOrderAdd)context).createFragment(1).startActivityForResult(intent, 0);
                }
                else
                {
                    ((Activity)context).startActivityForResult(intent, 0);
                }
            }
        }

        // The count equals the number of batch-choosing screens just started.
        onItemsLoaded(items, ignoredCount);
    }
}
