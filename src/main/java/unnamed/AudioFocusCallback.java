/*
 * Receives audio focus changes, which AudioFocusHelper turns into these three events.
 */
package unnamed;

public interface AudioFocusCallback {
    void onFocusLoss();

    void onFocusGain();

    void onDuck(boolean set);
}
