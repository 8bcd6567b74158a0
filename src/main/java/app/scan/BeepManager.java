package app.scan;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.fensatra.resources.R;

/**
 * Plays the scan sound and vibrates when a code is read. The sound is left out while the phone's
 * ringer is silent or on vibrate.
 */
public final class BeepManager {
    private static final long VIBRATE_DURATION_MS = 200L;

    private final Activity activity;
    private SoundPool soundPool;
    private int soundId;
    private boolean playBeep;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the ringer mode and loads the sound if it is to be played.
     */
    public synchronized void updatePrefs() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        playBeep = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        if (playBeep && soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
            soundId = soundPool.load(activity, R.raw.scan, 1);
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep && soundPool != null) {
            soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION_MS);
    }

    public synchronized void close() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
