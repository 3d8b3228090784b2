/*
 * Reads two settings from the default SharedPreferences, falling back to resource values when a
 * key was never stored. Each getInstance call builds a new wrapper around the given context, so
 * nothing is cached between calls.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obrovel.showgeniolucasreflexiones.R;

/** The app's settings, with their defaults from res/values. */
public class AppSettings {
    private final Context context;
    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    public boolean isSingleRadioMode() {
        return preferences.getBoolean("single_radio_mode", context.getResources().getBoolean(R.bool.single_radio_mode));
    }

    public String getCoverArtKey() {
        // A stored string, even an empty one, overrides the resource default.
        return preferences.getString("cover_art_key", context.getString(R.string.cover_art_key));
    }
}
