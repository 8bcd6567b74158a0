/*
 * Tests both ways out of the app in one test. Back on MainActivity asks for confirmation, then
 * stops MyService and finishes with RESULT_OK. Settings' logout asks for confirmation, then
 * finishes and starts Login.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.fensatra.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J26: back on the main menu exits (MyService stopped, Login told to end); Settings' logout returns to Login. */
@RunWith(RobolectricTestRunner.class)
public class ExitJobTest {
    @Test
    public void backExitsAndLogoutReturnsToLogin() {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        // Gives MainActivity time to finish its startup work before back is pressed.
        settle(2500);
        main.onBackPressed();
        AlertDialog exit = latestAlert();
        assertEquals("是否退出程序?", text(exit));
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        // Robolectric records stopService calls on the application, and the first one recorded is
        // expected to be MyService.
        assertEquals(MyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode()); // Login's onActivityResult ends the app

        Settings settings = start(Settings.class, null);
        // The logout confirmation is raised by the view with id search_button.
        settings.findViewById(R.id.search_button).performClick();
        AlertDialog logout = latestAlert();
        assertEquals("是否注销用户登录", text(logout));
        logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertTrue(settings.isFinishing());
        // Login is only recorded as started; the test does not run it.
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
    }
}
