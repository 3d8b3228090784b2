/*
 * Runs radio playback as a foreground service driven by intent actions sent to onStartCommand, and
 * reports each change to the rest of the app through one package-scoped broadcast whose KEY_ACTION
 * extra names the event. Starting a station goes from startLoading to loadStation, then
 * resolveStreamUrl on the IO executor, back to onStreamUrlReady on the main thread, then
 * playStream and createPlayer, whose listener moves playerState to playing once the stream is
 * ready and audio focus is granted. playerState, the starting flag and the player are shared by
 * all these paths, and the stop paths clear starting so that a late URL result makes no player.
 * Audio focus, the headphone-unplug receiver, a one-second sleep-timer countdown and a one-second
 * position reporter pause, stop or feed the player alongside. The media notification is rebuilt on
 * state changes and posted through startForeground.
 */
package com.obrovel.showgeniolucasreflexiones.stream.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obrovel.showgeniolucasreflexiones.R;
import com.obrovel.showgeniolucasreflexiones.XMultiRadioMainActivity;
import com.obrovel.showgeniolucasreflexiones.XSingleRadioMainActivity;
import com.obrovel.showgeniolucasreflexiones.model.RadioModel;

import java.util.Locale;

import unnamed.ConnectivityUtils;
import unnamed.AppSettings;
import unnamed.AudioFocusHelper;
import unnamed.BuildChecks;
import unnamed.RadioPlayer;
import unnamed.AudioFocusCallback;
import unnamed.CoverArtLoader;
import unnamed.PlaybackManager;
import unnamed.AppExecutors;
import unnamed.AppLog;
import unnamed.SleepTimerSettings;

/**
 * Foreground service that streams the selected radio station and shows its playback notification.
 */
public class YPYStreamService extends Service {
    /**
     * Matches the system broadcast sent when audio is about to move to the speaker, such as when
     * headphones are unplugged.
     */
    private static final IntentFilter becomingNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Drives the sleep-timer countdown; updateSleepMode, teardown and shutdown clear all of its
     * pending callbacks at once with removeCallbacksAndMessages(null).
     */
    private final Handler sleepHandler = new Handler();
    /**
     * Pauses only when something is playing, through the same path as a focus loss, so the
     * receiver is unregistered and focus is given up unless a resume on focus gain is pending.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (isPlayerPlaying()) {
                    pauseForFocusLoss();
                }
            }
        }
    };
    /**
     * Station being played; startPlay and the skip methods re-read it from PlaybackManager, and a
     * null value makes most actions end with the error state.
     */
    private RadioModel radio;
    /**
     * Guards registerReceiver and unregisterReceiver so each runs once per registration, since
     * unregistering a receiver that is not registered throws.
     */
    private boolean noisyReceiverRegistered;
    /**
     * True from startLoading until the resolved URL is loaded or a stop or abort clears it; while
     * it is true, further startLoading calls return at once.
     */
    private boolean starting;
    /**
     * Set when a transient focus loss without ducking paused playback, so the next focus gain
     * restarts it; it also stops pauseForFocusLoss from abandoning focus.
     */
    private boolean resumeOnFocus;
    private RadioPlayer player;
    // Playback state: 1 preparing, 2 playing, 3 paused, 4 idle, 5 stopped by an error, 7 connection lost
    private int playerState = 4;
    /**
     * Remaining sleep time in milliseconds, lowered by 1000 on each tick.
     */
    private int sleepTimerMillis;
    private AudioFocusHelper audioFocus;
    private NotificationManager notificationManager;
    /**
     * Large notification icon; getCoverArt fills it from the default drawable and releaseAll
     * recycles it.
     */
    private Bitmap coverArt;
    /**
     * Runs reportPosition once a second while playing.
     */
    private Handler positionHandler = new Handler();
    private boolean playWhenReady;
    /**
     * From Android 12 (API 31) every PendingIntent must state its mutability, so the builders
     * below add FLAG_IMMUTABLE on those versions.
     */
    private boolean isAndroid12Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    private boolean isPlayerPlaying() {
        // Safe check for player playing state
        return player != null && player.isPlaying();
    }

