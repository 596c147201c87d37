package util;

import android.util.Log;

/**
 * Debug output of the SDK, through the platform log.
 */
public final class Logger {
    private static final String TAG = "BeaconSdk";

    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void print(String message) {
        Log.d(TAG, message);
    }
}
