/*
 * Settings screen that binds five switches to stored boolean flags and routes row taps to other
 * screens or to switch flips. Four flags (showstock, isshowvail, automerge, goodspicmode) live in
 * a preference file named after the current zt name plus user name. The demo flag lives in the
 * default shared preferences. Each switch's ToggleListener writes its new state back to its file.
 * The rows for these switches are handled in onClick by setting the switch to the inverse of the
 * stored value. The button held in searchButton shows a confirmation dialog that logs the user
 * out.
 */
package com.fensatra.t1fy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.fensatra.resources.R;

import app.order3.DialogUtils;
import app.order3.PermissionManager;
import app.order3.PriceProviderFactory;

import views.SwitchBtn;

public final class Settings extends BaseActivity implements View.OnClickListener {
    /**
     * Per-account preferences opened in bindViews. They are read through getPrefs by the anonymous
     * listeners.
     */
    private SharedPreferences prefs;

    /**
     * Despite its name, a tap on this button starts the logout confirmation in onClick.
     */
    public Button searchButton;
    private SwitchBtn stockBtn;
    private SwitchBtn demoBtn;
    private SwitchBtn availableBtn;
    private SwitchBtn mergeBtn;
    private SwitchBtn showPicBtn;

    private void bindViews() {
        availableBtn = (SwitchBtn) findViewOrThrow(R.id.available_btn);
        stockBtn = (SwitchBtn) findViewOrThrow(R.id.stock_btn);
        demoBtn = (SwitchBtn) findViewOrThrow(R.id.showdemobtn);
        searchButton = (Button) findViewOrThrow(R.id.search_button);
        mergeBtn = (SwitchBtn) findViewOrThrow(R.id.merge_btn);
        showPicBtn = (SwitchBtn) findViewOrThrow(R.id.showpic_btn);

        searchButton.setOnClickListener(this);
        // The file name joins BaseApplication.getZtName() and getUserName(), so each combination
        // of those two values keeps its own switch settings. This must happen before the switch
        // states below are read.
        prefs = getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), MODE_PRIVATE);

        // Demo mode is read from the default preferences rather than the per-account file,
        // defaulting to true. It is therefore shared by all accounts on the device.
        boolean toggleDemo = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("demo", true);
        demoBtn.setToggleState(toggleDemo);
        demoBtn.setmListener(new SwitchBtn.ToggleListener() {
            @Override
            public final void onToggleChanged(boolean newState) {
                SharedPreferences.Editor edit =
                        PreferenceManager.getDefaultSharedPreferences(Settings.this).edit();
                edit.putBoolean("demo", newState);
                edit.apply();
            }
        });

        // Defaults when a key is absent: showstock true, isshowvail false, automerge true,
        // goodspicmode true.
        boolean toggleStock = prefs.getBoolean("showstock", true);
        stockBtn.setToggleState(toggleStock);
        stockBtn.setmListener(new SwitchBtn.ToggleListener() {
            @Override
            public final void onToggleChanged(boolean newState) {
                SharedPreferences.Editor edit = Settings.getPrefs(Settings.this).edit();
                edit.putBoolean("showstock", newState);
                edit.apply();
            }
        });
        boolean isshowvail = prefs.getBoolean("isshowvail", false);
        availableBtn.setToggleState(isshowvail);
        availableBtn.setmListener(new SwitchBtn.ToggleListener() {
            @Override
            public final void onToggleChanged(boolean newState) {
                SharedPreferences.Editor edit = Settings.getPrefs(Settings.this).edit();
                edit.putBoolean("isshowvail", newState);
                edit.apply();
            }
        });
        boolean automerge = prefs.getBoolean("automerge", true);
        mergeBtn.setToggleState(automerge);
        showPicBtn.setToggleState(prefs.getBoolean("goodspicmode", true));
        mergeBtn.setmListener(new SwitchBtn.ToggleListener() {
            @Override
            public final void onToggleChanged(boolean newState) {
                SharedPreferences.Editor edit = Settings.getPrefs(Settings.this).edit();
                edit.putBoolean("automerge", newState);
                edit.apply();
            }
        });
        showPicBtn.setmListener(new SwitchBtn.ToggleListener() {
            @Override
            public final void onToggleChanged(boolean newState) {
                SharedPreferences.Editor edit = Settings.getPrefs(Settings.this).edit();
                edit.putBoolean("goodspicmode", newState);
                edit.apply();
            }
        });

        // Every row forwards its tap to onClick. The rows for the switches (demo, stockshow,
        // available, auto_merge, showpic) flip the matching switch there instead of opening a
        // screen.
        findViewOrThrow(R.id.connectset).setOnClickListener(this);
        findViewOrThrow(R.id.floodset).setOnClickListener(this);
        findViewOrThrow(R.id.demo).setOnClickListener(this);
        findViewOrThrow(R.id.stockshow).setOnClickListener(this);
        findViewOrThrow(R.id.available).setOnClickListener(this);
        findViewOrThrow(R.id.aboutuplus).setOnClickListener(this);
        findViewOrThrow(R.id.feedback).setOnClickListener(this);
        findViewOrThrow(R.id.auto_merge).setOnClickListener(this);
        findViewOrThrow(R.id.order_defult).setOnClickListener(this);
        findViewOrThrow(R.id.offine).setOnClickListener(this);
        findViewOrThrow(R.id.default_print_set).setOnClickListener(this);    //默认打印机设置
        findViewOrThrow(R.id.scanset).setOnClickListener(this);
        findViewOrThrow(R.id.shareSoft).setOnClickListener(this);
        findViewOrThrow(R.id.showpic).setOnClickListener(this);
        findViewOrThrow(R.id.qcset).setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "设置";
        actionVisible = false;
        titleClickable = false;
        bindViews();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_settings);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // One Intent is built per tap. The navigation cases set its target class and extras, and
        // the other cases leave it unused.
        Intent intent = new Intent();
        switch (id) {
            default:
                break;
            case R.id.showpic:
                // This case flips from the switch's current state and writes goodspicmode itself.
                // The demo, stockshow, available and auto_merge cases instead invert the stored
                // value and write nothing in onClick.
                showPicBtn.setToggleState(!showPicBtn.getToggleState());
                prefs.edit().putBoolean("goodspicmode",showPicBtn.getToggleState()).apply();
                break;
            case R.id.demo:
                boolean demo = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("demo", true);
                demoBtn.setToggleState(!demo);
                break;
            case R.id.connectset:
                intent.setClass(this, Connectset.class);
                startActivity(intent);
                break;
            case R.id.offine:
                intent.setClass(this, ActivityOfflineManage.class);
                startActivity(intent);
                break;
            // Opens BluetoothMain with the default_print_set extra set to true, on the same screen
            // used elsewhere for Bluetooth work.
            case R.id.default_print_set:
                intent.setClass(this, BluetoothMain.class);
                intent.putExtra("default_print_set", true);
                startActivity(intent);
                break;
            case R.id.order_defult:
                intent.setClass(this, Defult_Order_Set.class);
                startActivity(intent);
                break;
            case R.id.floodset:
                intent.setClass(this, TrafficStatistics.class);
                startActivity(intent);
                break;
            case R.id.stockshow:
                boolean showstock = prefs.getBoolean("showstock", true);
                stockBtn.setToggleState(!showstock);
                break;
            case R.id.available:
                boolean isshowvail = prefs.getBoolean("isshowvail", false);
                availableBtn.setToggleState(!isshowvail);
                break;
            case R.id.aboutuplus:
                intent.setClass(this, AboutMe.class);
                startActivity(intent);
                break;
            case R.id.feedback:
                intent.setClass(this, Feedback.class);
                startActivity(intent);
                break;
            case R.id.auto_merge:
                boolean automerge = prefs.getBoolean("automerge", true);
                mergeBtn.setToggleState(!automerge);
                break;
            case R.id.scanset:
                // The scan and inspection entries open the same PreferencesActivity. They differ
                // only in the title extra and the scan flag, which is true here and false for
                // qcset.
                intent.setClass(this, PreferencesActivity.class);
                intent.putExtra("title", "扫描");
                intent.putExtra("scan", true);
                startActivity(intent);
                break;
                case R.id.qcset:
                intent.setClass(this, PreferencesActivity.class);
                intent.putExtra("title", "验货设置");
                intent.putExtra("scan", false);
                startActivity(intent);
                break;
            case R.id.shareSoft:
                // A VIEW intent for the share link is wrapped in a chooser, so the user picks
                // which app opens it.
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://h.eqxiu.com/s/c4njUtP0"));
                startActivity(Intent.createChooser(intent, "选择浏览器"));
                break;
            case R.id.search_button:
                // Logout runs only if the dialog is confirmed. It starts Login, clears the
                // PermissionManager cache, closes the price provider created with argument 0, and
                // then finishes this screen.
                DialogUtils.showMessageDialog(this, "是否注销用户登录", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.this, Login.class);
                        startActivity(intent);
                        PermissionManager.clearCache();
                        PriceProviderFactory.createPriceProvider(Settings.this, 0).close();
                        finish();
                    }
                });
                break;
        }
    }

    /**
     * Static accessor so the anonymous listeners can reach the per-account prefs. It returns null
     * if called before bindViews has run.
     */
    public static final SharedPreferences getPrefs(Settings settings) {
        return settings.prefs;
    }

    @Override
    protected void initToolbar() {
        // The toolbar is taken from this layout and set as the support action bar.
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