    /**
     * Used to mirror the Next icon: in a right-to-left locale the skip-previous drawable points in
     * the reading direction. Any failure falls back to left-to-right.
     */
    private boolean isRtlLocale() {
        boolean result = false;

        try {
            Locale locale = Locale.getDefault();
            int layoutDirection = TextUtils.getLayoutDirectionFromLocale(locale);
            result = layoutDirection == View.LAYOUT_DIRECTION_RTL;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * One tick of the sleep timer on sleepHandler: takes off a second, broadcasts the remaining
     * milliseconds, then stops at zero or schedules the next tick. For example one minute starts
     * at 60000, so the 60th tick reaches 0 and stops playback.
     */
    private void tickSleepTimer() {
        sleepTimerMillis -= 1000;
        broadcastActionWithValue(".action.ACTION_UPDATE_SLEEP_MODE", sleepTimerMillis);
        if (sleepTimerMillis <= 0) {
            stopPlayback();
        } else {
            scheduleSleepTick();
        }
    }

    /**
     * Runs on the IO executor. trackInfo.coverArt gets the looked-up id, or an empty string when
     * none is found, while the raw result is broadcast as it is, even when empty.
     */
    private void loadCoverArt(String title, String artist, final RadioPlayer.TrackInfo trackInfo) {
        String coverId = CoverArtLoader.fetchCoverArt(title, artist, AppSettings.getInstance(getApplicationContext()).getCoverArtKey());
        AppLog.d("RADIO_TAG", "=====>startGetImageOfSong=" + coverId);

        if (!TextUtils.isEmpty(coverId)) {
            trackInfo.coverArt = coverId;
        } else {
            trackInfo.coverArt = "";
        }

        broadcastStringValue(".action.ACTION_UPDATE_COVER_ART", coverId);
    }

    /**
     * starting is cleared only after the load has been issued, which keeps startLoading blocked
     * for the whole time the URL is being resolved. A stop in that time has already cleared it,
     * and then no player is made.
     */
    private void onStreamUrlReady(String streamPath) {
        if (!starting) return;
        playStream(streamPath);
        starting = false;
    }

    /**
     * The URL is computed on the IO executor, so it does not block the main thread. The load is
     * issued back on the main thread, where stops release the player.
     */
    private void resolveStreamUrl() {
        final String streamPath = radio.getStreamUrl(this);
        // Posts back to the main looper so that onStreamUrlReady and the player it builds run on
        // the same thread as the stop commands that check and clear starting.
        new Handler(Looper.getMainLooper()).post(() -> onStreamUrlReady(streamPath));
    }

    /**
     * Saves the position on the radio, broadcasts it as UPDATE_POS, and reschedules itself only
     * while the position is below the duration, so the chain ends at the end of the media or once
     * radio or player is null.
     */
    private void reportPosition() {
        try {
            if (radio == null || player == null) return;

            long pos = player.getPosition();
            long duration = player.getDuration();
            radio.setLastPosition(pos);
            broadcastActionWithValue(".action.UPDATE_POS", pos);
            if (pos < duration) {
                schedulePositionUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used on connection loss: releaseAll(false) keeps audio focus and leaves playerState alone,
     * so the 7 set by the caller survives and a later toggle restarts the station. The
     * notification is refreshed so the service stays in the foreground.
     */
    private void abortPlayback() {
        starting = false;
        try {
            if (player != null) {
                releaseAll(false);
            }
            updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the player while a station is set; with no station it ends as an error stop,
     * which broadcasts ACTION_ERROR.
     */
    private void fastForward() {
        try {
            playWhenReady = false;
            if (radio != null) {
                player.fastForward();
            } else {
                playerState = 5;
                stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves PlaybackManager to the next station and reloads it; a null next station ends playback
     * with the error broadcast. Exceptions are only logged.
     */
    private void skipToNext() {
        try {
            playWhenReady = false;
            radio = PlaybackManager.getInstance().getNextRadio();
            if (radio != null) {
                startLoading();
            } else {
                playerState = 5;
                stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always reloads the current station from its stream URL, even when paused, because force is
     * true.
     */
    private void playStation() {
        playWhenReady = false;
        startPlay(true);
    }

    private void skipToPrevious() {
        try {
            playWhenReady = false;
            radio = PlaybackManager.getInstance().getPreviousRadio();
            if (radio != null) {
                startLoading();
            } else {
                playerState = 5;
                stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rewind() {
        try {
            playWhenReady = false;
            if (radio != null) {
                player.rewind();
            } else {
                playerState = 5;
                stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * hasError is read before teardown because releasePlayer(true) inside it resets playerState to
     * 4. The broadcast tells listeners whether playback ended by error (state 5) or normally.
     */
    private void stopPlayback() {
        starting = false;
        playWhenReady = false;
        boolean hasError = playerState == 5;
        try {
            teardown();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hasError) {
            broadcastAction(".action.ACTION_ERROR");
        } else {
            broadcastAction(".action.ACTION_STOP");
        }
    }

    /**
     * Paused (3) and idle (4) start playback; any other state goes to pausePlayer, which acts only
     * on playing (2), so a toggle while preparing (1) with a player present changes nothing.
     */
    private void togglePlayback() {
        try {
            if (playerState != 3 && playerState != 4) {
                pausePlayer();
            } else {
                startPlay(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field is nulled after recycling so getCoverArt decodes a new bitmap next time.
     */
    private void recycleCoverArt() {
        try {
            if (coverArt != null) {
                coverArt.recycle();
                coverArt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Focus is kept when resumeOnFocus is set, because a transient loss must still get the
     * focus-gain callback to resume; otherwise it is abandoned. The noisy receiver is dropped
     * while paused.
     */
    private void pauseForFocusLoss() {
        if (audioFocus != null && !resumeOnFocus) {
            Log.e("DCM", "=========>pause abandonFocus");
            audioFocus.abandon();
        }
        unregisterNoisyReceiver();
        pausePlayer();
    }

    /**
     * Resumes only while focus is still granted; playStation reloads the stream rather than
     * unpausing the old player.
     */
    private void resumeAfterFocus() {
        if (audioFocus != null && audioFocus.isFocusGranted()) {
            registerNoisyReceiver();
            playStation();
        }
    }

    /**
     * A missing station or player is an error stop. Only playing (2) moves to paused (3), and a
     * failure while pausing skips to the next station instead.
     */
    private void pausePlayer() {
        if (radio == null || player == null) {
            playerState = 5;
            stopPlayback();
            return;
        }

        try {
            if (playerState == 2) {
                playerState = 3;
                player.pause();
                updateNotification();
                broadcastAction(".action.ACTION_PAUSE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            skipToNext();
        }
    }

    /**
     * force, idle (4) or playing (2) reload the station from scratch and broadcast ACTION_NEXT;
     * paused (3) with focus granted resumes the existing player without reloading. Other states,
     * or paused without focus, change nothing.
     */
    private void startPlay(boolean force) {
        radio = PlaybackManager.getInstance().getCurrentRadio();
        if (radio == null) {
            playerState = 5;
            stopPlayback();
            return;
        }

        if (playerState == 4 || playerState == 2 || force) {
            startLoading();
            broadcastAction(".action.ACTION_NEXT");
        } else if (playerState == 3 && audioFocus != null && audioFocus.isFocusGranted()) {
            playerState = 2;
            registerNoisyReceiver();
            player.play();
            updateNotification();
            broadcastAction(".action.ACTION_PLAY");
            schedulePositionUpdate();
        }
    }

    private void registerNoisyReceiver() {
        if (!noisyReceiverRegistered) {
            registerReceiver(noisyReceiver, becomingNoisyFilter);
            noisyReceiverRegistered = true;
        }
    }

    /**
     * Releases only the player and keeps the cover art, the noisy receiver and audio focus.
     * shutdown() below does the full release through releaseAll(true).
     */
    private void teardown() {
        sleepHandler.removeCallbacksAndMessages(null);
        releasePlayer(true);
        try {
            stopForeground(true);
            stopSelf();
            PlaybackManager.getInstance().releaseSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike releaseAll it leaves cover art, receiver and focus alone. detachPlayer pairs with the
     * attachPlayer call in createPlayer.
     */
    private void releasePlayer(boolean reset) {
        try {
            if (player != null) {
                player.release();
                PlaybackManager.getInstance().detachPlayer();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (reset) {
            playerState = 4;
        }
    }

    /**
     * Full release run before each load and on shutdown. true also abandons focus and resets
     * playerState to 4; false, from abortPlayback, keeps both so the caller's state survives.
     */
    private void releaseAll(boolean abandonFocus) {
        try {
            recycleCoverArt();
            unregisterNoisyReceiver();
            if (audioFocus != null && abandonFocus) {
                audioFocus.abandon();
            }
            if (player != null) {
                player.release();
                PlaybackManager.getInstance().detachPlayer();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (abandonFocus) {
            playerState = 4;
        }
    }

    /**
     * Positions of zero or less are ignored, so the -1 default for a missing UPDATE_POS extra
     * never seeks, and a seek to exactly 0 is dropped as well.
     */
    private void seekTo(long newPos) {
        if (player == null || newPos <= 0) return;
        player.seekTo(newPos);
    }

    private void seekRelative(int steps) {
        try {
            // Seeks only when PlaybackManager reports the stream as seekable; a zero step count
            // does nothing.
            if (PlaybackManager.getInstance().canSeek() && steps != 0) {
                if (player != null) {
                    long pos = player.getPosition();
                    long duration = player.getDuration();
                    // Each step is 15 seconds. For example, position 60000 with steps -2 gives
                    // 30000; position 100000 with steps 5 and duration 150000 gives 175000, which
                    // is pulled back to 149000.
                    long seekTo = pos + steps * 15000L;
                    // Clamped at the start: position 10000 with steps -1 gives -5000, which is
                    // sent as 0.
                    if (seekTo <= 0) {
                        seekTo = 0L;
                    }
                    if (seekTo > duration) {
                        seekTo = duration - 1000L;
                    }
                    AppLog.d("DCM", "===>seek to=" + seekTo + "==>duration=" + duration);
                    player.seekTo(seekTo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 is the no-value sentinel, so these intents carry no value extra.
     */
    private void broadcastAction(String action) {
        broadcastActionWithValue(action, -1);
    }

    /**
     * All events share one broadcast action built from the package name; the event name travels in
     * KEY_ACTION and an optional long in value. A real value of -1 cannot be sent, since it is
     * taken as no value.
     */
    private void broadcastActionWithValue(String action, long value) {
        try {
            String playerAction = getPackageName() + ".action.ACTION_BROADCAST_PLAYER";

            Intent intent = new Intent(playerAction);
            intent.putExtra("KEY_ACTION", action);
            if (value != -1) {
                intent.putExtra("value", value);
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * String variant used for the cover art id; value is put even when it is null or empty.
     */
    private void broadcastStringValue(String action, String value) {
        try {
            String playerAction = getPackageName() + ".action.ACTION_BROADCAST_PLAYER";

            Intent intent = new Intent(playerAction);
            intent.putExtra("KEY_ACTION", action);
            intent.putExtra("value", value);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread after the URL is resolved. State 1 is set before load, and a load
     * failure stops without setting state 5, so it is reported as ACTION_STOP rather than
     * ACTION_ERROR.
     */
    private void playStream(String streamSource) {
        createPlayer();

        try {
            if (player != null) {
                playerState = 1;
                player.load(streamSource);
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopPlayback();
        }
    }

    /**
     * Rebuilds the whole media notification from the current radio and PlaybackManager state and
     * posts it through startForeground with id 1000, so each call replaces the previous one. Any
     * failure is only logged.
     */
    private void updateNotification() {

        try {
            boolean isSingleRadio = AppSettings.getInstance(getApplicationContext()).isSingleRadioMode();
            String pckName = getPackageName();

            Intent intent = new Intent(getApplicationContext(), isSingleRadio ? XSingleRadioMainActivity.class : XMultiRadioMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT lets request code 1000 keep one PendingIntent whose extras are
            // replaced on each rebuild.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (isAndroid12Plus()) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 1000,
                    intent,
                    flags);

            String channelId = getPackageName() + ".N2";
            String channelName = getPackageName() + "XRadioChannel";

            // Channels exist from Android 8 on; creating a channel whose id already exists updates
            // it instead of adding another, so repeating this on each refresh adds no channel.
            if (BuildChecks.isOreoOrLater()) {
                try {
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(channel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int broadcastFlags = 0;
            if (isAndroid12Plus()) {
                broadcastFlags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // The three broadcast PendingIntents share request code 100 but differ in action, and
            // intents with different actions yield different PendingIntents.
            Intent intent_stop = new Intent(this, YPYIntentReceiver.class);
            intent_stop.setAction(pckName + ".action.ACTION_STOP");
            PendingIntent pendingIntent_stop = PendingIntent.getBroadcast(this, 100, intent_stop, broadcastFlags);

            Intent intent_toggle = new Intent(this, YPYIntentReceiver.class);
            intent_toggle.setAction(pckName + ".action.ACTION_TOGGLE_PLAYBACK");
            PendingIntent pendingIntent_toggle = PendingIntent.getBroadcast(this, 100, intent_toggle, broadcastFlags);

            // The toggle icon and the ongoing flag follow PlaybackManager's playing state, not
            // playerState.
            boolean isPlaying = PlaybackManager.getInstance().isPlaying();

            int toggle_img = isPlaying ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;

            NotificationCompat.Action action_toggle = new NotificationCompat.Action(
                    toggle_img,
                    "Toggle",
                    pendingIntent_toggle);


            NotificationCompat.Action action_stop = new NotificationCompat.Action(
                    R.drawable.ic_close_white_36dp,
                    "Stop",
                    pendingIntent_stop);


            MediaStyle style = new MediaStyle();
            // The compact-view indices refer to the order of the addAction calls below, so
            // changing that order needs the indices changed too.
            if (isSingleRadio) {
                style.setShowActionsInCompactView(0, 1); // Show Toggle, Stop in compact view
            } else {
                style.setShowActionsInCompactView(0, 1, 2); // Show Toggle, Next, Stop in compact view
            }
            // Dismissing the notification, by its cancel button or its delete intent below, sends
            // the stop action.
            style.setCancelButtonIntent(pendingIntent_stop);
            style.setShowCancelButton(true);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

            builder.setStyle(style);

            builder.setSmallIcon(R.drawable.ic_notification_24dp);
            builder.setLargeIcon(getCoverArt());

            builder.setColorized(true);

            builder.setShowWhen(true);

            if (isSingleRadio) {
                builder.addAction(action_toggle);
                builder.addAction(action_stop);
            } else {
                Intent intent_next = new Intent(this, YPYIntentReceiver.class);
                intent_next.setAction(pckName + ".action.ACTION_NEXT");
                PendingIntent pendingIntent_next = PendingIntent.getBroadcast(this, 100, intent_next, broadcastFlags);
                int next_img = isRtlLocale() ? R.drawable.ic_skip_previous_white_36dp : R.drawable.ic_skip_next_white_36dp;
                NotificationCompat.Action action_next = new NotificationCompat.Action(
                        next_img,
                        "Next",
                        pendingIntent_next);

                builder.addAction(action_toggle);
                builder.addAction(action_next);
                builder.addAction(action_stop);
            }

            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setOngoing(isPlaying);

            builder.setAutoCancel(false);
            builder.setDeleteIntent(pendingIntent_stop);
            String stationName = radio != null ? radio.getName() : getString(R.string.app_name);
            String songName = radio != null ? radio.getTitle() : getString(R.string.title_unknown);
            // The second line shows the artist when the station has a subtitle, otherwise the song
            // title; the unknown-title string is used only when there is no radio.
            String contentText = radio != null && !TextUtils.isEmpty(radio.getSubtitle()) ? radio.getArtistName() : songName;

            builder.setContentTitle(stationName);
            builder.setContentText(contentText);

            builder.setColor(ContextCompat.getColor(this, R.color.color_noti_background));
            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps a clear-all from removing the notification.
            notification.contentIntent = pi;
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // From Android 10 the foreground type is passed as media playback.
            if (BuildChecks.isQOrLater()) {
                startForeground(1000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(1000, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * Schedules only while time remains, so a zero or negative value ends the countdown.
     */
    private void scheduleSleepTick() {
        try {
            if (sleepTimerMillis > 0) {
                sleepHandler.postDelayed(() -> tickSleepTimer(), 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the lookup when offline, without track info, or when both title and artist are empty;
     * otherwise the lookup runs on the IO executor.
     */
    private void requestCoverArt(String title, String artist, final RadioPlayer.TrackInfo trackInfo) {
        // Check connectivity
        if (!ConnectivityUtils.isOnline(this)) {
            return;
        }
        if (trackInfo == null) return;

        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist)) {
            return;
        }

        AppExecutors executors = AppExecutors.getInstance();
        executors.getIoExecutor().execute(() -> loadCoverArt(title, artist, trackInfo));
    }

    /**
     * Entry point for every load. It is synchronized and guarded by starting, so repeat requests
     * while a URL is resolving are dropped. starting is set before the null check, and the error
     * stop in that branch clears it again.
     */
    private synchronized void startLoading() {
        if (starting) return;
        playerState = 4;

        starting = true;
        if (radio == null) {
            playerState = 5;
            stopPlayback();
            return;
        }
        loadStation();
    }

    /**
     * Restarts the countdown from the stored minutes and cancels any earlier one; for example 15
     * minutes gives 900000 ms, reached after 900 ticks. With zero minutes it broadcasts 0 so
     * listeners show the timer as off.
     */
    private void updateSleepMode() {
        try {
            int sleepModeMins = SleepTimerSettings.getSleepMinutes(this);
            sleepHandler.removeCallbacksAndMessages(null);
            if (sleepModeMins > 0) {
                sleepTimerMillis = sleepModeMins * 60000;
                scheduleSleepTick();
            } else {
                broadcastActionWithValue(".action.ACTION_UPDATE_SLEEP_MODE", 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the previous player, receiver, cover art and focus, marks the manager as loading and
     * broadcasts ACTION_LOADING, then resolves the URL off the main thread; the listener's
     * onPlaying or onError later clears the loading flag.
     */
    private synchronized void loadStation() {

        releaseAll(true);
        broadcastAction(".action.ACTION_LOADING");
        updateNotification();

        PlaybackManager.getInstance().setLoading(true);

        AppExecutors executors = AppExecutors.getInstance();
        executors.getIoExecutor().execute(this::resolveStreamUrl);
    }

    /**
     * Each call adds one delayed callback; reportPosition keeps the chain going.
     */
    private void schedulePositionUpdate() {
        positionHandler.postDelayed(() -> reportPosition(), 1000);
    }

    private void unregisterNoisyReceiver() {
        if (noisyReceiverRegistered) {
            unregisterReceiver(noisyReceiver);
            noisyReceiverRegistered = false;
        }
    }

    /**
     * A permanent loss pauses and gives up focus; a transient loss without ducking pauses but
     * keeps focus and sets resumeOnFocus; ducking lowers the volume to 0.2, and a later gain
     * either restarts a paused station or restores full volume.
     */
    private void createAudioFocus() {
        audioFocus = new AudioFocusHelper(getApplicationContext(), new AudioFocusCallback() {
            @Override
            public void onFocusLoss() {
                resumeOnFocus = false;
                pauseForFocusLoss();
            }

            @Override
            public void onFocusGain() {
                if (resumeOnFocus && !isPlayerPlaying()) {
                    resumeAfterFocus();
                } else if (isPlayerPlaying()) {
                    setVolume(1.0f);
                }
                resumeOnFocus = false;
            }

            @Override
            public void onDuck(boolean set) {
                if (set) {
                    setVolume(0.2f);
                } else {
                    // Transient loss without ducking: pause and resume once focus comes back
                    if (isPlayerPlaying()) {
                        resumeOnFocus = true;
                        pauseForFocusLoss();
                    }
                }
            }
        });
    }

    /**
     * Builds a player for the station's stream source, wires its events into the service's state
     * and attaches it to PlaybackManager; every release path detaches it again. A construction
     * failure is an error stop.
     */
    private void createPlayer() {
        try {
            String source = radio != null ? radio.getStreamSource() : null;
            player = new RadioPlayer(this, source);
            player.setListener(new RadioPlayer.PlayerListener() {
                @Override
                public void onCompletion() {
                    playerState = 4;
                    skipToNext();
                    broadcastAction(".action.ACTION_NEXT");
                }

                @Override
                public void onError() {
                    try {
                        PlaybackManager.getInstance().setLoading(false);
                        broadcastAction(".action.ACTION_DIMINISH_LOADING");
                        playerState = 5;
                        stopPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTrackInfo(RadioPlayer.TrackInfo trackInfo) {
                    PlaybackManager.getInstance().setSongInfo(trackInfo);
                    if (trackInfo != null) {
                        String title = trackInfo.title;
                        String artist = trackInfo.artist;

                        if (radio != null) {
                            radio.setTitle(title);
                            radio.setArtist(artist);
                        }

                        broadcastAction(".action.ACTION_UPDATE_INFO");
                        updateNotification();
                        requestCoverArt(title, artist, trackInfo);
                    } else {
                        if (radio != null) {
                            radio.setTitle(null);
                            radio.setArtist(null);
                        }
                        updateNotification();
                        broadcastAction(".action.ACTION_RESET_INFO");
                    }
                }

                @Override
                public void onPlaying() {
                    broadcastAction(".action.ACTION_DIMINISH_LOADING");

                    PlaybackManager.getInstance().setLoading(false);

                    if (audioFocus == null || !audioFocus.isFocusGranted()) return;

                    playerState = 2;
                    registerNoisyReceiver();
                    player.play();
                    updateNotification();
                    broadcastAction(".action.ACTION_PLAY");
                    schedulePositionUpdate();
                }
            });

            PlaybackManager.getInstance().attachPlayer(player);
        } catch (Exception e) {
            e.printStackTrace();
            playerState = 5;
            stopPlayback();
        }
    }

    /**
     * Run from onDestroy; teardown's stopSelf leads the system to call onDestroy, so a stop begun
     * there ends here with the full release.
     */
    private void shutdown() {
        sleepHandler.removeCallbacksAndMessages(null);
        releaseAll(true);
        try {
            stopForeground(true);
            stopSelf();
            PlaybackManager.getInstance().releaseSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the default drawable on first use or after recycling; if decoding throws, the old
     * value, possibly null, is returned.
     */
    private Bitmap getCoverArt() {
        try {
            if (coverArt == null || coverArt.isRecycled()) {
                coverArt = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ic_rect_img_default);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return coverArt;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The focus helper is created once per service instance and reused across stations.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createAudioFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return START_NOT_STICKY;
        }

        String pckName = getPackageName();

        if (action.equalsIgnoreCase(pckName + ".action.ACTION_TOGGLE_PLAYBACK")) {
            // After a connection loss (7), or in state 6, a toggle restarts the station with a
            // fresh load and resumes the sleep timer instead of pausing.
            if (playerState == 6 || playerState == 7) {
                updateSleepMode();
                playStation();
            } else {
                playWhenReady = playerState == 2;
                togglePlayback();
            }
        } else if (action.equalsIgnoreCase(pckName + ".action.ACTION_PLAY")) {
            // The notification is posted first, so the service is in the foreground before loading
            // starts.
            updateNotification();
            updateSleepMode();
            playStation();

        } else if (action.equalsIgnoreCase(pckName + ".action.ACTION_NEXT")) {
            updateNotification();
            skipToNext();
        } else if (action.equalsIgnoreCase(pckName + ".action.ACTION_PREVIOUS")) {
            updateNotification();
            skipToPrevious();
        } else if (action.equalsIgnoreCase(pckName + ".action.ACTION_FORWARD")) {
            updateNotification();
            fastForward();
        } else if (action.equalsIgnoreCase(pckName + ".action.ACTION_REWIND")) {
            updateNotification();
            rewind();
        } else if (action.equalsIgnoreCase(pckName + ".action.ACTION_STOP")) {
            updateNotification();
            stopPlayback();
        } else if (action.equals(pckName + ".action.ACTION_UPDATE_SLEEP_MODE")) {
            updateSleepMode();
        } else if (action.equals(pckName + ".action.ACTION_CONNECTION_LOST")) {
            // State 7 is set before abortPlayback, which keeps it, so the next toggle takes the
            // restart branch above.
            playerState = 7;
            abortPlayback();
            broadcastAction(".action.ACTION_CONNECTION_LOST");
        } else if (action.equals(pckName + ".action.UPDATE_POS")) {
            // A missing value gives -1, which seekTo ignores.
            int pos = intent.getIntExtra("value", -1);
            seekTo(pos);
        } else if (action.equals(pckName + ".action.ACTION_UPDATE_FAST_SEEK")) {
            // value is a count of 15-second steps, negative to go back.
            int value = intent.getIntExtra("value", 0);
            seekRelative(value);
        }
        return START_NOT_STICKY;
    }
}
