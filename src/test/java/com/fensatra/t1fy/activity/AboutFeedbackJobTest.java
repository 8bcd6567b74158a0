/*
 * Before each test it signs in and points the feedback service preference at the server, then
 * drives the screens with AppDriver. The first test lets MainActivity run its licence check, opens
 * AboutMe and Feedback from Settings, and checks the version, the red licence line, the UID dialog
 * and both feedback toasts. The second test gives the installed app a different version name, so
 * the main screen asks for an update. Accepting ends in a download failure. Declining finishes the
 * screen with RESULT_OK and stops MyService without starting any other service.
 */
package com.fensatra.t1fy.activity;

import static com.fensatra.t1fy.activity.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J25: AboutMe shows the licence MainActivity stored, Feedback posts to the SOAP service, an outdated app asks for the update. */
@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackJobTest {
    @Before
    public void device() {
        signIn();
        // commit writes the setting synchronously, so it is stored before Feedback reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("feedbackurl", "http://" + SERVER + "/FeedBack.asmx").commit();
    }

    @Test
    public void aboutShowsVersionAndLicenceAndFeedbackIsSent() {
        // MainActivity is started for its licence check, whose stored answer is what AboutMe
        // shows.
        start(MainActivity.class, null);
        settle(2500); // the licence check stores its answer
        Settings settings = start(Settings.class, null);
        settings.findViewById(R.id.aboutuplus).performClick();
        AboutMe about = follow(settings, AboutMe.class);
        assertEquals("版本：2.3.1", ((TextView) about.findViewById(R.id.version)).getText().toString());
        TextView licence = about.findViewById(R.id.authorize);
        // The line must give an expiry date and a negative count of remaining days; \d+ accepts
        // any number of days past expiry.
        assertTrue(licence.getText().toString(), licence.getText().toString().matches("到期时间:2024-12-31,剩余天数:-\\d+"));
        assertEquals(Color.RED, licence.getCurrentTextColor());
        // Two taps on the image open a dialog whose text starts with the device UID.
        about.findViewById(R.id.imageView).performClick();
        about.findViewById(R.id.imageView).performClick();
        assertTrue(text(latestAlert()).startsWith("使用UID:" + BaseApplication.getUid()));

        settings.findViewById(R.id.feedback).performClick();
        Feedback feedback = follow(settings, Feedback.class);
        // An empty submit only shows a toast. The second submit posts the text, and once the
        // answer arrives the loading indicator must be hidden.
        feedback.findViewById(R.id.sub).performClick();
        assertEquals("请先输入反馈内容！", latestToast());
        ((EditText) feedback.findViewById(R.id.content)).setText("盘点时希望能批量扫码");
        feedback.findViewById(R.id.sub).performClick();
        settle(1500);
        assertEquals("感谢你的反馈，我们已经收到你的意见和建议！", latestToast());
        assertFalse(feedback.isLoadingShown());
    }

    @Test
    public void outdatedAppAsksToUpdateAndCancelExits() {
        // Sets the shadow package info's version name, so the app reads a version of itself that
        // differs from the server's.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "2.3.0";
        MainActivity main = start(MainActivity.class, null);
        settle(2500);
        AlertDialog ask = latestAlert();
        assertEquals("当前应用版本和服务器不匹配，是否更新？", text(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(3000); // GetAppDownUrl, then the download of the address it names, which the server lacks
        assertEquals("下载失败", text(latestAlert()));

        // A second MainActivity runs the check again to reach the same dialog, this time to
        // decline it.
        MainActivity again = start(MainActivity.class, null);
        settle(2500);
        // Started services are cleared first, so the final assertion sees only what the negative
        // button started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(100);
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(MyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
