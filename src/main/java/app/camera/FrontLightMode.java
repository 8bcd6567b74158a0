package app.camera;

import android.content.SharedPreferences;

/**
 * Front light modes: on, auto, or off.
 */
public enum FrontLightMode {
    ON, AUTO, OFF;

    /**
     * Reads the front light mode from the preference setting string value.
     */
    public static FrontLightMode readMode(SharedPreferences sharedPrefs) {
        // The default applies only when the key is absent; a stored null still reaches parseMode.
        String modeString = sharedPrefs.getString("preferences_front_light_mode", OFF.toString());
        return parseMode(modeString);
    }

    private static FrontLightMode parseMode(String modeString) {
        // A null string gives OFF; any text other than exactly ON, AUTO or OFF makes valueOf
        // throw.
        return modeString == null ? OFF : valueOf(modeString);
    }

}
