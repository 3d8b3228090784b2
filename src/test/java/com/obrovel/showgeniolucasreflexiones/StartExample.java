/*
 * Runs the app start under Robolectric: launches XMultiRadioMainActivity, builds YPYStreamService
 * from the intent the activity started, and waits until it plays with track info. It then taps the
 * notification's toggle and stop actions, printing the notification, playing state and heard
 * broadcasts after each step. Robolectric does not start services itself, so each hand-off to the
 * service is replayed by hand.
 */
package com.obrovel.showgeniolucasreflexiones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.obrovel.showgeniolucasreflexiones.stream.service.YPYStreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import unnamed.PlaybackManager;

/**
 * The README's start, kept out of the test suite: the app as a user opens it, with Robolectric
 * doing the host's part. Needs stubs/RadioStub.java running.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private ServiceController<YPYStreamService> service;

    @Test
    public void run() throws Exception {
        // Duration -1 makes the stream live, and the info event scheduled at Integer.MAX_VALUE
        // keeps the shadow player from ever reaching its end.
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        live.scheduleInfoAtOffset(Integer.MAX_VALUE, 0, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/stream"), live);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the action suffix, so a KEY_ACTION of .action.ACTION_PLAY is recorded
                // as ACTION_PLAY.
                heard.add(intent.getStringExtra("KEY_ACTION").replace(".action.", ""));
            }
        }, new IntentFilter(app.getPackageName() + ".action.ACTION_BROADCAST_PLAYER"), Context.RECEIVER_NOT_EXPORTED);

        Robolectric.buildActivity(XMultiRadioMainActivity.class).setup();
        service = Robolectric.buildService(YPYStreamService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls up to 500 times, 10 ms apart, idling the main looper so posted prepare and title
        // callbacks run, until playback and a track-info broadcast have both been seen.
        for (int i = 0; i < 500 && !(PlaybackManager.getInstance().isPlaying() && heard.contains("ACTION_UPDATE_INFO")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        show("Started");
        tap(0);
        show("Toggle tapped");
        // The last action stops playback: it is Stop in single mode and, in multi mode, the same
        // intent as the notification's delete intent.
        tap(shadowOf(service.get()).getLastForegroundNotification().actions.length - 1);
        System.out.println("Stop tapped: playing " + PlaybackManager.getInstance().isPlaying() + "; heard " + heard);
        service.destroy();
    }

    /** Taps a notification action; YPYIntentReceiver hands it on, and the host delivers it to the service. */
    private void tap(int action) throws Exception {
        shadowOf(service.get()).getLastForegroundNotification().actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap's broadcast reaches YPYIntentReceiver on the first idle, and the intent that
        // receiver started is then replayed into the service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(String when) {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        StringBuilder actions = new StringBuilder();
        for (Notification.Action action : notification.actions) actions.append(' ').append(action.title);
        System.out.println(when + ": notification '" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "' / '" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "', actions" + actions
                + "; playing " + PlaybackManager.getInstance().isPlaying() + "; heard " + heard);
        // Cleared so each printout lists only the broadcasts since the previous one.
        heard.clear();
    }
}
