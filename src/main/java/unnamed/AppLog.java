/*
 * Forwards debug messages to android.util.Log at debug level.
 */
package unnamed;

import android.util.Log;

public final class AppLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
