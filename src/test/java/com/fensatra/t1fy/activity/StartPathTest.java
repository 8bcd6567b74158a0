/*
 * Robolectric tests of the start path: the launcher leads to login, an account set is chosen
 * through a phone-number prompt, login reaches the main menu, and an expired licence sends the
 * user back to login. The static helpers loginScreen and logIn hold the shared steps and are
 * called in that order; tiles reads the menu labels from the view tree. The second test checks the
 * login screen's messages for a wrong password, an empty user name and an unreachable server.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The start: launcher, login through the replacement server, main menu, the licence refusal. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    @Before
    public void device() {
        // Runs before each test, so every test starts from the same device setup.
        setUpDevice();
    }

    /** InitLogin to Login, then the account set picked through the phone prompt. */
    static Login loginScreen() {
        Activity init = start(InitLogin.class, null);
        settle(2500);
        Login login = follow(init, Login.class);
        // Tapping the account-set field opens a prompt for a phone number; answering it leads to a
        // second dialog whose first entry is chosen.
        login.findViewById(R.id.ztname).performClick();
        settle(200);
        answer(latestAlert(), "13800138000");
        settle(1000);
        choose(latestAlert(), 0);
        return login;
    }

    static void logIn(Login login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        settle(2500);
    }

    /**
     * Collects the text of each view with id itemtext in the whole window, depth first in tree
     * order, so tile labels can be checked without knowing the menu's adapter.
     */
    static List<String> tiles(Activity main) {
        List<String> labels = new ArrayList<>();
        collect(main.getWindow().getDecorView(), labels);
        return labels;
    }

    private static void collect(View view, List<String> labels) {
        // A view with that id is cast to TextView, so if it were another kind of view this would
        // throw ClassCastException.
        if (view.getId() == R.id.itemtext) labels.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), labels);
            }
        }
    }

    @Test
    public void launcherLogsInToTheHomeTilesAndTheExpiredLicenceSendsBackToLogin() {
        Login login = loginScreen();
        assertEquals("演示商贸", ((TextView) login.findViewById(R.id.ztname)).getText().toString());
        logIn(login, "admin", "123456");
        MainActivity main = follow(login, MainActivity.class);
        settle(2500);
        // The whole label list is the failure message, so a miss shows every tile found.
        assertTrue(tiles(main).toString(), tiles(main).contains("往来单位"));
        assertEquals("授权服务已到期！", latestToast());
        // After the expiry toast, the main screen must have started Login as its next activity.
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The next start comes back to the remembered account set and user: ZT01 has no password of its own (109).
        Activity init = start(InitLogin.class, null);
        settle(2500);
        // The account-set name and user name must be shown again without the prompt being
        // answered.
        Login again = follow(init, Login.class);
        assertEquals("演示商贸", ((TextView) again.findViewById(R.id.ztname)).getText().toString());
        assertEquals("admin", ((EditText) again.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void loginErrorsEndInTheScreensOwnMessages() {
        Login login = loginScreen();
        // Both errors use the same screen one after another; each check reads the newest toast, so
        // the second logIn's message replaces the first.
        logIn(login, "admin", "wrong");
        assertEquals("密码错误", latestToast());
        logIn(login, "", "123456");
        assertEquals("用户名不能够为空", latestToast());

        // The server is down: the account list cannot load.
        android.preference.PreferenceManager.getDefaultSharedPreferences(login).edit().putString("neturladd", "127.0.0.1:1").commit();
        Login down = start(Login.class, null);
        down.findViewById(R.id.ztname).performClick();
        settle(200);
        answer(latestAlert(), "13800138000");
        settle(1500);
        assertEquals("网络连接失败", latestToast());
    }
}
