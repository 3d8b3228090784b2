/*
 * Tests YPYStreamService through its start intents, host callbacks and broadcasts under
 * Robolectric. setUp points cover-art lookups at the test server, records every data source
 * MediaPlayer is asked to prepare, and keeps the last created shadow player. It also loads two
 * stations, a playlist and a plain stream, into the shared PlaybackManager. The service works
 * asynchronously: URL resolution and cover art run on the single IO executor, and results come
 * back through the main looper. Tests therefore idle the looper and drain the executor before
 * asserting. Broadcasts are told apart by their KEY_ACTION extra.
 */
package com.obrovel.showgeniolucasreflexiones.stream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obrovel.showgeniolucasreflexiones.R;
import com.obrovel.showgeniolucasreflexiones.XMultiRadioMainActivity;
import com.obrovel.showgeniolucasreflexiones.XSingleRadioMainActivity;
import com.obrovel.showgeniolucasreflexiones.model.RadioModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import unnamed.AppExecutors;
import unnamed.CoverArtLoader;
import unnamed.PlaybackManager;

/** Drives YPYStreamService by its intents and host callbacks; needs stubs/RadioStub.java on port 8765. */
@RunWith(RobolectricTestRunner.class)
public class YPYStreamServiceTest {
    private static final String STUB = "http://127.0.0.1:8765";
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private final List<DataSource> prepared = new ArrayList<>();
    /**
     * A one-element array, so the provider lambda reads the value a test sets; -1 means a live
     * stream with no duration.
     */
    private final int[] duration = {-1};
    private ShadowMediaPlayer mediaPlayer;
    private ServiceController<YPYStreamService> controller;
    private YPYStreamService service;

