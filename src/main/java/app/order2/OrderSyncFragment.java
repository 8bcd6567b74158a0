/*
 * Lists each offline bill type with its count of bills not yet uploaded, opens that type's list
 * screen when permissions allow, and uploads the stored bills one after another. onViewCreated
 * opens the local OrderDatabase if the application file exists, then builds the grid and starts
 * the permission loads. Pressing sync opens a dialog to choose draft or posted upload. Confirming
 * fills pendingBills from the database. uploadNext then takes one id, uploadCurrentBill hands it
 * to OrderSubmitPresenter, and onSubmitFinished logs the result and calls uploadNext again until
 * the queue is empty. A summary line and refreshed counts close each run.
 */
package app.order2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.BaseFragmentActivity;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.adapter.SortableListAdapter;
import app.order.OrderDatabase;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.OrderSubmitPresenter;
import app.order3.PermissionManager;
import app.order3.StringUtils;
import views.ScrollTextView;

public class OrderSyncFragment extends Fragment implements View.OnClickListener, OrderSubmitPresenter.OrderListener {
    private GridView orderGrid;

    /**
     * Null when the application file is missing. Counts then show 0, and sync reports that there
     * are no offline bills.
     */
    private OrderDatabase billStore;
    /**
     * Ids still to upload. It is null until the first confirmed upload, and uploadNext empties it
     * as each bill is taken, which is how onClick tells that a run is in progress.
     */
    private Deque<String> pendingBills;
    private OrderSubmitPresenter uploader;
    private CheckBox priceCheckBox;
    private int totalCount = 0;
    private int successCount = 0;
    /**
     * Index chosen in the upload dialog: 0 is draft and 1 is posted. It is kept between dialogs as
     * the preselected choice.
     */
    private int uploadType = 0;
    /**
     * Merged permission flags from both PermissionManager loads. It is filled asynchronously, so a
     * click before a load completes finds that load's keys absent.
     */
    private Map<String, Boolean> auditMap = new HashMap<>();
    /**
     * Stops a second upload dialog from stacking while one is open. The dismiss listener clears
     * it.
     */
    private boolean dialogShowing = false;
    private ScrollTextView resultView;
    /**
     * Id of the bill in flight. uploadCurrentBill sets it, and onSubmitFinished uses it when
     * recording the result.
     */
    private String currentBillId;
    private String orderNo;
    private SortableListAdapter<Map<String, String>> orderAdapter;

