/*
 * Plays one station's stream on a MediaPlayer and, on its own thread, reads the ICY titles of the
 * same URL over a second HTTP connection. Prepare, completion and error go straight to the
 * PlayerListener, while titles are posted to the main thread. setListener must come before load,
 * because the callbacks call the listener directly. The volatile released flag, set by release,
 * ends the title loop and drops pending posts.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Plays one stream on MediaPlayer and reads its ICY track info. */
public class RadioPlayer {
    private static final int SEEK_STEP_MS = 15000;

    public static class TrackInfo {
        public String title;
        public String artist;
        public String coverArt;
    }

    public interface PlayerListener {
        void onCompletion();

        void onError();

        void onTrackInfo(TrackInfo trackInfo);

        void onPlaying();
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String source;
    private PlayerListener listener;
    private volatile boolean released;

    public RadioPlayer(Context context, String source) {
        this.source = source;
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // Preparation finishing is reported as onPlaying; output starts only once play is called.
        mediaPlayer.setOnPreparedListener(mp -> listener.onPlaying());
        mediaPlayer.setOnCompletionListener(mp -> listener.onCompletion());
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            listener.onError();
            return true;
        });
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /** Prepares the stream at url, or the station's own link when there is none. */
    public void load(String url) throws IOException {
        String stream = url != null ? url : source;
        mediaPlayer.setDataSource(stream);
        mediaPlayer.prepareAsync();
        // One thread runs per load, and it ends on release, on a read error, or with EOFException
        // when the stream closes.
        new Thread(() -> readTrackInfo(stream)).start();
    }

    /**
     * Asks the stream for ICY metadata: every icy-metaint bytes of audio come one length byte
     * (times 16) and a block whose StreamTitle='Artist - Title' is the song now playing.
     */
    private void readTrackInfo(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            // A missing or non-positive icy-metaint header means no metadata, so a single null
            // TrackInfo is posted.
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0) {
                postTrackInfo(null);
                return;
            }
            DataInputStream in = new DataInputStream(connection.getInputStream());
            byte[] audio = new byte[metaInt];
            String lastTitle = null;
            while (!released) {
                in.readFully(audio);
                // The length byte counts 16-byte units: 2 gives a 32-byte block, and 0 gives an
                // empty block with no title, which is skipped.
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                String meta = new String(block, StandardCharsets.UTF_8);
                int start = meta.indexOf("StreamTitle='");
                if (start < 0) continue;
                int end = meta.indexOf("';", start);
                // 13 skips StreamTitle='. With no closing '; the title runs to the end of the
                // block, with trailing padding trimmed.
                String streamTitle = meta.substring(start + 13, end < 0 ? meta.trim().length() : end);
                // Blocks repeat the same title, so only a change is posted.
                if (streamTitle.equals(lastTitle)) continue;
                lastTitle = streamTitle;
                TrackInfo info = new TrackInfo();
                // 'Stub Artist - First Song' splits at the first ' - ' into artist and title; with
                // no separator, artist is null and the whole text is the title.
                int dash = streamTitle.indexOf(" - ");
                info.artist = dash < 0 ? null : streamTitle.substring(0, dash);
                info.title = dash < 0 ? streamTitle : streamTitle.substring(dash + 3);
                postTrackInfo(info);
            }
        } catch (IOException e) {
            AppLog.d("RADIO_TAG", "track info ends: " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void postTrackInfo(TrackInfo info) {
        mainHandler.post(() -> {
            // Checked again on the main thread because release may run between posting and
            // delivery.
            if (!released && listener != null) listener.onTrackInfo(info);
        });
    }

    public void play() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return !released && mediaPlayer.isPlaying();
    }

    public long getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        // MediaPlayer reports -1 for a live stream, so a released player and a live one both read
        // as not seekable in PlaybackManager.canSeek.
        return released ? -1 : mediaPlayer.getDuration();
    }

    public void seekTo(long position) {
        mediaPlayer.seekTo((int) position);
    }

    public void fastForward() {
        seekTo(getPosition() + SEEK_STEP_MS);
    }

    public void rewind() {
        // At 10000 ms a rewind goes to 0, not -5000.
        seekTo(Math.max(0, getPosition() - SEEK_STEP_MS));
    }

    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    public void release() {
        released = true;
        mediaPlayer.release();
    }
}
