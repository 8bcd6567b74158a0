/*
 * Lets the user choose a default printer. The choice is either a bonded Bluetooth device from the
 * list or a remote print server reached over HTTP. A header radio group drives switchListMode.
 * List mode refills deviceAdapter and starts Bluetooth through initBluetooth and
 * BluetoothReceiver. Server mode empties the adapter and attaches settingsView as an extra list
 * header. A chosen printer is stored under "default_print" and passed to printerManager, whose
 * handler takes numeric message codes; when defaultPrintSet is false, tapping a bonded device
 * prints the order from intentExtras instead. onCreate must load defaultPrintAddress before
 * initSettingsView reads it.
 */
package com.fensatra.t1fy.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fensatra.resources.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.adapter.SortableListAdapter;
import app.order3.AppUtil;
import app.order3.BluetoothPrinter;
import app.order3.DialogUtils;
import app.order3.PrefsUtil;
import app.order3.StringUtils;
import pricing.DataCallback;
import pricing.ErrorListener;
import pricing.PrintCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 默认打印机设置：蓝牙打印机列表与远程打印服务器设置
 */
public class BluetoothMain extends SearchListActivity {

    /**
     * Saved server entries as "host:port" strings. They are loaded lazily from the
     * "removePrintList" preference by setupListeners or sendPrintRequest, and they back the
     * address popup.
     */
    private SortableListAdapter<String> addressAdapter;
    /**
     * Remote server settings panel; it is attached to contentList as a header only while server
     * mode is on.
     */
    private View settingsView;
    /**
     * Created on the first initBluetooth call and null until then, which is why onDestroy checks
     * it before unregistering.
     */
    private BluetoothReceiver receiver;
    /**
     * Instance from BluetoothPrinter.getInstance(); its handler receives every numeric message
     * code sent from this activity.
     */
    private BluetoothPrinter printerManager;

    private TextView serverLabel;
    private PopupWindow addressPopup;
    /**
     * Read from the "default_print_set" extra. When true, a bonded device becomes the default and
     * the activity closes; when false, tapping a bonded device prints.
     */
    private boolean defaultPrintSet;
    private SortableListAdapter<BluetoothDevice> deviceAdapter;
    /**
     * Device snapshot kept while server mode empties deviceAdapter, so switching back to list mode
     * can restore the rows.
     */
    private List<BluetoothDevice> savedDevices;
    /**
     * Either StringUtils.pendingBundle or the launching intent's extras; supplies ordertypeid,
     * ordertypename, isYh and the data sent with message 101.
     */
    private Bundle intentExtras;
    /**
     * Current default: a Bluetooth address or an http URL template. It drives the "(默认)" label,
     * the prefilled host and the initial mode.
     */
    private String defaultPrintAddress;
    private boolean listMode;

    public BluetoothMain() {
        savedDevices = new ArrayList<>();
        printerManager = BluetoothPrinter.getInstance();
    }

