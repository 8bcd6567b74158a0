/*
 * Loads the permission flags and related settings for one configKey through a DataRequest and
 * hands them to a PermissionListener. Results go into static maps shared by every instance, so a
 * key is queried once until clearCache. setOrderTypeId appends the type ID to the key.
 * setPermissionListener then calls load, which either replays the cached map or builds a parameter
 * list for the key and sends the query. The callback routes each returned row through
 * loadPermission into permissions, decimalDigits or configPasswords, or stores it as
 * defaultSettingList, and then caches the result and notifies the listener. startOrderAdd chains
 * several managers before it opens BaseOrderAdd.
 */
package app.order3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.BaseOrderAdd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pricing.DataCallback;
import pricing.DataRequest;

/**
 * 请求权限及相关配置
 * */
public class PermissionManager {

    private DataRequest requester;

    /**
     * Keyed by the full configKey, including any appended type ID, so each order type caches
     * separately.
     */
    private static final Map<String,Map<String,Boolean>> permissionCache = new HashMap<String, Map<String, Boolean>>();

    /**
     * Holds two kinds of key: "小数项目" values from System_Demail rows, and "权限项" plus orderTypeId
     * for other rows with a positive "值".
     */
    private static final Map<String, Double> decimalDigits = new HashMap<String, Double>();

    private static final HashMap<String,String> configPasswords = new HashMap<String, String>();

    /**
     * Raw rows from the "defultset" query. startOrderAdd writes into rows 0, 2 and 3, so a list
     * with fewer than four rows cannot be used there.
     */
    private static List<Map<String,String>> defaultSettingList;

    /**
     * The order of these keys sets the order of the ids after the leading number in the
     * "defultset" query.
     */
    private static final String[] defaultSetKeys = {"handin","depart","customer","purchase","outstore","instore","payaccount","inaccount"};

    public static Map<String, Double> getDecimalDigits(){
        return decimalDigits;
    }

    /**
     * Empties every static cache and the default settings, so the next load of any key queries
     * again.
     */
    public static void clearCache(){
        permissionCache.clear();
        decimalDigits.clear();
        configPasswords.clear();
        BluetoothPrinter.getInstance().setPermissions(null,null);
        defaultSettingList = null;
    }

    public static HashMap<String,String> getConfigPasswords(){
        return configPasswords;
    }

    /**
     * Absent keys give false instead of null, and stored values pass through AppUtil.isTrue. For
     * example, get("录入") on an empty map returns false.
     */
    static final class DefaultPermissions extends HashMap<String , Boolean>{
        @Override
        public Boolean get(Object key) {
            return containsKey(key) && AppUtil.isTrue(super.get(key));
        }
    }

    private Map<String, Boolean> permissions;

    /**
     * Held weakly, so a pending request does not keep the Context alive. The callback returns
     * early once the Context is gone.
     */
    private WeakReference<Context> contextRef;

    private int orderTypeId;

    /**
     * 配置项名称，setOrderTypeId后会追加单据类型ID
     * */
    private String configKey;

    public static interface PermissionListener {
        void onLoaded(Map<String, Boolean> permissions);
    }

    public static interface ErrorListener{
        void onError(String msg);
    }

    private PermissionListener permissionListener;

    private ErrorListener errorListener;

    public PermissionManager(Context context, String configKey) {
        this.contextRef = new WeakReference<Context>(context);
        this.configKey = configKey;
        requester = PriceProviderFactory.createPriceProvider(context, 1);

        // A cached map is reused as it is, so a later reload of the same key writes into the
        // shared cached map.
        if (permissionCache.get(configKey) == null)
            permissions = new DefaultPermissions();
        else
            permissions = permissionCache.get(configKey);
    }

