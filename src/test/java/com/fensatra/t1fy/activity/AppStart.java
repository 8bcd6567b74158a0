/*
 * Walks the app from the InitLogin launcher through Login to MainActivity against the server at
 * SERVER, using AppDriver's helpers. reached numbers each stop, saves a PNG of its window, and of
 * a dialog if one is shown, then prints a line. Native graphics mode makes drawing into the
 * bitmaps render the views. Where the server may not answer as expected, with no account-set
 * chooser or no screen after login, the run prints the latest toast and returns instead of
 * failing, so the output shows how far it got.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app under Robolectric from its launcher against the
 * replacement server, through Login to the main menu and the licence check, saving a PNG of each
 * screen under target/screens and printing what it reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Counts calls to reached; the two-digit prefix makes the screenshots sort in the order they
     * were taken.
     */
    private int step;

    private void reached(Activity activity, AlertDialog dialog, String what) {
        // For example, the third stop on Login is named "03-Login".
        String name = String.format("%02d-%s", ++step, activity.getClass().getSimpleName());
        screenshot(activity.getWindow().getDecorView(), name);
        // A dialog has its own window, so it is captured separately with a "-dialog" suffix.
        if (dialog != null) screenshot(dialog.getWindow().getDecorView(), name + "-dialog");
        System.out.println("reached " + name + ": " + what + " (target/screens/" + name + ".png)");
    }

    @Test
    public void run() {
        setUpDevice();
        System.out.println("server " + SERVER);
        Activity init = start(InitLogin.class, null);
        reached(init, null, "launcher InitLogin");
        // Lets the launcher's start-up work finish before follow expects Login to have been
        // started.
        settle(2500);
        Login login = follow(init, Login.class);
        reached(login, null, "Login");

        login.findViewById(R.id.ztname).performClick();
        settle(200);
        AlertDialog prompt = latestAlert();
        reached(login, prompt, "prompt: " + text(prompt));
        // The phone number is the answer that should bring up the account-set chooser; if none
        // appears, the run stops here.
        answer(prompt, "13800138000");
        settle(1000);
        AlertDialog chooser = latestAlert();
        if (chooser == null) {
            System.out.println("stopped: " + latestToast());
            return;
        }
        reached(login, chooser, "account sets: " + text(chooser));
        // Picks the first account set before typing the user and password.
        choose(chooser, 0);
        ((EditText) login.findViewById(R.id.username)).setText("admin");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        reached(login, null, "account set " + ((TextView) login.findViewById(R.id.ztname)).getText()
                + ", user admin");
        login.findViewById(R.id.login).performClick();
        settle(2500);

        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            System.out.println("stopped at Login: " + latestToast());
            return;
        }
        MainActivity main = start(MainActivity.class, next);
        settle(2500);
        reached(main, null, "MainActivity, home tiles " + StartPathTest.tiles(main)
                + "; licence check: " + latestToast());
        // Any further screen MainActivity asks for is started as Login, the case of an expired
        // licence.
        next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            Activity back = start(Login.class, next);
            reached(back, null, "back to " + back.getClass().getSimpleName() + " (licence expired)");
        }
    }
}
