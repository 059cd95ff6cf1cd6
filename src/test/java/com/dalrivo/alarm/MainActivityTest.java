/*
 * Drives MainActivity under Robolectric: the status card on launch, the time picker, the on/off
 * toggle, the tone spinner and preview, the wake-check switch, both test buttons and the
 * reliability card with its button. Each test first sets the device state it needs through
 * shadows, such as exact-alarm and notification permission, battery optimisation, the 24-hour
 * setting and, through FullScreenShadow, the full-screen permission. It then launches and reads
 * view texts, toasts, started intents and the alarms held by the shadow AlarmManager. Expected
 * triggers come from AlarmPolicy with the default time zone, so they follow the clock at run time.
 */
package com.dalrivo.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow behind this manager collects every alarm the app schedules in the test.
     */
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    /** Robolectric's NotificationManager never allows full-screen intents; this one can. */
    @Implements(NotificationManager.class)
    public static class FullScreenShadow extends ShadowNotificationManager {
        /**
         * Static so a test can set it before launch. Each test using this shadow sets it
         * explicitly rather than relying on a previous value.
         */
        static boolean allowed;

        @Implementation
        protected boolean canUseFullScreenIntent() {
            return allowed;
        }
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The expected next trigger for a time, computed from the current clock in the device's
     * default zone.
     */
    private long nextTrigger(int hour, int minute) {
        return AlarmPolicy.nextTriggerMillis(System.currentTimeMillis(), hour, minute, TimeZone.getDefault());
    }

    @Test
    public void launchShowsDisarmedCardListsMissingSettingsAndAsksForNotifications() {
        // Taking the launch intent from the package manager also checks that MainActivity is the
        // package's launch activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // With no time saved, the card shows placeholders and offers to turn the alarm on.
        assertEquals("Alarm disarmed", text(activity, R.id.statusText));
        assertEquals("--:--", text(activity, R.id.timeText));
        assertEquals("Set a time to arm the alarm", text(activity, R.id.nextAlarmText));
        assertEquals("Turn alarm on", text(activity, R.id.toggleAlarmButton));
        assertEquals("Wake checks at +3, +5 and +10 min", text(activity, R.id.wakeCheckSwitch));
        // The four missing settings are listed in a fixed order (exact alarms, notifications,
        // full-screen, battery), and the button text counts them.
        assertEquals("Exact alarms are not allowed\nNotifications are not allowed\n"
                + "Full-screen alarms are not allowed\nBattery optimisation can delay the alarm",
                text(activity, R.id.reliabilityText));
        assertEquals("Fix 4 settings", text(activity, R.id.reliabilityButton));
        // Launching asks for the POST_NOTIFICATIONS permission.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    @Config(shadows = FullScreenShadow.class)
    public void armedLaunchShowsTimeAndNextDateReadyCardAndReschedules() {
        // Allows all four reliability settings and forces the 24-hour format, so the time shows as
        // "06:05" and the card reports everything in place.
        FullScreenShadow.allowed = true;
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        AlarmConfig.save(app, 6, 5);

        MainActivity activity = launch();

        assertEquals("Alarm armed", text(activity, R.id.statusText));
        assertEquals("06:05", text(activity, R.id.timeText));
        // The date part uses the system's medium date format applied to the next 6:05 trigger.
        assertEquals("Next alarm: " + DateFormat.getMediumDateFormat(app).format(new Date(nextTrigger(6, 5))),
                text(activity, R.id.nextAlarmText));
        assertEquals("Every reliability setting is in place", text(activity, R.id.reliabilityText));
        assertEquals("All set", text(activity, R.id.reliabilityButton));
        // With nothing left to set, the reliability button is disabled.
        assertFalse(activity.findViewById(R.id.reliabilityButton).isEnabled());
        // Launching with an armed saved time reschedules the alarm clock for the next 6:05.
        assertEquals(nextTrigger(6, 5), alarms.getNextAlarmClock().getTriggerTime());
    }

    @Test
    public void pickingATimeSavesArmsSchedulesAlarmClockAndToasts() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity activity = launch();

        click(activity, R.id.setAlarmButton);
        // The time picker is the latest shown dialog. updateTime plus the positive button stand in
        // for the user choosing 21:40.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(21, 40);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AlarmConfig.isEnabled(app));
        assertEquals(21, AlarmConfig.getHour(app));
        assertEquals(40, AlarmConfig.getMinute(app));
        // The alarm is set as an alarm clock whose show intent opens MainActivity.
        assertEquals(nextTrigger(21, 40), alarms.getNextAlarmClock().getTriggerTime());
        assertEquals(MainActivity.class.getName(), shadowOf(alarms.getNextAlarmClock().getShowIntent())
                .getSavedIntent().getComponent().getClassName());
        assertEquals("Alarm time saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Alarm armed", text(activity, R.id.statusText));
    }

    @Test
    public void toggleOffCancelsAlarmAndWakeChecksThenOnRearmsLastTime() {
        AlarmConfig.save(app, 7, 15);
        // An armed 7:15 plus a wake-check schedule for a new session, so turning the alarm off has
        // both to cancel.
        AlarmScheduler.scheduleWakeChecks(app, WakeCheckManager.beginSession(app));
        MainActivity activity = launch();

        click(activity, R.id.toggleAlarmButton);
        assertFalse(AlarmConfig.isEnabled(app));
        // Turning off leaves AlarmManager empty, sets the scheduled wake-check session to 0 and
        // shows a toast.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0L, WakeCheckManager.getScheduledSession(app));
        assertEquals("Alarm off", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.toggleAlarmButton);
        assertTrue(AlarmConfig.isEnabled(app));
        // Turning back on re-arms the saved 7:15 with no new time picked.
        assertEquals(nextTrigger(7, 15), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("Turn alarm off", text(activity, R.id.toggleAlarmButton));
    }

    @Test
    public void toneSpinnerSavesTheChoiceAtOnce() {
        Spinner spinner = launch().findViewById(R.id.toneSpinner);

        // Position 1 saves "system" and position 0 saves "melodic". Idling the looper delivers the
        // spinner's selection callback.
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("system", AlarmConfig.getTone(app));

        spinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals("melodic", AlarmConfig.getTone(app));
    }

    @Test
    public void previewPlaysTheChosenToneForSixSeconds() {
        // Registers the default alarm URI so the system tone chosen below can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo());
        MainActivity activity = launch();
        ((Spinner) activity.findViewById(R.id.toneSpinner)).setSelection(1);
        // The preview player is fetched once, so the same object is checked before and after the
        // preview ends.
        Object player = ReflectionHelpers.getField(activity, "previewPlayer");

        click(activity, R.id.previewToneButton);
        assertEquals("Playing preview…", text(activity, R.id.previewToneButton));
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());

        // Advancing the main looper six seconds ends the preview: the button text returns and the
        // player's MediaPlayer becomes null.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("Preview tone", text(activity, R.id.previewToneButton));
        assertNull(ReflectionHelpers.getField(player, "mediaPlayer"));
    }

    @Test
    public void wakeCheckSwitchSavesToastsAndCancelsPendingChecks() {
        // A pending wake-check schedule exists before the switch is turned off.
        AlarmScheduler.scheduleWakeChecks(app, WakeCheckManager.beginSession(app));
        MainActivity activity = launch();

        ((SwitchCompat) activity.findViewById(R.id.wakeCheckSwitch)).setChecked(false);

        // Turning the switch off saves the setting, shows a toast, and cancels the pending
        // schedule and its alarms.
        assertFalse(AlarmConfig.areWakeChecksEnabled(app));
        assertEquals("Wake checks off", ShadowToast.getTextOfLatestToast());
        assertEquals(0L, WakeCheckManager.getScheduledSession(app));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void testAlarmStartsSessionSoundAndRingScreen() {
        // The test alarm begins a session with its full alarm active, then starts the sound
        // service and the ring screen, both carrying the session id.
        click(launch(), R.id.testAlarmButton);

        long session = WakeCheckManager.getActiveSession(app);
        assertTrue(WakeCheckManager.isFullAlarmActive(app, session));
        Intent sound = shadowOf(app).getNextStartedService();
        assertEquals(AlarmSoundService.class.getName(), sound.getComponent().getClassName());
        assertEquals(session, sound.getLongExtra("session_id", 0));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmRingActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(session, screen.getLongExtra("session_id", 0));
    }

    @Test
    public void testWakeCheckOpensCheckZeroWithTimeoutSoundAndScreen() {
        // The test wake check opens check 0 and sets a timeout alarm on the elapsed-realtime
        // clock.
        click(launch(), R.id.testWakeCheckButton);

        long session = WakeCheckManager.getActiveSession(app);
        assertTrue(WakeCheckManager.isCheckActive(app, session, 0));
        ShadowAlarmManager.ScheduledAlarm timeout = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeout.getType());
        // The timeout falls 30000 ms after the elapsedRealtime read here, which holds because
        // Robolectric's clock does not move on its own.
        assertEquals(SystemClock.elapsedRealtime() + 30_000L, timeout.getTriggerAtMs());
        Intent sound = shadowOf(app).getNextStartedService();
        // The default of -1 tells a missing extra apart from check number 0.
        assertEquals(0, sound.getIntExtra("check_number", -1));
        assertEquals(session, sound.getLongExtra("session_id", 0));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(WakeCheckActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(session, screen.getLongExtra("session_id", 0));
    }

    @Test
    @Config(shadows = FullScreenShadow.class)
    public void fixButtonOpensTheFirstMissingSettingInCardOrder() {
        // Every setting starts missing. Each click opens the first setting still missing, and the
        // test grants it before the next click.
        FullScreenShadow.allowed = false;
        MainActivity activity = launch();

        click(activity, R.id.reliabilityButton);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(app).getNextStartedActivity().getAction());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        click(activity, R.id.reliabilityButton);
        // Notification permission goes through the runtime permission request rather than a
        // settings screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click(activity, R.id.reliabilityButton);
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                shadowOf(app).getNextStartedActivity().getAction());

        FullScreenShadow.allowed = true;
        click(activity, R.id.reliabilityButton);
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The battery request names this app through a "package:" data URI.
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
    }
}