    @Before
    public void setUp() {
        // CoverArtLoader reads this property on each lookup, so setting it here sends
        // track.getInfo to the test server.
        System.setProperty(CoverArtLoader.API_URL_PROPERTY, STUB + "/2.0/");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            prepared.add(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration[0], 0);
            info.scheduleInfoAtOffset(Integer.MAX_VALUE, 0, 0); // the stream plays on
            return info;
        });
        // Each new player replaces this, so it always holds the most recently created one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
        // The singleton keeps state between tests, so every test starts at station One of this
        // list.
        PlaybackManager.getInstance().setRadios(Arrays.asList(
                new RadioModel("One", "Live talk", STUB + "/station.pls"),
                new RadioModel("Two", "", STUB + "/stream/plain")), 0);
        controller = Robolectric.buildService(YPYStreamService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        drainExecutors(); // so that no player of this test outlives it
        controller.destroy();
    }

    /** Lets the work under way on the IO executor (a URL being resolved, a cover-art lookup) finish. */
    private void drainExecutors() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The executor is single-threaded, so this task runs only after everything queued before
        // it, and await returns once those have finished.
        AppExecutors.getInstance().getIoExecutor().execute(done::countDown);
        done.await();
    }

    private void send(String action, int... value) {
        Intent intent = new Intent(pkg + action);
        if (value.length > 0) intent.putExtra("value", value[0]);
        // Calls onStartCommand directly instead of going through startService, then runs whatever
        // the service posted to the main looper.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Intents without KEY_ACTION never match, since equals on null is false.
            if (action.equals(intent.getStringExtra("KEY_ACTION"))) found.add(intent);
        }
        return found;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getStringExtra("KEY_ACTION"));
        return actions;
    }

    /** Runs the main looper until the service has broadcast action count times. */
    private void await(String action, int count) throws InterruptedException {
        // Up to 400 rounds 10 ms apart, about four seconds, before failing.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (broadcasts(action).size() >= count) {
                // Draining after the match lets a resolution or cover-art lookup started alongside
                // the broadcast finish before the assertions run.
                drainExecutors();
                return;
            }
            Thread.sleep(10);
        }
        fail("no " + action);
    }

    private void play() throws InterruptedException {
        send(".action.ACTION_PLAY");
        await(".action.ACTION_PLAY", 1);
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private ShadowAudioManager audio() {
        return shadowOf(app.getSystemService(AudioManager.class));
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        // The listener the service passed with its latest focus request.
        return audio().getLastAudioFocusRequest().listener;
    }

    @Test
    public void launcherLoadsShippedStationsAndStartsPlayOnce() {
        // An empty list makes getCurrentRadio null, so the activity loads the shipped stations.
        PlaybackManager.getInstance().setRadios(Collections.emptyList(), 0);
        Robolectric.buildActivity(XMultiRadioMainActivity.class).setup();
        assertEquals("Stub Radio One", PlaybackManager.getInstance().getCurrentRadio().getName());
        assertEquals(pkg + ".action.ACTION_PLAY", shadowOf(app).getNextStartedService().getAction());
        // The second launch finds a current station and starts nothing.
        Robolectric.buildActivity(XMultiRadioMainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playResolvesPlaylistAndPlaysInForeground() throws InterruptedException {
        send(".action.ACTION_PLAY");
        // Checked before await: the service is in the foreground as soon as the command has been
        // handled.
        assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
        await(".action.ACTION_PLAY", 1);
        // Only the stream URL read from the .pls is prepared, not the playlist link itself.
        assertEquals(Collections.singletonList(DataSource.toDataSource(STUB + "/stream")), prepared);
        List<String> order = actions();
        // retainAll keeps these four in the order they were broadcast and drops all others.
        order.retainAll(Arrays.asList(".action.ACTION_LOADING", ".action.ACTION_NEXT", ".action.ACTION_DIMINISH_LOADING", ".action.ACTION_PLAY"));
        assertEquals(Arrays.asList(".action.ACTION_LOADING", ".action.ACTION_NEXT", ".action.ACTION_DIMINISH_LOADING", ".action.ACTION_PLAY"), order);
        assertEquals(R.drawable.ic_pause_white_36dp, notification().actions[0].icon);
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // One second of main-looper time yields exactly one position broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, broadcasts(".action.UPDATE_POS").size());
    }

    @Test
    public void togglePlaysPausesAndResumesWithoutReload() throws InterruptedException {
        send(".action.ACTION_TOGGLE_PLAYBACK");
        await(".action.ACTION_PLAY", 1);
        send(".action.ACTION_TOGGLE_PLAYBACK");
        assertEquals(1, broadcasts(".action.ACTION_PAUSE").size());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, notification().actions[0].icon);
        send(".action.ACTION_TOGGLE_PLAYBACK");
        assertEquals(2, broadcasts(".action.ACTION_PLAY").size());
        assertTrue(PlaybackManager.getInstance().isPlaying());
        // There is only one loading broadcast, because resuming after a pause reuses the prepared
        // player.
        assertEquals(1, broadcasts(".action.ACTION_LOADING").size());
    }

    @Test
    public void nextAndPreviousMoveThroughListAndStopWithErrorAtItsEnd() throws InterruptedException {
        play();
        send(".action.ACTION_NEXT");
        await(".action.ACTION_PLAY", 2);
        assertEquals("Two", PlaybackManager.getInstance().getCurrentRadio().getName());
        send(".action.ACTION_PREVIOUS");
        await(".action.ACTION_PLAY", 3);
        assertEquals("One", PlaybackManager.getInstance().getCurrentRadio().getName());
        // Previous from the first station finds no station, so the service broadcasts an error and
        // stops itself.
        send(".action.ACTION_PREVIOUS");
        assertEquals(1, broadcasts(".action.ACTION_ERROR").size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void forwardRewindAndSeeksMoveThePlayer() throws InterruptedException {
        // A 150000 ms duration makes the stream seekable; the positions below follow from it.
        duration[0] = 150000;
        play();
        send(".action.ACTION_FORWARD");
        // Forward moves 15000 from 0, and the rewind after it clamps back to 0.
        assertEquals(15000, mediaPlayer.getCurrentPositionRaw());
        send(".action.ACTION_REWIND");
        assertEquals(0, mediaPlayer.getCurrentPositionRaw());
        send(".action.UPDATE_POS", 60000);
        assertEquals(60000, mediaPlayer.getCurrentPositionRaw());
        // Without a value extra, the position stays at 60000.
        send(".action.UPDATE_POS");
        assertEquals(60000, mediaPlayer.getCurrentPositionRaw());
        // The asserted positions imply 15000 ms per fast-seek unit: 60000 - 2 × 15000 = 30000.
        send(".action.ACTION_UPDATE_FAST_SEEK", -2);
        assertEquals(30000, mediaPlayer.getCurrentPositionRaw());
        // 30000 + 20 × 15000 would pass the end, so the position stops at 149000, 1000 ms before
        // the duration.
        send(".action.ACTION_UPDATE_FAST_SEEK", 20);
        assertEquals(149000, mediaPlayer.getCurrentPositionRaw());
        // 149000 - 300000 clamps to 0.
        send(".action.ACTION_UPDATE_FAST_SEEK", -20);
        assertEquals(0, mediaPlayer.getCurrentPositionRaw());
    }

    @Test
    public void fastSeekIsIgnoredOnLiveStream() throws InterruptedException {
        play();
        send(".action.ACTION_UPDATE_FAST_SEEK", 2);
        // With duration -1 the seek is refused and the position stays at 0.
        assertEquals(0, mediaPlayer.getCurrentPositionRaw());
    }

    @Test
    public void stopReleasesPlayerAndLeavesForeground() throws InterruptedException {
        play();
        send(".action.ACTION_STOP");
        assertEquals(ShadowMediaPlayer.State.END, mediaPlayer.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, broadcasts(".action.ACTION_STOP").size());

        // A stop while the station's URL is still being resolved leaves no player behind.
        CountDownLatch resolving = new CountDownLatch(1);
        // Blocking the single executor holds the service's URL resolution behind this task, so the
        // stop arrives while the play is still pending.
        AppExecutors.getInstance().getIoExecutor().execute(() -> {
            try {
                resolving.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        send(".action.ACTION_PLAY");
        send(".action.ACTION_STOP");
        resolving.countDown();
        drainExecutors();
        shadowOf(Looper.getMainLooper()).idle();
        // Still one: once the executor was freed, the play sent before the stop never prepared a
        // player.
        assertEquals(1, prepared.size());
    }

    @Test
    public void sleepTimerCountsDownAndStopsOrIsCancelled() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sleep_minutes", 1).commit();
        send(".action.ACTION_UPDATE_SLEEP_MODE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second, the first countdown broadcast carries 59000 ms left of the one-minute
        // timer.
        assertEquals(59000L, broadcasts(".action.ACTION_UPDATE_SLEEP_MODE").get(0).getLongExtra("value", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // At the full minute, the timer stops playback.
        assertEquals(1, broadcasts(".action.ACTION_STOP").size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sleep_minutes", 0).commit();
        // A zero setting cancels the timer and broadcasts 0 remaining.
        send(".action.ACTION_UPDATE_SLEEP_MODE");
        List<Intent> updates = broadcasts(".action.ACTION_UPDATE_SLEEP_MODE");
        assertEquals(0L, updates.get(updates.size() - 1).getLongExtra("value", -1));
    }

    @Test
    public void connectionLostReleasesPlayerAndToggleRestartsStation() throws InterruptedException {
        play();
        // Connection loss releases the player, so the toggle after it reloads the station, which
        // shows as a second loading broadcast.
        send(".action.ACTION_CONNECTION_LOST");
        assertEquals(1, broadcasts(".action.ACTION_CONNECTION_LOST").size());
        assertEquals(ShadowMediaPlayer.State.END, mediaPlayer.getState());
        send(".action.ACTION_TOGGLE_PLAYBACK");
        await(".action.ACTION_PLAY", 2);
        assertEquals(2, broadcasts(".action.ACTION_LOADING").size());
    }

    @Test
    public void audioFocusChangesDuckPauseAndResume() throws InterruptedException {
        play();
        AudioManager.OnAudioFocusChangeListener focus = focusListener();
        // A duckable loss lowers the volume to 0.2, and regaining focus restores 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, mediaPlayer.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, mediaPlayer.getLeftVolume(), 0f);
        // A transient loss pauses, and the next gain resumes with a new play broadcast.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(1, broadcasts(".action.ACTION_PAUSE").size());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(".action.ACTION_PLAY", 2);
        // A permanent loss pauses and gives focus up, abandoning with the listener of the latest
        // request.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(2, broadcasts(".action.ACTION_PAUSE").size());
        assertEquals(focusListener(), audio().getLastAbandonedAudioFocusListener());
    }

    @Test
    public void becomingNoisyPauses() throws InterruptedException {
        play();
        // The service's receiver answers the becoming-noisy broadcast with a pause.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts(".action.ACTION_PAUSE").size());
    }

    @Test
    public void trackInfoNamesSongAndFetchesCoverArt() throws InterruptedException {
        // A stored key overrides the resource default, so cover art is looked up on the test
        // server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cover_art_key", "key").commit();
        play();
        await(".action.ACTION_UPDATE_COVER_ART", 1);
        RadioModel radio = PlaybackManager.getInstance().getCurrentRadio();
        assertEquals("First Song", radio.getTitle());
        assertEquals("Stub Artist", radio.getArtistName());
        // One info update for the title, the artist as notification text, and the last, largest
        // image URL from the server as cover art.
        assertEquals(1, broadcasts(".action.ACTION_UPDATE_INFO").size());
        assertEquals("Stub Artist", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(STUB + "/covers/first-song.png", broadcasts(".action.ACTION_UPDATE_COVER_ART").get(0).getStringExtra("value"));
    }

    @Test
    public void streamWithoutMetadataResetsInfo() throws InterruptedException {
        // Selects station Two before playing; its stream leads to a reset broadcast and no stored
        // title.
        PlaybackManager.getInstance().getNextRadio();
        play();
        await(".action.ACTION_RESET_INFO", 1);
        assertNull(PlaybackManager.getInstance().getCurrentRadio().getTitle());
    }

    @Test
    public void coverArtLookupFailsForUnknownSongOrMissingKey() {
        // Both lookups answer null: one for an unknown song, one for an empty API key.
        assertNull(CoverArtLoader.fetchCoverArt("Lost Song", "Unknown Singer", "key"));
        assertNull(CoverArtLoader.fetchCoverArt("First Song", "Stub Artist", ""));
    }

    @Test
    public void notificationActionsFollowRadioModeAndReachService() throws Exception {
        send(".action.ACTION_PLAY");
        Notification multi = notification();
        // In multi mode the channel is N2 under the package, the title is the station name, and
        // there are three actions, with Next second and the third doubling as the delete intent.
        assertEquals(pkg + ".N2", multi.getChannelId());
        assertEquals("One", multi.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, multi.actions.length);
        assertEquals("Next", multi.actions[1].title);
        assertEquals(R.drawable.ic_skip_next_white_36dp, multi.actions[1].icon);
        assertEquals(multi.actions[2].actionIntent, multi.deleteIntent);
        assertEquals(XMultiRadioMainActivity.class.getName(),
                shadowOf(multi.contentIntent).getSavedIntent().getComponent().getClassName());

        // Sending the toggle's PendingIntent reaches YPYIntentReceiver, which starts the service
        // with the toggle action.
        multi.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(pkg + ".action.ACTION_TOGGLE_PLAYBACK", started.getAction());
        assertEquals(YPYStreamService.class.getName(), started.getComponent().getClassName());

        // Single-radio mode drops Next: there are two actions with Stop second, and the content
        // intent opens XSingleRadioMainActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("single_radio_mode", true).commit();
        send(".action.ACTION_PLAY");
        Notification single = notification();
        assertEquals(2, single.actions.length);
        assertEquals("Stop", single.actions[1].title);
        assertEquals(XSingleRadioMainActivity.class.getName(),
                shadowOf(single.contentIntent).getSavedIntent().getComponent().getClassName());

        // Under a right-to-left locale in multi mode, the second action shows the skip-previous
        // icon.
        Locale.setDefault(new Locale("ar"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("single_radio_mode", false).commit();
        send(".action.ACTION_PLAY");
        assertEquals(R.drawable.ic_skip_previous_white_36dp, notification().actions[1].icon);
    }

    @Test
    public void streamEndPlaysNextAndPlayerErrorStops() throws InterruptedException {
        play();
        // Stream completion moves to the next station and plays it.
        mediaPlayer.invokeCompletionListener();
        await(".action.ACTION_PLAY", 2);
        assertEquals("Two", PlaybackManager.getInstance().getCurrentRadio().getName());
        // A player error broadcasts the end of loading, then an error, and the service stops
        // itself.
        mediaPlayer.invokeErrorListener(1, 0);
        List<String> actions = actions();
        assertEquals(Arrays.asList(".action.ACTION_DIMINISH_LOADING", ".action.ACTION_ERROR"), actions.subList(actions.size() - 2, actions.size()));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyReleasesPlayerReceiverAndFocus() throws InterruptedException {
        play();
        // Destroy releases the player, unregisters the noisy receiver, abandons focus and leaves
        // PlaybackManager not playing.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, mediaPlayer.getState());
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.intentFilter.hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        assertEquals(focusListener(), audio().getLastAbandonedAudioFocusListener());
        assertFalse(PlaybackManager.getInstance().isPlaying());
    }
}
