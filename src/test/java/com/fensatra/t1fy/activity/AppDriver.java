package com.fensatra.t1fy.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.order3.AppUtil;
import app.order3.PriceProviderFactory;
import app.order3.StringUtils;

import org.apache.harmony.security.provider.crypto.CryptoProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;

/**
 * Drives the app as its user would under Robolectric: a device identity, the server address
 * pointing at the replacement server, then the screens' own views, dialogs and buttons.
 */
public class AppDriver {
    /** The replacement server, started by stubs/server/start.sh. */
    public static final String SERVER = System.getProperty("server.address", "127.0.0.1:32021");

    /**
     * Gives the device its platform's "Crypto" provider and an IMEI, and points the server address
     * setting at the replacement.
     */
    public static void setUpDevice() {
        if (Security.getProvider("Crypto") == null) Security.addProvider(new CryptoProvider());
        // The app has one application per process; each test has its own, so the activity stack that
        // PriceProviderFactory (and ReportRequester through it) took from an earlier test's application is dropped.
        ReflectionHelpers.setStaticField(PriceProviderFactory.class, "activities", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("neturladd", SERVER).commit();
        BaseApplication.setUrl(SERVER);
        // Screens of earlier tests are never destroyed, so the bundle they hand on is dropped.
        StringUtils.pendingBundle = null;
    }

    /**
     * The state Login leaves after user admin signed in to account set ZT01 of the replacement
     * server, for tests that start a screen behind the login and the licence check.
     */
    public static void signIn() {
        setUpDevice();
        Application app = RuntimeEnvironment.getApplication();
        BaseApplication.setDemo(false);
        BaseApplication.setUid(AppUtil.getDeviceUid(app));
        BaseApplication.setZtName("ZT01");
        BaseApplication.setPtCode("PT01");
        BaseApplication.setUserName("admin");
        BaseApplication.setUserId(1);
        BaseApplication.setId(1);
        BaseApplication.setEmpName("张三");
        BaseApplication.setPlatform(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Ztname", "ZT01")
                .putString("telnumber", "13800138000").putString("Uid", BaseApplication.getUid()).commit();
    }

    /** Lets the main looper run while requests go to the server, about ms milliseconds. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        T activity = controller.setup().get();
        settle(300);
        return activity;
    }

    /** Starts the activity that from has just asked for, checking that it is of the given type. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " started, got " + intent
                    + (latestToast() != null ? " (toast: " + latestToast() + ")" : ""));
        }
        return start(type, intent);
    }

    public static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        String text = ShadowToast.getTextOfLatestToast();
        if (text != null) return text;
        View view = toast.getView();
        TextView textView = view == null ? null : findFirst(view, TextView.class);
        return textView == null ? null : textView.getText().toString();
    }

    /** The dialog's message, or its title when it has none. */
    public static String text(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null && message.getText().length() > 0) return message.getText().toString();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static int rows(SearchListActivity list) {
        return list.contentList.getCount() - list.contentList.getHeaderViewsCount() - list.contentList.getFooterViewsCount();
    }

    /** The text a list row shows in its view id. */
    public static String rowText(SearchListActivity list, int row, int id) {
        View view = list.contentList.getAdapter().getView(row + list.contentList.getHeaderViewsCount(), null, list.contentList);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a list row (row 0 is the first below the headers) and lets its screen react. */
    public static void openRow(SearchListActivity list, int row) {
        list.contentList.performItemClick(null, list.contentList.getHeaderViewsCount() + row, 0);
        settle(800);
    }

    /** The content of the popup window shown last. */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Hands the result the finished screen set back to the screen that started it. */
    public static void returnTo(Activity caller, Activity done) {
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        settle(1000);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types into the dialog's input field and presses its positive button. */
    public static void answer(AlertDialog dialog, String input) {
        findFirst(dialog.getWindow().getDecorView(), EditText.class).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(500);
    }

    public static void choose(AlertDialog dialog, int position) {
        dialog.getListView().performItemClick(null, position, position);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(300);
    }

    public static <V extends View> V findFirst(View root, Class<V> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = findFirst(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the window's views into target/screens/name.png. */
    public static File screenshot(View root, String name) {
        try {
            int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens", name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
