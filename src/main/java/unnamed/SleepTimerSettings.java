/*
 * Reads the sleep-timer length in minutes from default preferences; it is 0 when never set.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public final class SleepTimerSettings {
    public static int getSleepMinutes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sleep_minutes", 0);
    }
}
