package unnamed;

import android.app.PendingIntent;

import androidx.media.app.NotificationCompat;

public class PlayerNotificationStyle extends NotificationCompat.MediaStyle {
    public void setCompactActions(int... actions) {
        setShowActionsInCompactView(actions);
    }

    public void setCancelIntent(PendingIntent intent) {
        setCancelButtonIntent(intent);
    }
}
