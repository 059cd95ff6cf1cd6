/*
 * Drives the alarm, boot, wake-check and timeout receivers through Robolectric's shadow
 * AlarmManager and checks what each leaves behind: the alarms still pending, the session state
 * WakeCheckManager reports, and the sound service and screen it started. Alarms are picked out by
 * the receiver class their pending intent targets, fired through the shadow, and the main looper
 * is idled before assertions. Started services and activities are read from the application
 * shadow's queues, service first, then activity.
 */
package com.dalrivo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * One hour in milliseconds, used to bound how far ahead the rebooked alarm lies.
     */
    private static final long HOUR = 3600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager; its scheduled-alarm list is what the tests inspect for
     * pending alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** The pending alarms whose broadcast goes to the given receiver. */
    private List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver) {
        // Matches on the class name of the intent saved inside each alarm's PendingIntent; the
        // list keeps the shadow's order, so get(0) takes the first matching alarm.
        return alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                        .equals(receiver.getName()))
                .collect(Collectors.toList());
    }

    /** AlarmManager delivers the alarm's broadcast. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // Idling the main looper lets queued work, such as the delivered broadcast, run before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pops the next started service and the next started activity, so each call consumes one of
     * each; both must carry the given session id, and a missing extra reads as 0 and fails the
     * check.
     */
    private void assertStarted(Class<?> screen, long session) {
        Intent sound = shadowOf(app).getNextStartedService();
        assertEquals(AlarmSoundService.class.getName(), sound.getComponent().getClassName());
        assertEquals(session, sound.getLongExtra("session_id", 0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(session, opened.getLongExtra("session_id", 0));
    }

    @Test
    public void firedAlarmBooksTomorrowClearsChecksAndRings() {
        // The alarm rings in the minute it is set for.
        Calendar now = Calendar.getInstance();
        AlarmConfig.save(app, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        AlarmConfig.rescheduleFromPrefs(app);
        // Wake checks are scheduled for a new session so the test can see that the fired alarm
        // removes them.
        AlarmScheduler.scheduleWakeChecks(app, WakeCheckManager.beginSession(app));

        fire(alarmsFor(AlarmReceiver.class).get(0));

        // An alarm set for the current minute that has just fired must be rebooked more than 22
        // hours out, which only a next-day time satisfies.
        assertTrue(alarmsFor(AlarmReceiver.class).get(0).triggerAtTime > System.currentTimeMillis() + 22 * HOUR);
        assertTrue(alarmsFor(WakeCheckReceiver.class).isEmpty());
        long session = WakeCheckManager.getActiveSession(app);
        assertTrue(WakeCheckManager.isFullAlarmActive(app, session));
        assertStarted(AlarmRingActivity.class, session);
    }

    @Test
    public void alarmFiringAfterItWasDisabledIsIgnored() {
        AlarmConfig.disable(app);
        // The receiver is called directly with the alarm action after disabling, and must begin no
        // session, start no service and leave no alarm pending.
        new AlarmReceiver().onReceive(app, new Intent(AlarmScheduler.ACTION_ALARM));

        assertEquals(0L, WakeCheckManager.getActiveSession(app));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootRestoresPendingChecksAndReschedulesTheAlarm() {
        AlarmConfig.save(app, 7, 0);
        AlarmScheduler.scheduleWakeChecks(app, WakeCheckManager.beginSession(app));
        // Clearing the shadow's scheduled alarms means anything pending afterwards was booked by
        // the boot broadcast: one alarm plus the three wake checks of the saved session.
        ShadowAlarmManager.reset();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        assertEquals(1, alarmsFor(AlarmReceiver.class).size());
        assertEquals(3, alarmsFor(WakeCheckReceiver.class).size());
    }

    @Test
    public void wakeCheckOpensArmsTimeoutAndSoundsOnceForItsSession() {
        long session = WakeCheckManager.beginSession(app);
        AlarmScheduler.scheduleWakeChecks(app, session);

        fire(alarmsFor(WakeCheckReceiver.class).get(0));

        assertTrue(WakeCheckManager.isCheckActive(app, session, 1));
        assertEquals(1, alarmsFor(WakeCheckTimeoutReceiver.class).size());
        // Peeking leaves the service intent in the queue, so assertStarted can still pop it next.
        assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra("check_number", 0));
        assertStarted(WakeCheckActivity.class, session);

        // The same check again, and a check of an older session, are skipped.
        Intent check = new Intent(AlarmScheduler.ACTION_WAKE_CHECK).putExtra("session_id", session);
        // The first copy repeats the already opened check 1, the second names an older session;
        // neither may open another screen.
        new WakeCheckReceiver().onReceive(app, new Intent(check).putExtra("check_number", 1));
        new WakeCheckReceiver().onReceive(app, new Intent(check).putExtra("session_id", session - 1)
                .putExtra("check_number", 2));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unansweredCheckTimesOutIntoTheFullAlarm() {
        long session = WakeCheckManager.beginSession(app);
        AlarmScheduler.scheduleWakeChecks(app, session);
        fire(alarmsFor(WakeCheckReceiver.class).get(0));
        // Emptying both queues here leaves assertStarted to see only what the timeout started.
        shadowOf(app).clearStartedServices();
        shadowOf(app).getNextStartedActivity();

        fire(alarmsFor(WakeCheckTimeoutReceiver.class).get(0));

        assertTrue(WakeCheckManager.isFullAlarmActive(app, session));
        assertTrue(alarmsFor(WakeCheckReceiver.class).isEmpty());
        // The sound started by the timeout carries no check number, unlike the one the wake check
        // started.
        assertFalse(shadowOf(app).peekNextStartedService().hasExtra("check_number"));
        assertStarted(AlarmRingActivity.class, session);
    }

    @Test
    public void answeredCheckIgnoresItsTimeout() {
        long session = WakeCheckManager.beginSession(app);
        // Opening and confirming check 1 directly puts the session in the answered state without
        // any scheduled alarm, so the timeout must start nothing.
        WakeCheckManager.markCheckStarted(app, session, 1);
        WakeCheckManager.confirmCheck(app, session, 1);

        new WakeCheckTimeoutReceiver().onReceive(app, new Intent(AlarmScheduler.ACTION_WAKE_CHECK_TIMEOUT)
                .putExtra("session_id", session).putExtra("check_number", 1));

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
