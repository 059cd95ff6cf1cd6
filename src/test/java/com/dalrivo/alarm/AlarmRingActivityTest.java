/*
 * Drives AlarmRingActivity under Robolectric for a session begun anew for each test instance. It
 * covers the math and shake missions, the dismiss button that stops the sound and schedules wake
 * checks, a stale session that closes at once, and dismissal with wake checks off. The helpers
 * open the screen with the session id extra, read the activity's private mathAnswer field to tap a
 * right or wrong button, and read back the alarms held by the shadow AlarmManager.
 */
package com.dalrivo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlarmRingActivityTest {
    /**
     * The four answer buttons, scanned in this order when choosing one to tap.
     */
    private static final int[] ANSWERS = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so every test begins its own session.
     */
    private final long session = WakeCheckManager.beginSession(app);

    private AlarmRingActivity open() {
        // The extra key is written as the literal "session_id". The activity must read the same
        // key, or it sees no session.
        return Robolectric.buildActivity(AlarmRingActivity.class,
                new Intent(app, AlarmRingActivity.class).putExtra("session_id", session)).setup().get();
    }

    private static String text(AlarmRingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the answer button showing the right answer, or else one showing a wrong one. */
    private static void answer(AlarmRingActivity activity, boolean right) {
        // The expected answer comes from the activity's private int field. Renaming that field or
        // changing its type breaks this helper.
        String correct = String.valueOf((int) ReflectionHelpers.getField(activity, "mathAnswer"));
        for (int id : ANSWERS) {
            // A button matches when "shows the correct answer" equals the wanted outcome, so
            // right=false taps the first button showing any other number. fail is reached only
            // when no button fits.
            if (text(activity, id).equals(correct) == right) {
                activity.findViewById(id).performClick();
                return;
            }
        }
        fail("no such answer");
    }

    private static void solveMath(AlarmRingActivity activity) {
        // Three right answers in a row complete the math mission, matching the "problems left"
        // count that starts at 3.
        for (int i = 0; i < 3; i++) answer(activity, true);
    }

    private long[] wakeCheckTimes() {
        // Trigger times are sorted ascending, so the checks do not depend on the order the shadow
        // lists alarms in.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .mapToLong(alarm -> alarm.triggerAtTime).sorted().toArray();
    }

    @Test
    public void solvedMathMissionDismissStopsSoundAndSchedulesWakeChecks() {
        // Without an accelerometer, Robolectric's device always gets the math mission.
        AlarmRingActivity activity = open();
        // Until the mission is solved, the math layout shows and the dismiss button stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mathLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dismissButton).getVisibility());

        solveMath(activity);
        assertEquals("Mission complete", text(activity, R.id.promptText));
        // before and after bracket the click, so the first check's wall time is tested against a
        // range rather than one clock reading.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.dismissButton).performClick();
        long after = System.currentTimeMillis();

        assertEquals(AlarmSoundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(WakeCheckManager.isFullAlarmActive(app, session));
        long[] checks = wakeCheckTimes();
        assertEquals(3, checks.length);
        // The first check falls 180000 ms (3 min) after the click. The other two fall 120000 and
        // 420000 ms after the first, which is 5 and 10 min after dismissal.
        assertTrue(checks[0] >= before + 180_000L && checks[0] <= after + 180_000L);
        assertEquals(Arrays.toString(new long[]{checks[0], checks[0] + 120_000L, checks[0] + 420_000L}),
                Arrays.toString(checks));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shakeMissionIsSolvedByTwentyShakes() throws InterruptedException {
        // A launch may still pick the math mission even with the sensor present, so the screen is
        // reopened until the shake layout is visible.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(accelerometer);
        AlarmRingActivity activity = open();
        while (activity.findViewById(R.id.shakeLayout).getVisibility() != View.VISIBLE) activity = open();

        for (int shake = 1; shake <= 20; shake++) {
            // ShakeDetector counts shakes at least 200 ms apart on the wall clock.
            Thread.sleep(210);
            // Each event carries 30 on the x axis and nothing else. The timestamp is only a rising
            // counter.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{30f, 0f, 0f}).setTimestamp(shake).build());
            // After 19 shakes the text still counts toward 20, so the mission completes exactly on
            // the twentieth.
            if (shake == 19) assertEquals("19 of 20 shakes", text(activity, R.id.subText));
        }

        assertEquals("Mission complete", text(activity, R.id.promptText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dismissButton).getVisibility());
        // Once the mission is solved, the activity has unregistered from the sensor manager.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void staleSessionClosesAtOnceAndBackIsIgnored() {
        AlarmRingActivity ringing = open();
        // Back is ignored while ringing, so the activity is not finishing.
        ringing.onBackPressed();
        assertFalse(ringing.isFinishing());

        // After the session's full alarm is marked dismissed, a freshly opened ring screen
        // finishes at once.
        WakeCheckManager.markFullAlarmDismissed(app, session);
        assertTrue(open().isFinishing());
    }

    @Test
    public void wrongAnswerRestartsTheThreeProblems() {
        AlarmRingActivity activity = open();
        answer(activity, true);
        // One right answer leaves two problems. A wrong one then shows a toast and resets the
        // count to three.
        assertTrue(text(activity, R.id.subText).endsWith("(2 problems left)"));

        answer(activity, false);
        assertEquals("Wrong answer: the mission restarts", ShadowToast.getTextOfLatestToast());
        assertTrue(text(activity, R.id.subText).endsWith("(3 problems left)"));
    }

    @Test
    public void shakeMissionWithoutAccelerometerFallsBackToMath() {
        // Reopens until some launch shows a toast, meaning it chose the shake mission with no
        // accelerometer, and checks that this launch fell back to math.
        AlarmRingActivity activity = open();
        while (ShadowToast.getTextOfLatestToast() == null) activity = open();

        assertEquals("No accelerometer: solve the math mission", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mathLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shakeLayout).getVisibility());
    }

    @Test
    public void dismissWithWakeChecksOffConfirmsTheUserAwake() {
        // With wake checks off, dismissing marks the user awake at once and leaves AlarmManager
        // empty.
        AlarmConfig.setWakeChecksEnabled(app, false);
        AlarmRingActivity activity = open();
        solveMath(activity);
        activity.findViewById(R.id.dismissButton).performClick();

        assertTrue(WakeCheckManager.isAwakeConfirmed(app));
        assertEquals(0, wakeCheckTimes().length);
    }
}