    /**
     * Builds settingsView once. It prefills the host from a URL default, adds one tab per order
     * type, and wires the style list, the saved-address popup and the save button.
     */
    private void initSettingsView() {
        settingsView = View.inflate(this, R.layout.connectset, null);
        View layout = settingsView.findViewById(R.id.toolbar);
        ((ViewGroup) layout.getParent()).removeView(layout);

        TextView compName = (TextView) settingsView.findViewById(R.id.comp);
        compName.setText("打印服务器地址");
        final TextView address = (TextView) settingsView.findViewById(R.id.address);
        final TextView portnum = (TextView) settingsView.findViewById(R.id.portnum);

        if (defaultPrintAddress.startsWith("http")) {
            final Pattern pattern = Pattern.compile("(?<=http://)(.)+(?=:)");
            final Matcher matcher = pattern.matcher(defaultPrintAddress);
            if (matcher.find())
                address.setText(matcher.group());
        }

        // The port field is always reset to 32012 and is not read from the stored URL.
        portnum.setText("32012");
        ViewStub vs = (ViewStub) settingsView.findViewById(R.id.printLayout);
        // The tabs group may sit inside the printLayout ViewStub; the stub is inflated only when
        // the group is not already in the view tree.
        final RadioGroup tabsLayout =
      settingsView.findViewById(R.id.tabsLayout) == null ? (RadioGroup) vs.inflate().findViewById(R.id.tabsLayout)
            : (RadioGroup) settingsView.findViewById(R.id.tabsLayout);

        // Each tab's view id is its print code from StringUtils.getOrderTypeMap(). That id is also
        // the tag in the "remotePrint" + tag preference key.
        String[] strs = getResources().getStringArray(R.array.print_order);
        for (String s : strs) {
            addRadioButton(s, (Integer) StringUtils.getOrderTypeMap().get(s), tabsLayout);
        }

        serverLabel = compName;
        // Tapping the label opens the saved-address drop-down through setupListeners.
        serverLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupListeners();
            }
        });

        settingsView.findViewById(R.id.saveadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newaddress = address.getText().toString();
                int portNum = AppUtil.toInt(portnum.getText().toString().trim());
                if (newaddress.isEmpty()) {
                    DialogUtils.showToast(BluetoothMain.this, "请先设置连接地址");
                } else if (portNum <= 0 || portNum >= 65535) {
                    DialogUtils.showToast(BluetoothMain.this, "端口必须大于0并小于65535");
                } else {
                    // The server becomes the default only after sendPrintRequest gets isSuccess 1
                    // back.
                    sendPrintRequest(newaddress, portNum);
                }
            }
        });

        final RadioGroup radiosLayout = (RadioGroup) settingsView.findViewById(R.id.radiosLayout);
        // 记住当前单据类型所选的打印样式
        radiosLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck fires this listener with -1, so only a real selection is stored. The
                // key uses the print code of the currently checked tab.
                if (checkedId > 0) {
                    int id = tabsLayout.getCheckedRadioButtonId();
                    RadioButton btn = (RadioButton) tabsLayout.findViewById(id);
                    int tag = (Integer) StringUtils.getOrderTypeMap().get(btn.getText().toString());
                    PrefsUtil.putValue(BluetoothMain.this, "remotePrint" + tag, checkedId);
                }
            }
        });
        // 切换单据类型时加载对应的打印样式
        tabsLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btn = (RadioButton) group.findViewById(checkedId);
                if (checkedId < 0 || btn == null) return;
                int tag = AppUtil.toInt(StringUtils.getOrderTypeMap().get(btn.getText().toString()));
                boolean isPlat = BaseApplication.isPlatformOrDemo();
                // Print codes 5 and 6 are refused outside platform or demo mode, so their styles
                // are never queried.
                if (!isPlat && (tag == 5 || tag == 6)) {
                    DialogUtils.showToast(BluetoothMain.this, getString(R.string.platformwanning));
                    return;
                }
                SharedPreferences pref = PrefsUtil.getUserPrefs(BluetoothMain.this);
                // Style id saved earlier for this order type, or 0 when none was saved.
                final int id = PrefsUtil.getInt(pref, "remotePrint" + tag, 0);

                // Old styles are dropped before the query, so a failed request leaves the group
                // empty.
                radiosLayout.removeAllViews();
                radiosLayout.clearCheck();

                request.query(new DataCallback() {
                    @Override
                    public void onRequestError(String error, Exception exp) {
                        DialogUtils.showToast(BluetoothMain.this, error);
                    }

                    @Override
                    public void onDataLoaded(List<Map<String, String>> data, String[] keys, boolean empty) {
                        // Rows arrive only with empty false, and the code then reads
                        // data.get(0). A reply with empty true is treated as no styles
                        // configured.
                        if (!empty) {
                            // The group is cleared again just before filling, so it holds only the
                            // rows from this reply.
                            radiosLayout.removeAllViews();
                            radiosLayout.clearCheck();
                            int cnt = 0;
                            for (Map<String, String> map : data) {
                                // Each style button's view id is its List_ID, which is the value
                                // the style listener above stores.
                                int listid = AppUtil.toInt(map.get("List_ID"));
                                AppCompatRadioButton btn = (AppCompatRadioButton) addRadioButton(map.get("ShowName"), listid, radiosLayout);
                                ViewGroup.LayoutParams params = btn.getLayoutParams();
                                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                // cnt becomes 1 as soon as any row matches the saved id and stays
                                // 1 afterwards.
                                cnt = cnt | (id == listid ? 1 : 0);
                                btn.setLayoutParams(params);
                            }

                            int its;
                            // Example: with a saved id of 7 and rows 3 and 7, style 7 is checked.
                            // A saved id of 9 or 0 falls back to the first row, 3. The check fires
                            // the style listener, so a fallback style is also stored for this tab.
                            if (id > 0 && cnt != 0) {
                                its = id;
                            } else {
                                its = AppUtil.toInt(data.get(0).get("List_ID"));
                            }
                            radiosLayout.check(its);
                        } else {
                            DialogUtils.showToast(BluetoothMain.this, "尚未设置打印样式，请在平台进行设置");
                        }
                    }
                }, 0x72, tag);
            }
        });

        // Each row shows one "host:port" entry with a delete icon.
        addressAdapter = new SortableListAdapter<String>(this) {

            @Override
            public int getLayoutResId() {
                return R.layout.serversadditem;
            }

            @Override
            public void bindView(ViewHolder holder, final int position) {
                TextView address = (TextView) holder.findView(R.id.address);
                ImageView del = (ImageView) holder.findView(R.id.delbtn);
                LinearLayout layout = (LinearLayout) holder.findView(R.id.layout);
                address.setText(getItem(position));
                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView mAddress = (TextView) settingsView.findViewById(R.id.address);
                        String[] pairs = getItem(position).split(":");
                        mAddress.setText(pairs[0]);
                        if (pairs.length > 1)
                            portnum.setText(pairs[1]);
                        else
                            portnum.setText("32012");
                        addressPopup.dismiss();
                    }
                });
                del.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removeItem(position);
                        // The remaining entries are written back to "removePrintList" at once;
                        // position is the row index captured when the row was bound.
                        PrefsUtil.putValue(BluetoothMain.this, "removePrintList", getItems().toArray(new String[getCount()]));
                        // When the last entry is removed, setupListeners runs again. Because the
                        // popup already exists, it only updates the popup and shows it again under
                        // serverLabel.
                        if (getCount() == 0) setupListeners();
                    }
                });
            }
        };
    }

    /**
     * Maps a BluetoothClass major device class to a Chinese label. For example, PHONE gives "手机";
     * any value not listed gives "未识别设备".
     */
    private static String getDeviceTypeName(int type) {
        String typeName;
        switch (type) {
            case BluetoothClass.Device.Major.MISC:
                typeName = "其他杂项";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                typeName = "计算机";
                break;
            case BluetoothClass.Device.Major.PHONE:
                typeName = "手机";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                typeName = "网络设备";
                break;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                typeName = "视音频设备";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                typeName = "外围设备";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                typeName = "图像处理";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                typeName = "可穿戴设备";
                break;
            case BluetoothClass.Device.Major.TOY:
                typeName = "电子玩具";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                typeName = "健康监测";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                typeName = "未知";
                break;
            default:
                typeName = "未识别设备";
                break;
        }
        return typeName;
    }

    /**
     * true restores the saved devices, removes the settings header and restarts Bluetooth. false
     * snapshots the devices, sends message 4, empties the list and appends settingsView as a
     * header.
     */
    private void switchListMode(boolean _listMode) {
        if (_listMode) {
            // A header count above two is how this class tells that settingsView is attached;
            // deviceAdapter.getCount relies on the same test.
            if (contentList.getHeaderViewsCount() > 2) {
                contentList.removeHeaderView(settingsView);
            }
            // Merges the snapshot with whatever the adapter holds. On the first call the snapshot
            // is empty, so the paired devices added in loadData are kept.
            savedDevices.addAll(deviceAdapter.getItems());
            deviceAdapter.setItems(savedDevices);
            deviceAdapter.notifyDataSetChanged();
            initBluetooth();
        } else {
            // A new list, so the snapshot survives clearItems below even if getItems returns the
            // adapter's own list.
            savedDevices = new ArrayList<>(deviceAdapter.getItems());
            printerManager.getHandler().obtainMessage(4).sendToTarget();
            deviceAdapter.clearItems();
            contentList.addHeaderView(settingsView);
        }
        listMode = _listMode;
        // The updateRefreshTime override also sends message 3.
        updateRefreshTime();
    }

    /**
     * The receiver is registered once, on the first switch into list mode. It is unregistered
     * only in onDestroy.
     */
    private void initBluetooth() {
        boolean firstRegister = receiver == null;
        if (firstRegister)
            receiver = new BluetoothReceiver();

        IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The filter is rebuilt on every call but registered only when the receiver was just
        // created.
        if (firstRegister)
            registerReceiver(receiver, intent);

        // When Bluetooth is off, the system enable prompt starts with request code 6, and
        // onActivityResult handles the answer.
        if (printerManager.isBluetoothEnabled()) {
            printerManager.getHandler().obtainMessage(3).sendToTarget();
        } else {
            Intent openIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(openIntent, 6);
        }
    }

    /**
     * Ends with result code 6 and an "Ok" extra. Ok is true after a default is set or after a
     * print result that is not an IOException, and false on back press.
     */
    private void finishWithResult(boolean ok) {
        Intent intent = new Intent();
        setResult(6, intent);
        intent.putExtra("Ok", ok);
        finish();
    }

    /**
     * Only delegates to updateRefreshTime, which also sends message 3.
     */
    private void refreshDevices() {
        updateRefreshTime();
    }

    /**
     * Shows the saved-address drop-down under serverLabel. On first use it builds the popup from
     * the "removePrintList" set, sized to serverLabel's width at that moment.
     */
    private void setupListeners() {
        if (addressPopup == null) {
            SharedPreferences pref = PrefsUtil.getUserPrefs(this);
            Set<String> addresses = PrefsUtil.getStringSet(pref, "removePrintList");
            ArrayList<String> items = new ArrayList<>(addresses);
            addressAdapter.setItems(items);
            addressAdapter.setUnique(true);

            ListView addressList = new ListView(this);
            addressList.setAdapter(addressAdapter);
            addressList.setBackgroundResource(R.drawable.lineboxnofocus);
            addressPopup = new PopupWindow(addressList, serverLabel.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            addressPopup.setBackgroundDrawable(new BitmapDrawable());
            addressPopup.setFocusable(false);
            addressPopup.setOutsideTouchable(true);
        }

        addressPopup.update();
        addressPopup.showAsDropDown(serverLabel);
    }

    /**
     * Inflates a radio button and uses tag as its view id, so RadioGroup.check and
     * getCheckedRadioButtonId work directly with print codes and style ids.
     */
    private RadioButton addRadioButton(final String txt, final int tag, RadioGroup group) {
        final RadioButton btn = (RadioButton) LayoutInflater.from(BluetoothMain.this).
                inflate(R.layout.item_radiobutton, group, false);
        btn.setId(tag);
        btn.setText(txt);
        group.addView(btn);
        return btn;
    }

    private void sendPrintRequest(final String host, final int port) {
        // The stored template keeps its four %d placeholders; only the test URL u is formatted.
        final String url = StringUtils.concat("http://", host, ":", port, "/PrnApp.api?zt=", BaseApplication.getZtName(), "&billid=%d&billtype=%d&styleid=%d&UserID=%d");

        String u = String.format(Locale.CHINA, url, 0, 0x01, 1, 1);
        request.withResponseFlag(true);
        request.fetch(new ErrorListener() {
            @Override
            public void onRequestError(String error, Exception exc) {
                DialogUtils.showToast(BluetoothMain.this, error);
            }

            @Override
            public void onDataLoaded(List<Map<String, String>> data, String[] keys, boolean empty) {
            }

            @Override
            public void onJsonLoaded(JSONObject result) {
                try {
                    // If isSuccess is missing, a JSONException is thrown and the parse-failure
                    // toast is shown.
                    int isSuccess = result.getInt("isSuccess");
                    if (isSuccess == 1) {
                        // The unformatted url template becomes the default, which is why
                        // initSettingsView can recover the host from it.
                        setDefaultPrinter(url, "远程打印", false);

                        // If the popup was never built, the adapter is still empty. Loading the
                        // saved set first keeps the write below from replacing the stored list
                        // with this one entry.
                        if (addressPopup == null) {
                            addressAdapter.setItems(new ArrayList<>(PrefsUtil.getStringSet(PrefsUtil.getUserPrefs(BluetoothMain.this), "removePrintList")));
                            addressAdapter.setUnique(true);
                        }
                        addressAdapter.add(String.format(Locale.CHINA, "%s:%d", host, port));
                        PrefsUtil.putValue(BluetoothMain.this, "removePrintList", addressAdapter.getItems().toArray(new String[addressAdapter.getCount()]));
                    } else if (result.has("Result")) {
                        DialogUtils.showToast(BluetoothMain.this, result.getString("Result"));
                    } else {
                        DialogUtils.showToast(BluetoothMain.this, result.toString());
                    }
                } catch (JSONException ex) {
                    DialogUtils.showToast(BluetoothMain.this, "数据解析失败");
                }
            }
        }, u, true);
    }

    /**
     * Stores address under "default_print" and points printerManager at it. When exit is true, it
     * also closes the activity with Ok true.
     */
    private void setDefaultPrinter(String address, String deviceName, boolean exit) {
        PrefsUtil.putValue(this, "default_print", address);
        printerManager.setDeviceAddress(address);
        DialogUtils.showToast(this, "默认打印机已设置为" + deviceName);
        if (exit) finishWithResult(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; in this class only the enable prompt (code 6) is
        // started for a result.
        if (resultCode == RESULT_OK) {
            printerManager.getHandler().obtainMessage(3).sendToTarget();
        } else if (resultCode == RESULT_CANCELED) {
            DialogUtils.showToastRes(this, R.string.bluetoothopenmsg);
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "默认打印机设置";
        // pendingBundle, when set, takes precedence over the launching intent's extras. onDestroy
        // clears it.
        intentExtras = StringUtils.pendingBundle == null ? getIntent().getExtras() : StringUtils.pendingBundle;
        printerManager.setCallback(new PrintCallback() {

            @Override
            public void onPrintResult(String error, Exception exc) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                });
                // An IOException result only shows the message and keeps the screen open; any
                // other result shows it and closes with Ok true.
                if (exc instanceof IOException) {
                    DialogUtils.showToast(BluetoothMain.this, error);
                } else {
                    DialogUtils.showToast(BluetoothMain.this, error);
                    finishWithResult(true);
                }
            }

        });

        actionIcon = R.drawable.ic_settings_white_48dp;
        searchLayoutEnabled = false;
        drawerEnabled = false;
        pullLoadEnabled = false;
        pullRefreshEnabled = true;

        // The default is read from the preference file named after the zt name plus the user name.
        defaultPrintAddress = getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), MODE_PRIVATE).getString("default_print", "");
        printerManager.setDeviceAddress(defaultPrintAddress);
        defaultPrintSet = intentExtras.getBoolean("default_print_set", false);
        listMode = true;
        refreshDevices();
        // Runs after defaultPrintAddress is set, because initSettingsView reads that field.
        initSettingsView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remembers which mode was showing; loadData uses it to pick the initial mode when the
        // default is a server URL.
        PrefsUtil.putValue(this, "isBlueTooth", ((RadioButton) findViewOrThrow(R.id.first)).isChecked());
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Clearing the bundle makes a later launch fall back to its own intent extras.
        StringUtils.pendingBundle = null;
        printerManager.getHandler().obtainMessage(4).sendToTarget();
    }

    @Override
    protected void updateRefreshTime() {
        super.updateRefreshTime();
        // Every refresh, including those from switchListMode and refreshDevices, also sends
        // message 3 to the printer handler.
        printerManager.getHandler().obtainMessage(3).sendToTarget();
    }

    @Override
    protected void onItemClick(int position) {
        super.onItemClick(position);
        // Branches on the tapped device's bond state: bonded, bonding, or anything else.
        if (deviceAdapter.getItem(position).getBondState() == BluetoothDevice.BOND_BONDED) {
            if (defaultPrintSet) {
                final BluetoothDevice device = deviceAdapter.getItem(position);
                SharedPreferences pref = PrefsUtil.getUserPrefs(this);
                String defaultPrint = PrefsUtil.getString(pref, "default_print", "");
                // Tapping the current default offers to clear it. Clearing empties only the field
                // and the preference, not printerManager's address.
                if (defaultPrint.equals(device.getAddress())) {
                    DialogUtils.showMessageDialog(this, "是否取消默认打印设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            defaultPrintAddress = "";
                            PrefsUtil.putValue(BluetoothMain.this, "default_print", "");
                        }
                    });
                } else {
                    // Any other bonded device becomes the default, and the activity closes.
                    setDefaultPrinter(device.getAddress(), device.getName(), true);
                }
            } else {
                // Print path: send message 4, set the tapped address, then call printWithCheck
                // with ordertypeid (default 1), 0x41 and isYh.
                printerManager.getHandler().obtainMessage(4).sendToTarget();
                printerManager.setDeviceAddress(deviceAdapter.getItem(position).getAddress());
                printerManager.printWithCheck(this, intentExtras.getInt("ordertypeid", 0x01), 0x41, intentExtras.getBoolean("isYh", false));
                showLoading(true);
                // Message 101 carries intentExtras to the printer handler.
                Message msg = printerManager.getHandler().obtainMessage();
                msg.what = 101;
                msg.setData(intentExtras);
                msg.sendToTarget();
            }
        } else if (deviceAdapter.getItem(position).getBondState() == BluetoothDevice.BOND_BONDING) {
            DialogUtils.showToast(this, "配对中，在在配对成功后再进行操作");
        } else {
            // For a device that is neither bonded nor bonding, its address is set and message 1
            // sent. Any later bond change is reported to BluetoothReceiver.
            printerManager.setDeviceAddress(deviceAdapter.getItem(position).getAddress());
            printerManager.getHandler().obtainMessage(1).sendToTarget();
        }
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {
        contentList.setDivider(new ColorDrawable(Color.LTGRAY));
        // The divider is one density unit high, truncated by the cast; for example, density 2.75
        // gives 2 px.
        contentList.setDividerHeight((int) getResources().getDisplayMetrics().density);
        deviceAdapter = new SortableListAdapter<BluetoothDevice>(this) {
            @Override
            public int getCount() {
                // Reports no rows while settingsView is attached as a third header, so the device
                // list is hidden in server mode.
                return contentList.getHeaderViewsCount() > 2 ? 0 : super.getCount();
            }

            @Override
            public int getLayoutResId() {
                return R.layout.bluetoothlistitem;
            }

            @Override
            public void bindView(ViewHolder holder, int position) {
                TextView deviceName = (TextView) holder.findView(R.id.name);
                TextView deviceAddress = (TextView) holder.findView(R.id.address);
                TextView bondStateTextView = (TextView) holder.findView(R.id.BondState);
                TextView deviceType = (TextView) holder.findView(R.id.devicetype);
                BluetoothDevice device = getItem(position);
                if (device != null) {
                    if (device.getBluetoothClass() != null) {
                        deviceType.setText(StringUtils.concat("类型:", getDeviceTypeName(device.getBluetoothClass().getMajorDeviceClass())));
                    }
                    // The default device gets "(默认)" after its name.
                    if (defaultPrintAddress.equals(device.getAddress())) {
                        deviceName.setText(StringUtils.concat(device.getName(), "(默认)"));
                    } else {
                        deviceName.setText(device.getName());
                    }
                    deviceAddress.setText(device.getAddress());
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        bondStateTextView.setText("已配对");
                    } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        bondStateTextView.setText("配对中");
                    } else {
                        // An unbonded device that is the current default gets no bond-state text.
                        if (!defaultPrintAddress.equals(device.getAddress())) {
                            bondStateTextView.setText("点击进行配对");
                        }
                    }
                }
            }
        };
        deviceAdapter.setUnique(true);
        // Bonded devices are listed before any discovery. A null set leaves the list empty.
        Set<BluetoothDevice> set = printerManager.getPairedDevices();
        if (set != null) {
            for (BluetoothDevice device : set) {
                deviceAdapter.add(device);
            }
        }
        View headView = LayoutInflater.from(this).inflate(R.layout.groupchoice, null);
        ((RadioGroup) headView.findViewById(R.id.radios)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // R.id.first selects list mode; any other checked id selects server mode.
                switchListMode(checkedId == R.id.first);
            }
        });
        contentList.addHeaderView(headView);
        contentList.setAdapter(deviceAdapter);
        // A server URL default opens in server mode unless "isBlueTooth" was saved as true.
        // Checking the second radio and the ordertypeid tab fires their listeners, which switch
        // modes and load styles. Any other default opens the device list.
        if (defaultPrintAddress.length() > 0 && defaultPrintAddress.startsWith("http")) {
            SharedPreferences pref = PrefsUtil.getUserPrefs(this);
            boolean isBlueTooth = PrefsUtil.getBoolean(pref, "isBlueTooth");
            if (isBlueTooth) switchListMode(true);
            else {
                ((RadioButton) findViewOrThrow(R.id.second)).setChecked(true);
                ((RadioGroup) findViewOrThrow(R.id.tabsLayout)).check(intentExtras.getInt("ordertypeid",-1));
            }
        } else {
            switchListMode(true);
        }
    }

    @Override
    protected void showHelp() {
        super.showHelp();
        Intent intent = new Intent(this, BlueToothPrinterSet.class);
        // Passes the order type (default 1), its name, isYh, and whether the current default is a
        // server URL.
        intent.putExtra("ordertypeid", intentExtras.getInt("ordertypeid", 1));
        intent.putExtra("ordertypename", intentExtras.getString("ordertypename"));
        SharedPreferences pref = PrefsUtil.getUserPrefs(this);
        String defaultPrint = PrefsUtil.getString(pref, "default_print", "");
        boolean cloudPrint = defaultPrint.startsWith("http");
        intent.putExtra("cloudPrint", cloudPrint);
        intent.putExtra("isYh", intentExtras.getBoolean("isYh"));
        startActivity(intent);
    }

    /**
     * A context-registered receiver, so onReceive runs on the main thread and can update
     * deviceAdapter and show toasts directly.
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Discovered devices are appended; the list itself is refreshed once at the end of
            // onReceive.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                deviceAdapter.add(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // When discovery ends, the pull-to-refresh and load-more indicators stop.
                contentList.stopRefresh();
                contentList.stopLoadMore();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // With defaultPrintSet, a newly bonded device becomes the default and the
                    // activity closes.
                    if (defaultPrintSet) {
                        DialogUtils.showToast(BluetoothMain.this, StringUtils.concat(device.getName(), "配对成功，将默认此设备进行打印"));
                        setDefaultPrinter(device.getAddress(), device.getName(), true);
                    } else {
                        DialogUtils.showToast(BluetoothMain.this, StringUtils.concat(device.getName(), "已经配对成功，可选择进行打印操作"));
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    // BOND_NONE is reported as a failed pairing; other bond states show nothing.
                    DialogUtils.showToast(BluetoothMain.this, StringUtils.concat(device.getName(), "配对失败！"));
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothPrinter printer = BluetoothMain.this.printerManager;
                // When Bluetooth turns on, message 3 is sent, as after an accepted enable prompt.
                if (printer.isBluetoothEnabled()) {
                    printer.getHandler().obtainMessage(3).sendToTarget();
                }
            }
            // Every broadcast, handled or not, ends with a list refresh when the adapter exists.
            if (deviceAdapter != null)
                deviceAdapter.notifyDataSetChanged();
        }

    }
}
