/*
 * Runs the login screen: it loads saved preferences into the settings map, fills the form, lets
 * the user pick an account set, then sends a login query and on success stores the profile and
 * opens MainActivity. Account sets come either from an online list query or, in offline mode, from
 * database files in the app's files directory. Methods share the settings map, the request
 * provider rebuilt by initNetwork, and static values in BaseApplication such as URL, uid, account
 * name, platform flag and file. The device uid must be known before loadSettings, because it is
 * the key for the stored password. initNetwork is called again after each change of URL, file or
 * offline mode.
 */
package com.fensatra.t1fy.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog.Builder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.fensatra.resources.R;

import app.order.DataResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import app.order3.AppUtil;
import app.order3.DbSyncTask;
import app.order3.DialogUtils;
import app.order3.DialogUtils.InputCallback;
import app.order3.PermissionManager;
import app.order3.PermissionManager.PermissionListener;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;
import pricing.DataCallback;
import pricing.ErrorListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class Login extends BaseActivity implements View.OnClickListener
{

    private EditText usernameEdit;

    private EditText passwordEdit;

    private TextView accountView;

    private SharedPreferences prefs;

    private CheckBox rememberBox;

    private String uid;

    private String phoneNumber;

    private CheckBox offlineModeBox;

    /**
     * Working copy of saved preferences, refilled by loadSettings and edited by the account
     * chooser and onNewIntent. The key ztPsd never comes from preferences; only a chooser confirm
     * puts it. While it is non-empty, applyLocalAccount skips refilling the form and a successful
     * login clears the fields.
     */
    private Map<String, Object> settings = new HashMap<String, Object>();

    private TextView offlineAddressView;

    /**
     * Clears the map first, so keys removed elsewhere (ztPsd, username, password) come back only
     * if they are stored.
     */
    private void loadSettings()
    {
        settings.clear();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        phoneNumber = sp.getString("telnumber", "");
        settings.put("neturladd", sp.getString("neturladd", ""));
        settings.put("Ztname", sp.getString("Ztname", ""));
        settings.put("Ztcode", sp.getString("Ztcode", ""));
        settings.put("username", sp.getString("username", ""));
        settings.put("remamber", sp.getBoolean("remamber", false));
        settings.put("offlinemode", sp.getBoolean("offlinemode", false));
        settings.put("platform", sp.getBoolean("platform", false));
        settings.put("File", sp.getString("File", ""));

        // The stored password is Base64-decoded, then AES-decrypted with the uid bytes as key.
        // When decryption returns null no password key is put, so the remember path later fills
        // the field with empty text.
        byte[] pwd = AppUtil.decryptAes(Base64.decode(sp.getString("password", ""), Base64.DEFAULT), uid.getBytes());
        if (pwd != null)
        {
            settings.put("password", new String(pwd));
        }
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initToolbar()
    {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        uid = AppUtil.getDeviceUid(this);

        // Without a uid the screen only shows an alert: views are not bound, no provider is built
        // and settings stay empty.
        if (TextUtils.isEmpty(uid))
        {
            DialogUtils.showAlertDialog(this, "获取设备硬件识别码失败", null);
        }
        else
        {

            String url = prefs.getString("neturladd", "");
            phoneNumber = prefs.getString("telnumber", "").trim();

            // Pushes the saved address and uid into BaseApplication before the views and the
            // provider are set up.
            BaseApplication.setUrl(url);
            BaseApplication.setUid(uid);

            initViews();

            String version = "";
            // The version label is set only when package info is found; otherwise it keeps its
            // layout text.
            try
            {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pi.versionName;
                TextView versionView = ((TextView) findViewOrThrow(R.id.version));
                versionView.setText(String.format("ver:%s", version));
            } catch (NameNotFoundException e)
            {
                e.printStackTrace();
            }

            // Builds a first provider; applyLocalAccount rebuilds it after it may have switched
            // the URL to an offline database's address.
            initNetwork();

            loadSettings();

            applyLocalAccount();
        }
    }

    /**
     * Fills the form from settings unless the intent carries showLogin true or a chooser confirm
     * has stored ztPsd. The label shows the Ztcode value while Ztname goes to BaseApplication.
     * Username and remember state are restored only when Ztname is non-empty, and the password
     * only when remember is true. The username is set before the password because the username
     * watcher clears the password field on every username change.
     */
    private void applyLocalAccount()
    {

        boolean isShowLogin = getIntent().getBooleanExtra("showLogin", false);

        // Resets URL and uid to the saved values before the offline branch may override the URL.
        BaseApplication.setUrl(prefs.getString("neturladd", ""));
        BaseApplication.setUid(uid);

        if (!isShowLogin && StringUtils.isEmpty(settings.get("ztPsd")))
        {
            String zt = StringUtils.toText(settings.get("Ztname"));

            BaseApplication.setZtName(zt);
            String psd = StringUtils.toText(settings.get("Ztcode"));
            accountView.setText(psd);

            if (!TextUtils.isEmpty(zt))
            {
                usernameEdit.setText(StringUtils.toText(settings.get("username")));

                boolean rem = AppUtil.isTrue(StringUtils.toText(settings.get("remamber")));
                rememberBox.setChecked(rem);
                if (rem)
                {
                    passwordEdit.setText(StringUtils.toText(settings.get("password")));
                }
            }

            BaseApplication.setPlatform(AppUtil.isTrue(StringUtils.toText(settings.get("platform"))));

            // In offline mode the saved database file, if present, supplies the URL through its
            // httpurl entry; if reading it throws, the saved address stays in use and the address
            // label is left unchanged.
            if (offlineModeBox.isChecked())
            {
                File file = new File(StringUtils.toText(settings.get("File")));
                if (file.exists())
                {

                    try
                    {
                        Map<String, String> info = DbSyncTask.readDbInfo(file, true);

                        BaseApplication.setFile(file);

                        String httpurl = info.get("httpurl");
                        BaseApplication.setUrl(httpurl);

                        offlineAddressView.setText(StringUtils.concat("账套使用地址:", httpurl));
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Rebuilt last so the provider is created after the URL is final.
            initNetwork();
        }

    }

    /**
     * Persists the current selection after a successful login.
     */
    private void saveSettings()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Editor editor = sp.edit();
        editor.putString("telnumber", phoneNumber);
        editor.putString("Uid", uid);
        editor.putString("neturladd", BaseApplication.getUrl().substring("http://".length()));
        editor.putString("Ztname", BaseApplication.getZtName());
        editor.putString("Ztcode", accountView.getText().toString());
        editor.putString("username", usernameEdit.getText().toString());
        editor.putBoolean("remamber", rememberBox.isChecked());
        editor.putBoolean("offlinemode", offlineModeBox.isChecked());
        editor.putBoolean("platform", BaseApplication.isPlatformOrDemo());

        // Offline mode also turns goodspicmode off and stores the database path;
        // BaseApplication.getFile() must be set by then, as the chooser or applyLocalAccount does.
        if (offlineModeBox.isChecked())
        {
            editor.putBoolean("goodspicmode", false);
            editor.putString("File", BaseApplication.getFile().getAbsolutePath());
        }

        editor.apply();
    }

    /**
     * Scans the external files directory, or the internal one when external is unavailable, for
     * names containing .db but not journal. Each match is read with DbSyncTask.readDbInfo; files
     * that throw are skipped. The chooser gets an empty oldPsd, so only entries with an empty 密码
     * are listed at first.
     */
    private void startOfflineLogin()
    {

        List<Map<String, String>> array = new ArrayList<Map<String, String>>();
        File dir = getExternalFilesDir("") == null ? getFilesDir() : getExternalFilesDir("");
        if (dir != null && dir.exists() && dir.isDirectory() && dir.listFiles().length > 0)
        {

            for (File file : dir.listFiles())
            {
                String name = file.getName();

                if (name.contains(".db") && !name.contains("journal"))
                {
                    try
                    {
                        array.add(DbSyncTask.readDbInfo(file, true));
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            showAccountChooser(array, "");

        }
        else
        {
            // No files at all: offline mode is unchecked and the saved online account is reloaded
            // into the form.
            offlineModeBox.setChecked(false);
            loadSettings();
            applyLocalAccount();
            DialogUtils.showToast(this, "没有找到离线数据库，请先下载！");
        }

    }

    /**
     * MainActivity starts only when PermissionManager reports back through onLoaded. It is started
     * for a result so onActivityResult can end the app when it returns RESULT_OK.
     */
    private void enterMain()
    {

        new PermissionManager(this, "model").setPermissionListener(new PermissionListener()
        {

            @Override
            public void onLoaded(Map<String, Boolean> grantedPermissions)
            {
                Intent intent = new Intent(Login.this, MainActivity.class);
                dismissLoadingLater(true);
                startActivityForResult(intent, 0);
            }
        });

    }

    /**
     * Requests the account-set list for this device and phone number, then opens the chooser with
     * the rows that match this build's platform.
     */
    private void loginOnline()
    {

        DataCallback callback = new DataCallback()
        {

            @Override
            public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty)
            {
                // Only a non-empty result (empty false) is listed. Otherwise the user is told no
                // account was found.
                if (empty == false)
                {

                    // An iterator is used so rows can be removed while walking the list. A row is
                    // kept only when toInt of isBS equals the platform integer resource; with a
                    // resource value of 1, a row with isBS 0 is dropped. If every row is dropped,
                    // the chooser shows its no-account message.
                    for (ListIterator<Map<String, String>> iterator = data.listIterator(); iterator.hasNext();)
                    {
                        Map<String, String> item = iterator.next();
                        int bizType = AppUtil.toInt(item.get("isBS"));
                        if (bizType != getResources().getInteger(R.integer.platform))
                        {
                            iterator.remove();
                        }
                    }

                    showAccountChooser(data, "");
                }
                else
                {
                    DialogUtils.showToast(Login.this, "没有找到可用的账套");
                }
            }

            @Override
            public void onRequestError(String error, Exception e)
            {
                // An exception means a transport failure. A message containing 授权 gets a dialog
                // with a refresh button. Any other message is shown as an alert.
                if (e != null)
                {
                    e.printStackTrace();

                    DialogUtils.showToast(Login.this, "网络连接失败");

                }
                else if (error.contains("授权"))
                {
                    new Builder(Login.this).setTitle(error).setMessage(getString(R.string.authorityInfo))
                            .setPositiveButton(getString(R.string.confirm), null).setNegativeButton(getString(R.string.refreshAuthority), new OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Refresh sends a separate query; the reply's Result field is shown,
                            // and a reply without it is only logged.
                            request.query(new ErrorListener()
                            {

                                @Override
                                public void onJsonLoaded(JSONObject json)
                                {

                                    try
                                    {
                                        DialogUtils.showAlertDialog(Login.this, json.getString("Result"), null);
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onRequestError(String error, Exception e)
                                {
                                    DialogUtils.showToast(Login.this, error);

                                }

                                @Override
                                public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty)
                                {

                                }

                            }, 1000);
                        }
                    }).show();
                }
                else
                {
                    DialogUtils.showAlertDialog(Login.this, error, null);
                }
            }
        };

        // Clears demo mode and restores the configured address, since a demo session or the
        // chooser may have changed the global URL.
        BaseApplication.setDemo(false);
        BaseApplication.setUrl(StringUtils.toText(settings.get("neturladd")));

        List<Object> params = new ArrayList<>();
        params.add("ztlist");
        params.add(uid);
        params.add(phoneNumber);
        request.queryList(callback, params);
    }

    /**
     * Binds the form views and routes clicks on each listed view to this activity's onClick.
     */
    private void initViews()
    {

        RelativeLayout.LayoutParams p;
        usernameEdit = (EditText) findViewOrThrow(R.id.username);
        passwordEdit = (EditText) findViewOrThrow(R.id.password);
        accountView = (TextView) findViewOrThrow(R.id.ztname);
        rememberBox = (CheckBox) findViewOrThrow(R.id.checkBox);// 记住
        offlineAddressView = (TextView) findViewOrThrow(R.id.offadd);
        offlineModeBox = (CheckBox) findViewOrThrow(R.id.offlinemode);// 离线

        findViewOrThrow(R.id.login).setOnClickListener(this);
        rememberBox.setOnClickListener(this);
        offlineModeBox.setOnClickListener(this);
        accountView.setOnClickListener(this);
        findViewOrThrow(R.id.netset).setOnClickListener(this);
        findViewOrThrow(R.id.demo).setOnClickListener(this);
        findViewOrThrow(R.id.usernamedel).setOnClickListener(this);
        findViewOrThrow(R.id.psddel).setOnClickListener(this);

        accountView.setTextColor(Color.BLACK);

        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEdit.setImeActionLabel("登陆", EditorInfo.IME_ACTION_DONE);

        // Restores the offline checkbox before applyLocalAccount reads it.
        offlineModeBox.setChecked(prefs.getBoolean("offlinemode", false));
        passwordEdit.setOnEditorActionListener(new OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The keyboard Done action logs in like the button. Returning false lets the
                // default Done handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    attemptLogin();
                }
                return false;
            }
        });

        // logo width is a fifth of the screen width
        View logoView = findViewOrThrow(R.id.imageView4);
        p = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
        // For example, a 1080-pixel-wide screen gives a 216-pixel logo.
        p.width = getResources().getDisplayMetrics().widthPixels / 5;
        logoView.setLayoutParams(p);

        usernameEdit.addTextChangedListener(new ClearButtonWatcher(findViewOrThrow(R.id.usernamedel)));
        passwordEdit.addTextChangedListener(new ClearButtonWatcher(findViewOrThrow(R.id.psddel)));

    }

    /**
     * Replaces request with a new provider of type 1; any earlier provider is no longer referenced
     * here.
     */
    private void initNetwork()
    {
        int type = 1;
        request = PriceProviderFactory.createPriceProvider(this, type);
    }

    /**
     * Validates in order: username, password, then an account label that is not empty once the
     * placeholder text is removed. Only then does it send the login query.
     */
    private void attemptLogin()
    {

        if (usernameEdit.getText().toString().equals(""))
        {
            DialogUtils.showToast(this, "用户名不能够为空");
        }
        else if (passwordEdit.getText().toString().equals(""))
        {
            DialogUtils.showToast(this, "密码不能够为空");
        }
        else
        { // check account
            if (StringUtils.isEmpty(accountView.getText().toString().replace("请选择账套", "")))
            {
                DialogUtils.showToast(this, "请先选择账套");
                return;
            }

            DataCallback callback = new DataCallback()
            {

                @Override
                public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean empty)
                {
                    if (empty == false)
                    {
                        // Only the first row is read. Success is decided by its 登录信息 text
                        // containing 登录成功.
                        Map<String, String> item = data.get(0);
                        String info = String.valueOf(item.get("登录信息"));
                        if (info.contains("登录成功"))
                        {

                            // save login settings
                            Editor editor = prefs.edit();
                            // The password is encrypted with the uid bytes and stored whether or
                            // not remember is checked; an unchecked box only clears the field.
                            editor.putString("password", Base64.encodeToString(
                                    AppUtil.encryptAes(passwordEdit.getText().toString().getBytes(), uid.getBytes()), Base64.DEFAULT));

                            if (!rememberBox.isChecked())
                            {
                                passwordEdit.setText("");
                            }

                            editor.putString("empname", item.get("职员名称"));
                            editor.putString("Proname", item.get("产品标识"));
                            editor.putInt("UserId", AppUtil.toInt(item.get("UserID")));
                            // Isbs is true when the product identifier contains U+.
                            editor.putBoolean("Isbs", item.get("产品标识").contains("U+"));
                            editor.putInt("ID", AppUtil.toInt(item.get("职员ID")));
                            editor.putBoolean("isdemo", false);
                            editor.putString("PTCODE", BaseApplication.getPtCode());

                            editor.apply();

                            // saveSettings uses its own editor and runs after the profile values
                            // have been applied here.
                            saveSettings();

                            BaseApplication.setUid(uid);
                            BaseApplication.setDemo(false);
                            BaseApplication.setUserName(usernameEdit.getText().toString());

                            BaseApplication.setEmpName(item.get("职员名称"));
                            BaseApplication.setProName(item.get("产品标识"));
                            BaseApplication.setUserId(AppUtil.toInt(item.get("UserID")));
                            BaseApplication.setId(AppUtil.toInt(item.get("职员ID")));

                            // A ztPsd from the chooser means the selection was protected, so the
                            // form is reset to the placeholder before leaving.
                            if (!StringUtils.isEmpty(settings.get("ztPsd")))
                            {
                                accountView.setText("请选择账套");
                                usernameEdit.setText("");
                                passwordEdit.setText("");
                            }
                            enterMain();

                        }
                        else if (item.get("登录信息") != null)
                        {
                            DialogUtils.showToast(Login.this, item.get("登录信息"));
                            dismissLoadingLater(true);
                        }
                    }

                }

                @Override
                public void onRequestError(String error, Exception e)
                {
                    // IOException is shown as a network failure; any other error shows the message
                    // text.
                    if (e instanceof IOException)
                    {
                        DialogUtils.showToast(Login.this, "网络连接失败");
                    }
                    else
                    {
                        DialogUtils.showToast(Login.this, error);
                    }
                    dismissLoadingLater(true);

                }

            };

            // Globals come from settings, not from the label, so the account sent is the one last
            // confirmed in the chooser or loaded from preferences.
            BaseApplication.setDemo(false);
            BaseApplication.setZtName(StringUtils.toText(settings.get("Ztname")));
            BaseApplication.setUrl(StringUtils.toText(settings.get("neturladd")));
            BaseApplication.setUid(uid);

            // The mapper copies PTCODE from the raw reply JSON into BaseApplication when present.
            // A JSON error there is only logged and the result is passed on unchanged.
            request.queryMapped(callback, new Function1<DataResult, DataResult>()
            {

                @Override
                public DataResult invoke(DataResult src)
                {
                    try
                    {
                        if (src.getJson().has("PTCODE"))
                        {
                            BaseApplication.setPtCode(src.getJson().getString("PTCODE"));
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    return src;
                }
            }, 71, usernameEdit.getText().toString(), passwordEdit.getText().toString(),

                    getResources().getString(R.string.loginversion));
        }
    }

    /**
     * Shows a single-choice list of account sets. Rows are listed when their 密码 is empty or equals
     * oldPsd: with oldPsd "abc", rows with 密码 "" or "abc" are listed. Picking a row applies it at
     * once; Cancel restores the snapshot taken before the dialog and OK commits the choice into
     * settings.
     */
    private void showAccountChooser(final List<Map<String, String>> list, final String oldPsd)
    {

        Builder cb = new Builder(this);
        cb.setTitle("请选择");

        // store current settings
        final Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("bcode", StringUtils.toText(accountView.getText().toString()));
        params.put("isPro", BaseApplication.isPlatformOrDemo());
        params.put("neturladd", BaseApplication.getUrl());
        params.put("File", BaseApplication.getFile());

        if (list.isEmpty())
        {
            cb.setMessage("没有找到可用的账套");
        }
        else
        {
            final List<Map<String, String>> filtered = new ArrayList<Map<String, String>>();
            for (Map<String, String> item : list)
            {
                String psd = StringUtils.toText(item.get("密码"));
                if ("".equals(psd) || oldPsd.equals(psd))
                {
                    filtered.add(item);
                }
            }

            final String[] names = new String[filtered.size()];
            for (int i = 0; i < filtered.size(); i++)
            {
                names[i] = filtered.get(i).get("帐套名称");
            }
            cb.setSingleChoiceItems(names, -1, new OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // A row is applied only when its Version equals the installed version
                        // name; otherwise AppUtil.checkAppVersion is called with the row's
                        // version.
                        if (pi.versionName.equals(filtered.get(which).get("Version")))
                        {

                            // Ztcode holds the shown name and Ztname the 帐套标识 value; OK compares
                            // the old label with Ztcode.
                            params.put("Ztcode", names[which]);
                            params.put("Ztname", filtered.get(which).get("帐套标识"));

                            accountView.setText(names[which]);

                            // The platform flag is true only for rows whose 版本 is 专业版.
                            BaseApplication.setPlatform("专业版".equals(filtered.get(which).get("版本")));
                            // Offline rows also carry their database file and httpurl, so the
                            // provider is rebuilt right away for that address.
                            if (offlineModeBox.isChecked())
                            {
                                String url = filtered.get(which).get("httpurl");
                                BaseApplication.setFile(new File(filtered.get(which).get("File")));
                                BaseApplication.setUrl(url);
                                params.put("neturladd", url);
                                offlineAddressView.setText(StringUtils.concat("账套使用地址:", url));
                                initNetwork();
                            }
                            else
                            {
                                offlineAddressView.setText("");
                            }
                        }
                        else
                        {// 版本更新处理
                            AppUtil.checkAppVersion(Login.this, filtered.get(which).get("Version"));
                        }
                    } catch (NameNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        cb.setPositiveButton("确定", new OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // OK commits only when a row was applied and its name differs from the old label.
                // A new account drops the stored credentials and records oldPsd as ztPsd. Offline,
                // the new address also goes into settings.
                if (!StringUtils.isEmpty(params.get("Ztname")))
                {
                    if (!StringUtils.toText(params.get("bcode")).equals(StringUtils.toText(params.get("Ztcode"))))
                    {
                        BaseApplication.setZtName(StringUtils.toText(params.get("Ztname")));

                        settings.put("Ztname", params.get("Ztname"));

                        usernameEdit.setText("");
                        passwordEdit.setText("");

                        settings.remove("username");
                        settings.remove("password");

                        settings.put("ztPsd", oldPsd);

                        if (offlineModeBox.isChecked())
                        {
                            settings.put("neturladd", params.get("neturladd"));
                        }
                    }
                }

            }
        });
        cb.setNegativeButton("取消", new OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // revert to previous account item

                accountView.setText(StringUtils.toText(params.get("bcode")));
                BaseApplication.setPlatform(AppUtil.isTrue(params.get("isPro")));
                if (!StringUtils.isEmpty(params.get("neturladd")))
                {
                    BaseApplication.setUrl(params.get("neturladd").toString().substring("http://".length()));
                }
                BaseApplication.setFile(new File(StringUtils.toText(params.get("File"))));

                initNetwork();
            }
        });

        cb.setOnKeyListener(new OnKeyListener()
        {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Releasing volume up closes the list, asks for a password, and reopens the
                // chooser with that text as oldPsd. Rows protected by that password then appear.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_UP)
                {
                    dialog.dismiss();
                    DialogUtils.showInputDialog(Login.this, "请输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false, new InputCallback()
                    {

                        @Override
                        public void onInput(String text, boolean isCancelled)
                        {
                            if (!isCancelled)
                            {
                                showAccountChooser(list, text);
                            }
                        }
                    });
                }
                // Volume-up press and release are both consumed; other keys pass through.
                return keyCode == KeyEvent.KEYCODE_VOLUME_UP;
            }
        });



        // Not cancelable, so only the buttons, a pick, or the volume-up path close it.
        cb.setCancelable(false);
        cb.create();
        cb.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from MainActivity finishes this screen and exits the process; any other result
        // returns to the login form.
        if (resultCode == Activity.RESULT_OK)
        {
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onBackPressed()
    {

        // On confirm, MyService is stopped with isexit set, then the activity finishes and the
        // process exits.
        DialogUtils.showMessageDialog(this, "是否退出应用?", new OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                Intent it = new Intent(Login.this, MyService.class);
                it.putExtra("isexit", true);
                stopService(it);

                finish();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Needs a server address first. The account list is fetched directly only when the
            // saved Uid matches this device and a phone number is known; otherwise the user is
            // asked for a phone number or code.
            case R.id.ztname:

                if (StringUtils.isEmpty(settings.get("neturladd")))
                {
                    DialogUtils.showMessageDialog(Login.this, "请先设置服务器地址", new OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent in = new Intent(Login.this, Connectset.class);
                            startActivity(in);
                        }
                    });

                }
                else if (uid.equals(prefs.getString("Uid", "")) && !StringUtils.isEmpty(phoneNumber))
                {
                    if (offlineModeBox.isChecked())
                    {
                        startOfflineLogin();
                    }
                    else
                    {
                        loginOnline();
                    }

                }
                else
                {
                    promptPhoneOrCode();
                }

                break;

            case R.id.usernamedel:
                usernameEdit.setText("");
                break;

            case R.id.psddel:
                passwordEdit.setText("");
                break;

            case R.id.login:
                attemptLogin();
                break;

            case R.id.checkBox:
                // Unchecking remember erases the stored password at once, not only at the next
                // login.
                if (!rememberBox.isChecked())
                {
                    Editor editor = prefs.edit();
                    editor.putString("password", "");
                    editor.apply();
                }
                break;

            // Turning offline on requires a non-empty files directory and resets the form;
            // otherwise the box is unchecked again. Turning it off reloads the saved account only
            // when the current URL contains the saved address, and an empty saved address matches
            // any URL. Otherwise the account is cleared.
            case R.id.offlinemode:

                String neturladd = prefs.getString("neturladd", "");

                if (offlineModeBox.isChecked())
                {

                    File dir = getExternalFilesDir("") == null ? getFilesDir() : getExternalFilesDir("");
                    if (dir != null && dir.exists() && dir.isDirectory() && dir.listFiles().length > 0)
                    {
                        accountView.setText("请选择账套");
                        usernameEdit.setText("");
                        passwordEdit.setText("");
                    }
                    else
                    {
                        offlineModeBox.setChecked(false);
                        DialogUtils.showToast(this, "没有找到离线数据库，请先下载！");
                    }

                }
                else
                {

                    if (StringUtils.toText(BaseApplication.getUrl()).contains(neturladd))
                    {
                        loadSettings();
                        applyLocalAccount();
                        offlineAddressView.setText("");
                    }
                    else
                    {
                        BaseApplication.setZtName("");
                        accountView.setText("请选择账套");
                        usernameEdit.setText("");
                        passwordEdit.setText("");
                    }
                }
                // In every branch the final checkbox state is saved, pushed to BaseApplication,
                // and the provider rebuilt.
                Editor editor = prefs.edit();
                editor.putBoolean("offlinemode", offlineModeBox.isChecked());
                editor.apply();

                BaseApplication.setOfflineMode(offlineModeBox.isChecked());
                initNetwork();
                break;

            case R.id.netset: // net configuration

                startActivity(new Intent(this, Connectset.class));

                break;
            case R.id.demo: // demo button click

                // Demo is allowed when the demo preference is true (its default) and offline mode
                // is off.
                if (prefs.getBoolean("demo", true) && !offlineModeBox.isChecked())
                {

                    String version = "";
                    try
                    {
                        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // Dots become underscores, so version 2.1.3 gives the account name
                        // MHD_2_1_3.
                        version = pi.versionName.replace('.', '_');;
                    } catch (NameNotFoundException e)
                    {
                        e.printStackTrace();
                    }

                    BaseApplication.setUid("119");
                    BaseApplication.setUrl("203.0.113.10:32021");
                    BaseApplication.setZtName(StringUtils.concat("MHD_", version));

                    BaseApplication.setDemo(true);
                    BaseApplication.setUserId(1);
                    BaseApplication.setId(1);
                    BaseApplication.setEmpName("demo");
                    BaseApplication.setUserName("demo");

                    enterMain();

                }
                else if (!offlineModeBox.isChecked())
                {
                    DialogUtils.showToast(Login.this, "设置未启用演示功能");
                }
                else
                {
                    DialogUtils.showToast(Login.this, "演示请在在线模式下体验!");
                }

                break;
            default:
                break;

        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The background is dropped while stopped and set again in onResume.
        findViewOrThrow(R.id.container).setBackgroundDrawable(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        findViewOrThrow(R.id.container).setBackgroundResource(R.drawable.login_bg);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A reset intent carries a new server address. Offline mode is switched off and the
        // selected account and credentials are cleared, so the user must choose again on the new
        // server.
        boolean isreset = intent.getBooleanExtra("reset", false);
        if (isreset)
        {
            Bundle extras = intent.getExtras();
            String url = extras.getString("neturladd", "");
            BaseApplication.setUrl(url);

            offlineModeBox.setChecked(false);
            BaseApplication.setOfflineMode(offlineModeBox.isChecked());
            initNetwork();

            settings.remove("Ztname");
            BaseApplication.setZtName("");
            accountView.setText("");

            settings.remove("username");
            settings.remove("password");

            usernameEdit.setText("");
            passwordEdit.setText("");

            settings.put("neturladd", url);
        }
    }

    /**
     * Shows its clear button only while the text is non-empty. On the username field, any change
     * also clears the password, so a password never outlives the username it was typed for.
     */
    private class ClearButtonWatcher implements TextWatcher
    {

        View clearButton;

        ClearButtonWatcher(View clearButton)
        {
            this.clearButton = clearButton;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

            if (StringUtils.isEmpty(s))
            {
                clearButton.setVisibility(View.GONE);
            }
            else
            {
                clearButton.setVisibility(View.VISIBLE);
            }

            // The watched view is compared by identity with the username clear button to tell the
            // two watchers apart.
            if (clearButton == findViewOrThrow(R.id.usernamedel))
            {
                passwordEdit.setText("");
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }

    }

    /**
     * Asks for a phone number or code. Blank input, judged after trimming, only shows a toast.
     * Other text is kept untrimmed as phoneNumber for the list query and is saved only by a later
     * successful login.
     */
    public void promptPhoneOrCode()
    {
        
        InputCallback callback = new InputCallback()
        {
            
            @Override
            public void onInput(String text, boolean isCancelled)
            {
                if (!isCancelled){  
                    
                    if (TextUtils.isEmpty(text.trim())){
                        DialogUtils.showToast(Login.this, "输入不能为空");
                    }else{
                        phoneNumber = text;
                        loginOnline();
                    }
                    
                }
                
            }
        };
        
        DialogUtils.showInputDialog(this, "输入手机号或识别码", InputType.TYPE_CLASS_TEXT, false, callback);
        
        
    }
}