    /**
     * Refuses platform order types outside platform or demo builds. Otherwise it loads "defultset"
     * first. In that callback it starts a System_Demail load with no listener, then opens the
     * order screen: directly for type 950, or only when "order_type_conf" plus the type ID grants
     * "录入".
     */
    public static void startOrderAdd(final Context context , final int orderTypeId , final String orderTypeName , final Bundle extras){
        if (StringUtils.isPlatformOrderType(orderTypeId) && !BaseApplication.isPlatformOrDemo())
            DialogUtils.showToastRes(context,R.string.platformwanning);
        else {
            PermissionManager defultManager = new PermissionManager(context,"defultset");
            defultManager.setPermissionListener(new PermissionListener() {
                @Override
                public void onLoaded(final Map<String, Boolean> permissions) {
                    if (context!=null){
                        new PermissionManager(context,"System_Demail").load();
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Builds the launch intent from the caller's extras, then the type
                                // ID and name, so these two values replace any extras with the
                                // same keys.
                                Intent intent = new Intent(context, BaseOrderAdd.class);
                                if (extras != null)
                                    intent.putExtras(extras);
                                intent.putExtra("ordertypeid", orderTypeId);
                                intent.putExtra("ordertypename", orderTypeName);

                                if (defaultSettingList != null){
                                    Map<String,String> handInInfo = defaultSettingList.get(0);
                                    // The preferences file name is the ZtName plus the UserName,
                                    // the same file that load reads.
                                    SharedPreferences preferences = context.getSharedPreferences(BaseApplication.getZtName()
                                            + BaseApplication.getUserName(), Context.MODE_PRIVATE);
                                    String defultSetInfo = preferences.getString("defultset", null);
                                    // The fields are merged one by one, so a missing JSON key
                                    // stops the merge there but keeps the fields already set, and
                                    // the list is still attached.
                                    try {
                                        JSONObject jsonObject = new JSONObject(defultSetInfo);
                                        handInInfo.put("phone", jsonObject
                                                .getString("phone"));
                                        handInInfo.put("tel", jsonObject
                                                .getString("tel"));
                                        defaultSettingList.get(2).put("add", jsonObject
                                                .getString("customeradd"));
                                        defaultSettingList.get(3).put("add", jsonObject
                                                .getString("purchaseadd"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    ParcelableList<Map<String,String>> list = new ParcelableList<Map<String,String>>();
                                    list.setItems(defaultSettingList);
                                    intent.putExtra("defultset", list);
                                }

                                context.startActivity(intent);
                            }
                        };

                        if (orderTypeId == 950)
                            runnable.run();
                        else {
                            PermissionManager manager = new PermissionManager(context,"order_type_conf");
                            manager.setOrderTypeId(orderTypeId);
                            manager.setPermissionListener(new PermissionListener() {
                                @Override
                                public void onLoaded(Map<String, Boolean> typePermissions) {
                                    // typePermissions is a plain HashMap copy, so a missing "录入"
                                    // key gives null here rather than the false that
                                    // DefaultPermissions would give.
                                    if (AppUtil.isTrue(typePermissions.get("录入"))) {
                                        runnable.run();
                                    } else {
                                        DialogUtils.showToastRes(context, R.string.author_forbidden);
                                    }
                                }
                            });
                        }

                    }
                }
            });
        }
    }

    /**
     * Both methods do nothing once the Context has been collected. An error is shown as a toast
     * before the ErrorListener is told.
     */
    DataCallback callback = new DataCallback() {

        @Override
        public void onRequestError(String error, Exception e) {
            if (e != null)
                e.printStackTrace();
            if (contextRef == null || contextRef.get() == null)
                return;
            DialogUtils.showToast(contextRef.get(), error);
            if (errorListener != null) {
                errorListener.onError(error);
            }

        }

        @Override
        public void onDataLoaded(List<Map<String, String>> dataList,
                              String[] colID, boolean empty) {
            if (contextRef == null || contextRef.get() == null)
                return;
            // "defultset" is matched first, so its rows never reach loadPermission and are never
            // cached. Every load of that key therefore queries again, and the listener gets null
            // instead of a map.
            if (configKey.contains("defultset")) {
                defaultSettingList = dataList;
                if (permissionListener != null) {
                    permissionListener.onLoaded(null);
                }
            }else if (!empty){
                // Non-empty results are parsed row by row, cached, and then sent to the listener
                // as a copy.
                for (Map<String , String> data : dataList)
                    loadPermission(data);

                if ("System_Demail".equals(configKey)){
                    // Needs at least five rows, and takes the digit counts from rows 0 to 4 in
                    // that order.
                    StringUtils.firstDecimalDigits = AppUtil.toInt(dataList.get(0).get("小数位数"));
                    StringUtils.secondDecimalDigits = AppUtil.toInt(dataList.get(1).get("小数位数"));
                    StringUtils.thirdDecimalDigits = AppUtil.toInt(dataList.get(2).get("小数位数"));
                    StringUtils.fourthDecimalDigits = AppUtil.toInt(dataList.get(3).get("小数位数"));
                    StringUtils.fifthDecimalDigits = AppUtil.toInt(dataList.get(4).get("小数位数"));
                }
                permissionCache.put(configKey, permissions);
                if (permissionListener != null) {
                    permissionListener.onLoaded(new HashMap<String,Boolean>(permissions));
                }

            }else if (configKey.contains("order_type_conf")
                    || configKey.contains("multi_audit")){
                // An empty result for these keys grants every returned column as true.
                for (String col : colID)
                    permissions.put(col, true);
                permissionCache.put(configKey, permissions);
                if (permissionListener != null) {
                    permissionListener.onLoaded(new HashMap<String,Boolean>(permissions));
                }
            } else {
                // Any other empty result shows a toast and never calls the listener, so a waiting
                // caller gets no callback.
                DialogUtils.showToast(contextRef.get(), "你没有该权限");
            }
        }

    };

    /**
     * The shape of the row decides how it is read, checked in this order: "权限项", then "QXCode",
     * then "权限", then the configKey. For example, the row {权限项:X, 权限:1, 值:2} under key "model"
     * with no type set stores the flag X and the decimal digits "X0" = 2.0.
     */
    private void loadPermission(Map<String, String> data) {
        if (data.get("权限项") != null) {
            if (configKey.contains("ordergoods")) {
                if (AppUtil.toInt(data.get("单据类型ID")) > 0)
                    permissions.put(data.get("权限项"), AppUtil.isTrue(data.get("权限")));
                else
                    permissions.put(data.get("权限项"), AppUtil.isTrue(data.get("权限")));
            } else {
                permissions.put(data.get("权限项"), AppUtil.isTrue(data.get("权限")));
                // Only positive values are recorded as decimal digits.
                if (AppUtil.toBigDecimal(data.get("值")).doubleValue() > 0)
                    decimalDigits.put(data.get("权限项") + orderTypeId, AppUtil.toBigDecimal(data.get("值")).doubleValue());
            }
        } else if (data.get("QXCode") != null) {
            permissions.put(data.get("QXCode"), AppUtil.isTrue(data.get("QXValue")));
        } else if (data.get("权限") != null) {
            // A bare "权限" code applies to the whole configKey: "1" and "0" set it, "-1" and "-2"
            // show an error toast, and any other value is ignored.
            if ("1".equals(data.get("权限"))) {
                permissions.put(configKey, true);
            } else if ("0".equals(data.get("权限"))) {
                permissions.put(configKey, false);
            } else if ("-1".equals(data.get("权限"))) {
                if (contextRef == null)
                    return;
                DialogUtils.showToast(contextRef.get(), "明细权限项参数不正确");
            } else if ("-2".equals(data.get("权限"))) {
                if (contextRef == null)
                    return;
                DialogUtils.showToast(contextRef.get(), "基本信息类型参数不正确");
            }
        } else if (configKey.contains("systemconfig")){
            permissions.put(data.get("内容"), AppUtil.isTrue(data.get("值")));
            // A password is stored only when the row has a non-empty "密码" value.
            if (!StringUtils.isEmpty(data.get("密码")))
                configPasswords.put(data.get("内容"), data.get("密码"));
        } else if (configKey.contains("System_Demail")){
            decimalDigits.put(data.get("小数项目") , AppUtil.toBigDecimal(data.get("小数位数")).doubleValue());
        } else if (configKey.contains("multi_audit")){
            permissions.put("多级审核" + orderTypeId , AppUtil.isTrue(data.get("多级审核")));
        }
    }

    /**
     * 有缓存时直接回调，否则按configKey组装参数发起请求
     * */
    public void load() {
        // A cache hit hands the listener a copy and sends no request.
        if (permissionCache.get(configKey) != null) {
            if (permissionListener != null) {
                permissionListener.onLoaded(new HashMap<String, Boolean>(permissionCache.get(configKey)));
            }
        } else {
            List<Object> param = new ArrayList<Object>();
            // "model", "ordergoods", "defultset" and "System_Demail" must match exactly. The other
            // keys are matched with contains, so keys with an appended type ID still match.
            if ("model".equals(configKey)) {
                param.add(85);
                param.add(BaseApplication.getLoginUserId());
            } else if ("ordergoods".equals(configKey)) {
                param.add(81);
                param.add(BaseApplication.getLoginUserId());
            } else if (configKey.contains("order_type_conf")){
                param.add(95);
                param.add(orderTypeId);
                param.add(BaseApplication.getLoginUserId());
            } else if (configKey.contains("systemconfig")){
                param.add(97);
                param.add(BaseApplication.getLoginUserId());
                param.add(orderTypeId);
            } else if (configKey.contains("multi_audit")){
                param.add(299);
                param.add(orderTypeId);
            } else if ("defultset".equals(configKey)){
                // Cleared first, so a failed or skipped query leaves no stale settings for
                // startOrderAdd.
                defaultSettingList = null;
                // Needs a live Context, because the stored default-settings JSON is read from its
                // preferences.
                SharedPreferences preferences = contextRef.get().getSharedPreferences( BaseApplication.getZtName()
                        + BaseApplication.getUserName(), Context.MODE_PRIVATE);
                String defultSetInfo = preferences.getString("defultset", null);
                if (defultSetInfo != null){
                    try {
                        JSONObject jsonObject = new JSONObject(defultSetInfo);
                        param.add(99);
                        for (String key : defaultSetKeys){
                            // A missing id, or one that is not positive, becomes -1. For example,
                            // {"handinid":"12","customerid":"0"} gives [99, 12, -1, -1, ...] with
                            // eight ids and the user ID last, ten entries in all.
                            param.add(jsonObject.has(key + "id") && AppUtil.toInt(jsonObject.getString(key + "id")) > 0
                                    ? jsonObject.getInt(key + "id") : -1);
                        }
                        param.add(BaseApplication.getLoginUserId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Clearing the list on a parse error stops the query and falls through to
                        // the null callback below.
                        param.clear();
                    }
                }
            } else if ("System_Demail".equals(configKey)){
                // The query is skipped when a price-digit entry is already present. No listener is
                // called in that case.
                if (decimalDigits.containsKey("单价小数位") || decimalDigits.containsKey("单价"))
                    return;
                param.add(78);
                param.add(BaseApplication.getLoginUserId());
            }
            // A key that matches no branch sends nothing and calls no listener. The exception is
            // "defultset", which reports null.
            if (param.size() > 0)
                requester.queryList(callback, param);
            else if ("defultset".equals(configKey)){
                if (permissionListener != null) {
                    permissionListener.onLoaded(null);
                }
            }
        }
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public PermissionListener getPermissionListener() {
        return permissionListener;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    /**
     * Must be called once, before setPermissionListener, because each call appends to configKey.
     * For example, "order_type_conf" set to 12 twice becomes "order_type_conf1212".
     */
    public void setOrderTypeId(int orderTypeId){
        this.orderTypeId = orderTypeId;
        if (configKey != null)
            configKey += orderTypeId;
    }
    public void setRequester(DataRequest requester) {
        this.requester = requester;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Starts load at once, so a cached result reaches the listener before this method returns.
     */
    public void setPermissionListener(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
        load();
    }
}
