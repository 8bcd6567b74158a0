package app.scan;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the activity when its dialog's button is pressed.
 */
public final class FinishListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public FinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
