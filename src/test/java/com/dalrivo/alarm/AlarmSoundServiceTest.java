/*
 * Checks that AlarmSoundService rings in the foreground with a notification that opens the right
 * screen. Each test triggers the app as a user or the system would, through the main screen's test
 * button or a direct WakeCheckReceiver call. It then takes the service intent the app started and
 * runs it through a ServiceController, because Robolectric only records started services. The
 * helper checks the full-screen intent's target and session id, that the content and full-screen
 * intents are the same, and that the player's MediaPlayer is playing.
 */
package com.dalrivo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmSoundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * ShadowMediaPlayer plays only data sources registered with addMediaInfo. An empty MediaInfo
     * for the default alarm URI is enough for the system tone to prepare and start.
     */
    @Before
    public void systemToneIsPlayable() {
        // Robolectric's AudioTrack takes no samples, so the player falls back to the system tone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo());
    }

    /** Runs the service that the app started, as the system would, and checks its notification. */
    private ServiceController<AlarmSoundService> runStartedService(Class<?> screen, long session) {
        // getNextStartedService consumes the recorded intent, so each call yields the next one.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<AlarmSoundService> controller =
                Robolectric.buildService(AlarmSoundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        Intent opened = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(session, opened.getLongExtra("session_id", 0));
        // The same PendingIntent serves as content and full-screen intent, so tapping the
        // notification opens the same screen.
        assertEquals(notification.contentIntent, notification.fullScreenIntent);
        assertTrue(player(controller).isPlaying());
        return controller;
    }

    private static MediaPlayer player(ServiceController<AlarmSoundService> controller) {
        // Reaches two private fields deep: the service's AlarmTonePlayer, then its mediaPlayer,
        // which the test expects to be null after destroy.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "player"), "mediaPlayer");
    }

    @Test
    public void testAlarmRingsInTheForegroundUntilStopped() {
        Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.testAlarmButton).performClick();
        // The test button begins a session and starts the sound for it, so the active session is
        // the id the notification must carry.
        ServiceController<AlarmSoundService> controller =
                runStartedService(AlarmRingActivity.class, WakeCheckManager.getActiveSession(app));
        assertEquals("Alarm", shadowOf(controller.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));

        AlarmSoundService.stop(app);
        // Under Robolectric, stop only records the request. destroy() then runs onDestroy, and the
        // player's MediaPlayer is gone and the foreground notification removed.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(AlarmSoundService.class.getName(), stopped.getComponent().getClassName());
        controller.destroy();
        assertNull(player(controller));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void wakeCheckSoundOpensTheCheckScreenForItsNumber() {
        long session = WakeCheckManager.beginSession(app);
        // The receiver is called directly with check number 2. Idling the main looper runs any
        // work queued on the main thread before the started service is read.
        new WakeCheckReceiver().onReceive(app, new Intent(AlarmScheduler.ACTION_WAKE_CHECK)
                .putExtra("session_id", session).putExtra("check_number", 2));
        ShadowLooper.idleMainLooper();

        Notification notification = shadowOf(runStartedService(WakeCheckActivity.class, session).get())
                .getLastForegroundNotification();
        // The wake-check screen's intent carries the check number copied from the start intent.
        assertEquals(2, shadowOf(notification.fullScreenIntent).getSavedIntent().getIntExtra("check_number", 0));
        assertEquals("Wake check", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
