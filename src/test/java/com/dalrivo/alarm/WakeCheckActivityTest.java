/*
 * Opens the wake-check screen under Robolectric for a session begun per test and checks the
 * hold-to-confirm button, the countdown that escalates to the full alarm, and the closing of stale
 * checks. Touches are dispatched by hand, with the main looper advanced between press and release
 * so timed callbacks run in between. Results are read back through WakeCheckManager, the shadow
 * AlarmManager and the application shadow's started and stopped components.
 */
package com.dalrivo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WakeCheckActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance begins its own session on construction; the tests treat session - 1 as an
     * older one.
     */
    private final long session = WakeCheckManager.beginSession(app);

    private WakeCheckActivity open(Intent intent) {
        return Robolectric.buildActivity(WakeCheckActivity.class, intent).setup().get();
    }

    /**
     * Builds the intent the screen reads, with the session id and check number under the same
     * extra keys the receivers use.
     */
    private WakeCheckActivity open(int checkNumber) {
        return open(new Intent(app, WakeCheckActivity.class)
                .putExtra("session_id", session).putExtra("check_number", checkNumber));
    }

    private static String text(WakeCheckActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Holds the button down for the given time, then lifts the finger if the screen is still up. */
    private static void hold(WakeCheckActivity activity, long millis) {
        // ACTION_DOWN at event time 0, then the looper runs for millis, then ACTION_UP at event
        // time millis, so the hold lasts millis on the looper's clock.
        activity.findViewById(R.id.wakeYesButton)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        activity.findViewById(R.id.wakeYesButton)
                .dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void holdingTheTestCheckMarksTheUserAwake() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's test button only records the started intent under Robolectric, so the
        // test opens that intent itself.
        main.findViewById(R.id.testWakeCheckButton).performClick();
        WakeCheckActivity activity = open(shadowOf(app).getNextStartedActivity());
        assertEquals("Test wake check", text(activity, R.id.wakeSequenceText));

        // 1800 ms is long enough to confirm, whereas shortPressConfirmsNothing shows 1000 ms is
        // not.
        hold(activity, 1800);

        assertTrue(WakeCheckManager.isAwakeConfirmed(app));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals(AlarmSoundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void holdingTheFinalCheckMarksTheUserAwakeAndCancelsTheRest() {
        // Scheduling checks and marking check 3 started first lets the test see that confirming
        // the final check clears the scheduled session and every pending alarm.
        AlarmScheduler.scheduleWakeChecks(app, session);
        WakeCheckManager.markCheckStarted(app, session, 3);
        WakeCheckActivity activity = open(3);
        assertEquals("Wake check 3 of 3", text(activity, R.id.wakeSequenceText));

        hold(activity, 1800);

        assertTrue(WakeCheckManager.isAwakeConfirmed(app));
        assertEquals(0L, WakeCheckManager.getScheduledSession(app));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countdownShowsSecondsLeftThenEscalatesToTheFullAlarm() {
        WakeCheckManager.markCheckStarted(app, session, 1);
        WakeCheckActivity activity = open(1);

        // Ten seconds in, 30,000 - 10,000 = 20,000 ms remain of a 30,000 ms maximum; progress is
        // compared with 250 ms of tolerance.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("20 seconds left", text(activity, R.id.wakeCountdownText));
        ProgressBar progress = activity.findViewById(R.id.wakeCountdownProgress);
        assertEquals(20_000.0, progress.getProgress(), 250.0);
        assertEquals(30_000, progress.getMax());

        // Another 20 seconds reaches the 30-second limit, at which the unanswered check escalates
        // to the full alarm and closes.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(WakeCheckManager.isFullAlarmActive(app, session));
        assertEquals(AlarmRingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staleCheckClosesTheScreen() {
        // A check for a session other than the current one finishes the screen as soon as it is
        // set up.
        assertTrue(open(new Intent(app, WakeCheckActivity.class)
                .putExtra("session_id", session - 1).putExtra("check_number", 1)).isFinishing());
    }

    @Test
    public void shortPressConfirmsNothing() {
        WakeCheckManager.markCheckStarted(app, session, 1);
        WakeCheckActivity activity = open(1);

        // A 1000 ms hold is released too early: the check stays active, the button keeps its hold
        // label, and the screen stays open.
        hold(activity, 1000);

        assertTrue(WakeCheckManager.isCheckActive(app, session, 1));
        assertEquals("Hold: I'm awake", text(activity, R.id.wakeYesButton));
        assertFalse(activity.isFinishing());
    }
}
