/*
 * Requests and releases music audio focus through AudioManager and turns the system's focus
 * changes into AudioFocusCallback calls. The helper itself is the registered listener, so abandon
 * must be called on the same instance that requested focus.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioFocusCallback callback;

    public AudioFocusHelper(Context context, AudioFocusCallback callback) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    /** Asks for focus and answers whether it is held. */
    public boolean isFocusGranted() {
        // Each call sends a new request for full gain on the music stream; any answer other than
        // granted is false.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandon() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                callback.onFocusLoss();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A transient loss gives onDuck(false) and a duckable loss gives onDuck(true);
                // other codes, such as a transient gain, are dropped.
                callback.onDuck(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onDuck(true);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGain();
                break;
            default:
                break;
        }
    }
}
