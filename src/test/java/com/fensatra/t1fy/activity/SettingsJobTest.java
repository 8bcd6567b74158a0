/*
 * Robolectric test that walks the settings screen: each row must start its own screen, the stock
 * switch must change a saved preference, and the default-bill screen's staff and customer picks
 * must be saved and later passed to a new sales bill. The private helper pick acts for the user
 * inside a picker screen and returns the extras of the row it picked, which the test then compares
 * with the field it filled.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.order3.ParcelableList;
import app.order3.PermissionManager;
import app.order3.PrefsUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** J23: the settings rows and switches, and the bill defaults picked in Defult_Order_Set. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /** Opens the picker the screen asked for, taps its first row and hands the answer back. */
    private static Bundle pick(Activity from, Class<? extends Activity> picker) {
        // peek leaves the queued start in place so its intent can be kept for receiveResult, and
        // the get on the next line removes that same entry, so later getNextStartedActivity calls
        // see only starts made after the pick.
        Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
        int code = shadowOf(from).getNextStartedActivityForResult().requestCode;
        Activity list = follow(from, picker);
        ListView rows = list.findViewById(R.id.containlist);
        settle(500);
        // Position getHeaderViewsCount is the first data row, so with one header row the click
        // lands on position 1; the picker is expected to set its result from this click.
        rows.performItemClick(rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows), rows.getHeaderViewsCount(), 0);
        // Hands the picker's result code and intent to the calling screen as onActivityResult,
        // which fills the field the test reads next.
        shadowOf(from).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return shadowOf(list).getResultIntent().getExtras();
    }

    @Test
    public void rowsOpenTheirScreensAndDefaultsAreSavedForNewBills() throws Exception {
        signIn();
        Settings settings = start(Settings.class, null);
        // rows and screens are parallel arrays: a click on rows[i] must start screens[i], so both
        // must keep the same order and length.
        int[] rows = {R.id.connectset, R.id.offine, R.id.default_print_set, R.id.floodset, R.id.aboutuplus, R.id.feedback, R.id.scanset};
        Class<?>[] screens = {Connectset.class, ActivityOfflineManage.class, BluetoothMain.class, TrafficStatistics.class,
                AboutMe.class, Feedback.class, PreferencesActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes each start from the queue, so each pass checks only
            // the start made by that pass's click.
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        settings.findViewById(R.id.stockshow).performClick();
        // The read falls back to true when nothing is stored, so false shows the click both
        // flipped the switch and saved it.
        assertFalse(PrefsUtil.getUserPrefs(settings).getBoolean("showstock", true));

        settings.findViewById(R.id.order_defult).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        // Built through a controller rather than a helper so the test can take the screen through
        // pause, stop and destroy.
        ActivityController<Defult_Order_Set> controller = Robolectric.buildActivity(Defult_Order_Set.class, open).setup();
        Defult_Order_Set defaults = controller.get();
        defaults.findViewById(R.id.handin).performClick();
        Bundle staff = pick(defaults, EDchoiceActivility.class);
        assertEquals(staff.getString("职员信息"), ((TextView) defaults.findViewById(R.id.handin)).getText().toString());
        defaults.findViewById(R.id.customertext).performClick();
        Bundle customer = pick(defaults, Customer_Manage.class);
        assertEquals("客户", customer.getString("类型"));
        assertEquals(customer.getString("名称"), ((TextView) defaults.findViewById(R.id.customertext)).getText().toString());
        // The saved defultset is read only after this life-cycle end, so the save is expected on
        // one of these steps; reading before it could find nothing.
        controller.pause().stop().destroy();

        // With nothing saved the fallback is an empty object, and getString then throws, failing
        // the test instead of comparing null.
        JSONObject saved = new JSONObject(PrefsUtil.getUserPrefs(settings).getString("defultset", "{}"));
        assertEquals(staff.getString("职员ID"), saved.getString("handinid"));
        // A new bill takes the defaults after the server confirms them ([99]).
        PermissionManager.startOrderAdd(settings, 1, "销售单", null);
        settle(1500);
        Intent bill = shadowOf(settings).getNextStartedActivity();
        ParcelableList<Map<String, String>> list = bill.getParcelableExtra("defultset");
        // Index 0 of the list holds the staff entry and index 2 the customer, whose address under
        // add was not picked on screen and so must arrive with the started bill.
        assertEquals(staff.getString("职员信息"), list.getItems().get(0).get("名称"));
        assertEquals(customer.getString("名称"), list.getItems().get(2).get("名称"));
        assertEquals("杭州市西湖区文三路1号", list.getItems().get(2).get("add"));
    }
}
