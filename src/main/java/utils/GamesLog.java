/*
 * Forwards each message and its tag to Android's log at debug level.
 */
package utils;

import android.util.Log;

/** The app's log. */
public class GamesLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
