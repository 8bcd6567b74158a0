/*
 * Robolectric test of the traffic screen: byte counters stored in the traffic preference are
 * served through a built MyService, shown per period in KB by the screen opened from settings, and
 * zeroed by its button. The helpers row and collect turn one list row into the text of its visible
 * TextViews joined by spaces, so a row can be compared as one string.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** J24: the traffic screen binds the running MyService and shows its counters as KB per period; reset zeroes them. */
@RunWith(RobolectricTestRunner.class)
public class TrafficStatisticsJobTest {
    /**
     * The row view is built fresh from the adapter instead of read from the screen, so it does not
     * depend on the list having been laid out.
     */
    static String row(ListView list, int position) {
        StringBuilder text = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), text);
        return text.toString().trim();
    }

    static void collect(View view, StringBuilder text) {
        // Hidden TextViews are skipped so only shown text is compared; a Button is a TextView too
        // and would be included.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) text.append(((TextView) view).getText()).append(' ');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    @Test
    public void countersOfTheServiceAreShownAndReset() throws Exception {
        signIn();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Values are bytes, and each expected row reads mobile, wifi, sum: today 2048 and 1024
        // give 2.00KB 1.00KB 3.00KB, the week 4096 and 3072 give 4.00KB 3.00KB 7.00KB.
        JSONObject earlier = new JSONObject().put("todaywifi", 1024).put("todaymobile", 2048).put("weekwifi", 3072)
                .put("weekmobile", 4096).put("monthwifi", 5120).put("monthmobile", 10240).put("total", 15360)
                .put("lastupdate", System.currentTimeMillis());
        prefs.edit().putString("traffic", earlier.toString()).commit();
        // MainActivity has started MyService; the screen binds to it.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        // Registers the created service's binder for that component, so the screen's bindService
        // receives this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MyService.class), service.get().onBind(new Intent()));

        Settings settings = start(Settings.class, null);
        settings.findViewById(R.id.floodset).performClick();
        TrafficStatistics traffic = follow(settings, TrafficStatistics.class);
        ListView list = traffic.findViewById(R.id.listView);
        // The column header the adapter puts above the list stays below the toolbar.
        assertSame(traffic.findViewById(R.id.toolbar), ((ViewGroup) traffic.findViewById(R.id.toolbar).getParent()).getChildAt(0));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("今日 2.00KB 1.00KB 3.00KB", row(list, 0));
        assertEquals("本周 4.00KB 3.00KB 7.00KB", row(list, 1));
        assertEquals("本月 10.00KB 5.00KB 15.00KB", row(list, 2));

        traffic.findViewById(R.id.button).performClick();
        // The reset must reach the month row, which is rebuilt from the adapter after the click.
        assertEquals("本月 0.00KB 0.00KB 0.00KB", row(list, 2));
        service.destroy();
        // The stored total is read only after the service is destroyed, so the zeroed counters are
        // expected to be written by then; an empty stored string would make JSONObject throw.
        assertEquals(0, new JSONObject(prefs.getString("traffic", "")).getLong("total"));
    }
}
