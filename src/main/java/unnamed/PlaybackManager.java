package unnamed;

import com.obrovel.showgeniolucasreflexiones.model.RadioModel;

import java.util.ArrayList;
import java.util.List;

/** The station list, the current station and the player that plays it. */
public class PlaybackManager {
    private static final PlaybackManager instance = new PlaybackManager();
    private List<RadioModel> radios = new ArrayList<>();
    private int currentIndex;
    private RadioPlayer player;
    private RadioPlayer.TrackInfo songInfo;
    private boolean loading;

    public static PlaybackManager getInstance() {
        return instance;
    }

    public synchronized void setRadios(List<RadioModel> radios, int currentIndex) {
        // Copied, so later changes to the caller's list do not reach the manager.
        this.radios = new ArrayList<>(radios);
        this.currentIndex = currentIndex;
    }

    public synchronized RadioModel getCurrentRadio() {
        // Null for an empty list or an index out of range, such as a start index past the end.
        return currentIndex >= 0 && currentIndex < radios.size() ? radios.get(currentIndex) : null;
    }

    /** Moves one station on, or answers null at the end of the list. */
    public synchronized RadioModel getNextRadio() {
        // At the end the index stays put, so the current station is unchanged.
        if (currentIndex + 1 >= radios.size()) return null;
        currentIndex++;
        return getCurrentRadio();
    }

    /** Moves one station back, or answers null at the start of the list. */
    public synchronized RadioModel getPreviousRadio() {
        if (currentIndex <= 0) return null;
        currentIndex--;
        return getCurrentRadio();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setSongInfo(RadioPlayer.TrackInfo songInfo) {
        this.songInfo = songInfo;
    }

    public void attachPlayer(RadioPlayer player) {
        this.player = player;
    }

    public void detachPlayer() {
        this.player = null;
    }

    public boolean isPlaying() {
        // Read once into a local so a concurrent detach cannot clear it between the check and the
        // call.
        RadioPlayer current = player;
        return current != null && current.isPlaying();
    }

    /** A live stream has no known duration and cannot seek. */
    public boolean canSeek() {
        RadioPlayer current = player;
        return current != null && current.getDuration() > 0;
    }

    public void releaseSession() {
        player = null;
        songInfo = null;
        loading = false;
    }
}
