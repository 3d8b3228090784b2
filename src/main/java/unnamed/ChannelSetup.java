package unnamed;

public final class ChannelSetup {
    /** Notification channels exist from Android 8 on; below that there is none to make. */
    public static void ensureChannels() {
        if (!BuildChecks.isOreoOrLater()) {
            throw new UnsupportedOperationException("Notification channels need Android 8");
        }
    }
}
