/*
 * Checks how AlarmScheduler.restoreWakeChecks rebuilds a session's wake-check alarms from the
 * schedule WakeCheckManager saved. The cases are no schedule, a stale schedule, an answered
 * schedule, the same boot and a later boot. The Settings.Global boot count tells the last two
 * apart. On the same boot the saved elapsed-realtime times decide the triggers, and after a reboot
 * the saved wall-clock times do. Assertions read the sorted trigger times held by the shadow
 * AlarmManager.
 */
package com.dalrivo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final long session = WakeCheckManager.beginSession(app);

    /**
     * The boot count that the scheduler compares with the one saved alongside the schedule.
     */
    private void setBootCount(int count) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, count);
    }

    private long[] checkTimes() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .mapToLong(alarm -> alarm.triggerAtTime).sorted().toArray();
    }

    /**
     * Passes when actual lies between before + expected and after + expected, the window allowed
     * by the run's two clock readings.
     */
    private static void assertWithin(long expected, long before, long after, long actual) {
        assertTrue(actual + " not in the run's window", actual >= before + expected && actual <= after + expected);
    }

    @Test
    public void noStaleOrAnsweredScheduleIsTornDown() {
        // With nothing saved, restoring schedules no alarm.
        AlarmScheduler.restoreWakeChecks(app);
        assertEquals(0, checkTimes().length);

        // A schedule saved for the session before the current one is dropped, and the scheduled
        // session reads back as 0. The zero times play no part here.
        WakeCheckManager.saveWakeCheckSchedule(app, session - 1, new long[3], new long[3]);
        AlarmScheduler.restoreWakeChecks(app);
        assertEquals(0L, WakeCheckManager.getScheduledSession(app));

        AlarmScheduler.scheduleWakeChecks(app, session);
        // A schedule whose session is already confirmed awake is cleared too, and its alarms are
        // cancelled.
        WakeCheckManager.confirmAwake(app, session);
        AlarmScheduler.restoreWakeChecks(app);
        assertEquals(0L, WakeCheckManager.getScheduledSession(app));
        assertEquals(0, checkTimes().length);
    }

    @Test
    public void sameBootKeepsTheRemainingElapsedTimeOfAtLeastOneSecond() {
        setBootCount(4);
        long elapsed = SystemClock.elapsedRealtime();
        // One check is 5 s overdue and the others are 60 s and 600 s ahead on the elapsed clock.
        // The wall times are left at zero, yet the results follow the elapsed offsets.
        WakeCheckManager.saveWakeCheckSchedule(app, session, new long[3],
                new long[]{elapsed - 5_000, elapsed + 60_000, elapsed + 600_000});

        long before = System.currentTimeMillis();
        AlarmScheduler.restoreWakeChecks(app);
        long after = System.currentTimeMillis();

        long[] times = checkTimes();
        // The overdue check is set 1000 ms ahead instead of in the past. The other two keep their
        // remaining 60000 and 600000 ms, turned into wall times.
        assertWithin(1_000, before, after, times[0]);
        assertWithin(60_000, before, after, times[1]);
        assertWithin(600_000, before, after, times[2]);
    }

    @Test
    public void afterARebootTheSavedWallTimesAreUsed() {
        setBootCount(4);
        long now = System.currentTimeMillis();
        // Wall times of -5 s, +120 s and +300 s. The boot count then moves from 4 to 5, so the
        // zero elapsed times are not used.
        WakeCheckManager.saveWakeCheckSchedule(app, session,
                new long[]{now - 5_000, now + 120_000, now + 300_000}, new long[3]);
        setBootCount(5);

        AlarmScheduler.restoreWakeChecks(app);
        long after = System.currentTimeMillis();

        long[] times = checkTimes();
        // The overdue wall time moves to 1 s from now, and the future ones are kept exactly.
        assertWithin(1_000, now, after, times[0]);
        assertEquals(now + 120_000, times[1]);
        assertEquals(now + 300_000, times[2]);
    }

    @Test
    public void afterARebootAnOpenCheckEscalatesInstead() {
        setBootCount(4);
        AlarmScheduler.scheduleWakeChecks(app, session);
        // Check 1 is open and the full alarm dismissed when the boot count changes.
        WakeCheckManager.markCheckStarted(app, session, 1);
        WakeCheckManager.markFullAlarmDismissed(app, session);
        setBootCount(5);

        AlarmScheduler.restoreWakeChecks(app);

        // Rather than restoring checks, the full alarm becomes active again, nothing is scheduled,
        // and the ring screen is started.
        assertTrue(WakeCheckManager.isFullAlarmActive(app, session));
        assertEquals(0, checkTimes().length);
        assertEquals(AlarmRingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
