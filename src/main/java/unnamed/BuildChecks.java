/*
 * Compares the running SDK level with Android O and Q for version-gated code.
 */
package unnamed;

import android.os.Build;

public final class BuildChecks {
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