    private void setupOrderList() {
        // Both loads write into the same map, so a key present in both ends with the value from
        // whichever load finishes last.
        new PermissionManager(getContext(), "model").setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> map) {
                auditMap.putAll(map);
            }
        });
        new PermissionManager(getContext(), "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
            @Override
            public void onLoaded(Map<String, Boolean> map) {
                auditMap.putAll(map);
            }
        });
        orderAdapter = new SortableListAdapter<Map<String,String>>(getActivity()) {
            @Override
            public int getLayoutResId() {
                return R.layout.audit_list_item;
            }

            @Override
            public void bindView(ViewHolder holder, int pos) {
                TextView itemName = (TextView) holder.findView(R.id.item_name);
                ImageView itemImg = (ImageView) holder.findView(R.id.purchase_type);
                TextView numberView = (TextView) holder.findView(R.id.number);
                numberView.setVisibility(View.VISIBLE);

                itemName.setText(getItem(pos).get("name"));
                String audit = getItem(pos).get("audit");
                // The audit value is used as a raw resource name. getIdentifier gives 0 when no
                // such resource exists, and the icon is then left unchanged.
                int resId = OrderSyncFragment.this.getResources()
                        .getIdentifier(audit, "raw", OrderSyncFragment.this.getActivity().getPackageName());
                if (resId > 0) {
                    Glide.with(OrderSyncFragment.this.getActivity()).load(resId).diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(itemImg);
                    itemImg.setImageBitmap(BitmapFactory.decodeResource(OrderSyncFragment.this.getResources(), resId));
                }

                numberView.setText(getItem(pos).get("number"));
            }
        };
        Map<String, String> types = AppUtil.getAuditTypeMap();

        // Adapter positions follow the key order of getAuditTypeMap, and refreshCounts relies on
        // that order.
        Iterator<String> it = types.keySet().iterator();
        // Without a database, every count falls back to 0.
        SparseIntArray unUpCountSp = billStore != null ? billStore.getOrderCounts() : null;
        // 添加未上传单据数量
        while (it.hasNext()) {
            String key = it.next();
            int count = unUpCountSp == null ? 0 : unUpCountSp.get(StringUtils.getOrderTypeMap().get(key), 0);
            Map<String, String> item = new HashMap<>();
            item.put("name", key);
            item.put("number", String.valueOf(count));
            item.put("audit", types.get(key));
            orderAdapter.add(item);
        }

        orderGrid.setAdapter(orderAdapter);
        orderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String dataName = orderAdapter.getItem(position).get("name");
                // Every order type name must have an entry in getOrderTypeMap, or unboxing the missing
                // Integer throws.
                int typeId = StringUtils.getOrderTypeMap().get(dataName);
                // 是否有权限
                boolean allowed = typeId == 5
                        || typeId == 6
                        ? AppUtil.isTrue(auditMap.get(StringUtils.getPermissionKeys().get(dataName)))
                        && AppUtil.isTrue(auditMap.get("dd"))
                        && AppUtil.isTrue(auditMap.get("订单查询"))
                        : AppUtil.isTrue(auditMap.get(StringUtils.getPermissionKeys().get(dataName)))
                        && AppUtil.isTrue(auditMap.get("yw"));
                // Types 5 and 6 need their own permission plus the dd and 订单查询 flags. Every other
                // type needs its own permission plus yw. The per-type key comes from
                // StringUtils.getPermissionKeys by type name.
                if (allowed) {
                    Intent intent = new Intent();
                    Map<String, Integer> typeIds = StringUtils.getOrderTypeMap();
                    intent.setClass(getActivity(), BaseFragmentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("startdate", "");
                    bundle.putString("enddate", "");
                    bundle.putString("ordertypename", orderAdapter.getItem(position).get("name"));
                    bundle.putInt("ordertypeid", typeIds.get(orderAdapter.getItem(position).get("name")));
                    bundle.putString("orderno", "");
                    bundle.putInt("staffid", 0);
                    bundle.putInt("partnerid", 0);
                    bundle.putInt("stockid", 0);
                    bundle.putString("additional", "");
                    bundle.putBoolean("offline", true);
                    bundle.putString("title",
                            StringUtils.concat(new String[]{orderAdapter.getItem(position).get("name"), "列表"}));
                    // Type 950 needs the 移动端盘点采集记录 permission and opens OrderListFragment2.
                    // Non-platform types open BillListFragment with billState 2. Platform types
                    // open OrderListFragment only when BaseApplication.isPlatformOrDemo holds. A
                    // failed check shows a toast and starts nothing.
                    if (typeId == 950) {
                        if (!AppUtil.isTrue(auditMap.get("移动端盘点采集记录"))) {
                            DialogUtils.showToastRes(getActivity(), R.string.author_forbidden);
                            return;
                        }
                        intent.putExtra("className", OrderListFragment2.class.getCanonicalName());
                    } else if (!StringUtils.isPlatformOrderType(typeId)) {
                        bundle.putInt("billState", 2);
                        intent.putExtra("className", BillListFragment.class.getCanonicalName());
                    } else {
                        if (!BaseApplication.isPlatformOrDemo()) {
                            DialogUtils.showToastRes(getContext(), R.string.platformwanning);
                            return;
                        }
                        intent.putExtra("className", OrderListFragment.class.getCanonicalName());
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    DialogUtils.showToastRes(getContext(), R.string.author_forbidden);
                }
            }
        });
    }

    // 各单据数量更新
    private void refreshCounts() {
        // Updates counts in place by position: item i is taken to be the i-th key of
        // getAuditTypeMap, the order setupOrderList added them in, so that map's iteration order
        // must stay stable. billStore must be non-null here. onResume checks this, and uploadNext
        // only runs after billStore supplied the queue.
        SparseIntArray unUpCountSp = billStore.getOrderCounts();
        Map<String, String> billTypes = AppUtil.getAuditTypeMap();
        Iterator<String> it = billTypes.keySet().iterator();
        for (int i = 0; i < billTypes.size(); i++) {
            String key = it.next();
            int typeId = StringUtils.getOrderTypeMap().get(key);

            int count = unUpCountSp.get(typeId, 0);
            orderAdapter.getItem(i).put("number", String.valueOf(count));
        }
        orderAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_update, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter reports back through onSubmitFinished. Edit mode is set before any bill is
        // loaded.
        uploader = new OrderSubmitPresenter(getActivity());
        uploader.setListener(this);
        uploader.setEditMode(true);
        // The database opens only when the application file exists. setupOrderList below reads its
        // counts, so this step must come first.
        if (BaseApplication.getFile() != null && BaseApplication.getFile().exists()) {
            billStore = new OrderDatabase(getActivity(), BaseApplication.getFile());
        }
        view.findViewById(R.id.sync).setOnClickListener(this);
        orderGrid = (GridView) view.findViewById(R.id.order_list);
        priceCheckBox = (CheckBox) view.findViewById(R.id.getprice);
        resultView = (ScrollTextView) view.findViewById(R.id.scrolResult);
        resultView.setMovementMethod(ScrollingMovementMethod.getInstance());
        setupOrderList();
    }

    public static Fragment newInstance() {
        return new OrderSyncFragment();
    }

    private void uploadCurrentBill() {
        // 读取数据库中的单据
        Bundle data = billStore.loadOrder(currentBillId);
        // The order number is kept for the log lines written when this bill finishes.
        orderNo = String.valueOf(data.get("orderno"));
        // submit is true for the posted choice (index 1) and false for draft (index 0).
        data.putBoolean("submit", uploadType != 0);
        resultView.append(String.format("开始上传单据:%s\n", orderNo));
        // Submission completes in onSubmitFinished, which continues the chain.
        uploader.loadOrder(data);
    }

    @Override
    public void onSubmitFinished(boolean result, String hint, int typeId, String newOrderNo,
                                 boolean isEdit, String goodsList) {
        // On success the database records the new order number and goods list for this bill, and
        // successCount rises. On failure the hint is logged, and for a positive type id the
        // presenter sends a status update. Either way the next bill starts, so one failure does
        // not stop the run. For example, 3 bills with 2 successes end with a summary of 2
        // succeeded and 1 failed.
        if (result) {
            billStore.reportOrderResult(Integer.toString(typeId), currentBillId, false, newOrderNo, goodsList);
            resultView.append(String.format("单据:%s%s\n", orderNo, hint));
            successCount++;
        } else {
            resultView.append(String.format("%s上传失败:因%s\n", orderNo, hint));
            if (typeId > 0) {
                uploader.sendStatusUpdate(typeId);
            }
        }
        uploadNext();
    }

    private void uploadNext() {
        // A null id ends the run like an empty queue. The summary counts failures as totalCount
        // minus successCount, then refreshCounts shows the counts left in the database.
        if (!pendingBills.isEmpty()) {
            currentBillId = pendingBills.pollFirst();
            if (currentBillId != null) {
                uploadCurrentBill();
                return;
            }
        }
        resultView.append(String.format(Locale.CHINA, "同步完成:成功%d张,失败%d张\n"
                , successCount, totalCount - successCount));
        refreshCounts();
    }

    @Override
    public void onItemsChanged(int status, List<Map<String, String>> items, List<Map<String, String>> storeItems) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sync:
                // A new run starts only when StringUtils.isEmpty reports the queue empty.
                // Otherwise an alert says that bills are already uploading.
                if (StringUtils.isEmpty(pendingBills)) {
                    showUploadDialog();
                } else {
                    DialogUtils.showAlertDialog(getContext(), "单据已在上传处理中!", (DialogInterface.OnClickListener) null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts are reread on every return to this screen while a database is open.
        if (billStore != null) {
            refreshCounts();
        }
    }

    private void showUploadDialog() {
        if (!dialogShowing) {
            dialogShowing = true;
            String[] types = { "草稿", "过账单" };
            new AlertDialog.Builder(getActivity())
                    .setTitle("选择上传单据类型")
                    .setSingleChoiceItems(types, uploadType,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only records the choice; nothing uploads until the positive
                                    // button is pressed.
                                    uploadType = i;

                                }
                            })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The queue is reloaded from the database on each confirm. With no
                            // database, or no stored ids, the no-offline-bills toast shows.
                            // Otherwise totalCount is fixed at the queue size, successCount is
                            // reset, the price checkbox sets auto-submit, and uploadNext starts
                            // the first bill.
                            if (billStore == null || (pendingBills = billStore.getOrderIds()).isEmpty()) {
                                DialogUtils.showToast(getActivity(), "暂时没有离线单据");
                            } else {
                                if (!pendingBills.isEmpty()) {
                                    totalCount = pendingBills.size();
                                    successCount = 0;
                                    uploader.setAutoSubmit(priceCheckBox.isChecked());
                                    uploader.setMode(3);
                                    uploadNext();
                                }
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogShowing = false;
                        }
                    }).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
