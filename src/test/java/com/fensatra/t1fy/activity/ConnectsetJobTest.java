/*
 * Walks the server-address flow end to end in one test. Login, with no stored address, prompts and
 * sends the user to Connectset. Connectset rejects an unanswered port and an out-of-range port
 * before accepting SERVER, and Login then lists the account sets and signs in. The shared state is
 * the default SharedPreferences: neturladdlist holds checked addresses as a JSON array, and
 * neturladd holds the address used at sign-in. The last part reopens Connectset to pick the listed
 * address and then delete it.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J2: with no server address set, Login sends to Connectset, which checks the address and hands it back to Login. */
@RunWith(RobolectricTestRunner.class)
public class ConnectsetJobTest {
    /**
     * Types host and port, then taps save. Each call leaves one toast, which the caller reads with
     * latestToast.
     */
    private static void save(Connectset connectset, String host, String port) {
        ((EditText) connectset.findViewById(R.id.address)).setText(host);
        ((EditText) connectset.findViewById(R.id.portnum)).setText(port);
        connectset.findViewById(R.id.saveadd).performClick();
        settle(1500);
    }

    @Test
    public void checkedAddressIsListedAndSavedByTheNextLogin() {
        setUpDevice();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Removing neturladd makes Login treat the address as unset, so tapping the account-set
        // field raises the prompt.
        prefs.edit().remove("neturladd").commit();
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
        Login login = controller.get();
        login.findViewById(R.id.ztname).performClick();
        AlertDialog ask = latestAlert();
        assertEquals("请先设置服务器地址", text(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        Connectset connectset = follow(login, Connectset.class);

        // SERVER has the form "host:port", so server[0] is the host and server[1] the port.
        String[] server = SERVER.split(":");
        // Port 1 passes the range check, but nothing answers on it, so the connection check fails.
        save(connectset, server[0], "1");
        assertEquals("连接服务器失败，请检查你的服务器和网络设置", latestToast());
        // 65535 is refused: as the toast says, the port must be above 0 and below 65535.
        save(connectset, server[0], "65535");
        assertEquals("端口必须大于0并小于65535", latestToast());
        save(connectset, server[0], server[1]);
        assertEquals("地址验证成功，进入账套后将成功保存!", latestToast());
        // Only the accepted address is listed; the two failed attempts leave nothing in the list.
        assertEquals("[\"" + SERVER + "\"]", prefs.getString("neturladdlist", ""));
        assertTrue(connectset.isFinishing());

        // Login (singleTask) takes the address back and lists the account sets of that server.
        Intent back = shadowOf(connectset).getNextStartedActivity();
        assertEquals(Login.class.getName(), back.getComponent().getClassName());
        // Delivers the intent to the same Login instance, as a singleTask activity would receive
        // it.
        controller.newIntent(back);
        login.findViewById(R.id.ztname).performClick();
        settle(200);
        // The input dialog is answered first; the account sets are then listed in a choice dialog
        // and the first one is picked.
        answer(latestAlert(), "13800138000");
        settle(1000);
        choose(latestAlert(), 0);
        assertEquals("演示商贸", ((TextView) login.findViewById(R.id.ztname)).getText().toString());
        StartPathTest.logIn(login, "admin", "123456");
        // neturladd is written only after a successful sign-in, not when Connectset accepts the
        // address.
        assertEquals(SERVER, prefs.getString("neturladd", ""));

        // The listed address fills the fields when picked from the dropdown; its delete button unlists it.
        Connectset again = start(Connectset.class, null);
        ((EditText) again.findViewById(R.id.portnum)).setText("");
        again.findViewById(R.id.comp).performClick();
        ListView list = (ListView) popup();
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.layout).performClick();
        assertEquals(server[1], ((EditText) again.findViewById(R.id.portnum)).getText().toString());
        // Deleting the only listed address leaves an empty JSON array, not a missing key.
        row.findViewById(R.id.delbtn).performClick();
        assertEquals("[]", prefs.getString("neturladdlist", ""));
    }
}
