/*
 * Runs the ring screen for one alarm session. It shows over the lock screen, keeps the sound going
 * and picks at random either a three-problem math mission or a twenty-shake mission. Both missions
 * end in onMissionSolved, which reveals the dismiss button. Only a click on that button after
 * solving ends the session, stops the sound and either schedules wake checks or confirms the user
 * awake. A screen opened for a session that is no longer active closes at once.
 */
package com.dalrivo.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

/**
 * Full-screen alarm. The back key is ignored so dismissal requires one of the
 * randomly selected wake missions.
 */
public class AlarmRingActivity extends Activity {
    private static final String TAG = "DalrivoAlarm";
    private static final int NUM_MATH_PROBLEMS = 3;
    private static final int MISSION_MATH = 0;
    private static final int MISSION_SHAKE = 1;
    private final Random random = new Random();

    private long sessionId;
    private long startTime;
    private TextView promptText;
    private TextView subText;
    private View mathLayout;
    private View shakeLayout;
    private Button dismissButton;
    /**
     * Four answer slots: nextMathProblem puts the right answer in one slot at random and wrong
     * answers in the rest.
     */
    private final Button[] answerButtons = new Button[4];

    private int mathAnswer;
    private int mathProblemsRemaining;
    private int shakeCount;
    private final int shakeTarget = 20;
    /**
     * Set once by onMissionSolved and never cleared. It gates the shake callback and
     * dismissAfterMission.
     */
    private boolean missionSolved;
    private ShakeDetector shakeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        setContentView(R.layout.activity_alarm_ring);

        sessionId = getIntent().getLongExtra(AlarmScheduler.EXTRA_SESSION_ID, 0L);
        // A missing or non-positive id opens a fresh session here, so the screen always works with
        // a real one.
        if (sessionId <= 0L) sessionId = WakeCheckManager.beginSession(this);
        // A session that was already dismissed leaves nothing to do, so the screen closes before
        // touching views or sound.
        if (!WakeCheckManager.isFullAlarmActive(this, sessionId)) {
            Log.i(TAG, "Closing stale alarm screen for dismissed session=" + sessionId);
            finishAndRemoveTask();
            return;
        }
        startTime = System.currentTimeMillis();

        promptText = findViewById(R.id.promptText);
        subText = findViewById(R.id.subText);
        mathLayout = findViewById(R.id.mathLayout);
        shakeLayout = findViewById(R.id.shakeLayout);
        dismissButton = findViewById(R.id.dismissButton);

        answerButtons[0] = findViewById(R.id.answer1);
        answerButtons[1] = findViewById(R.id.answer2);
        answerButtons[2] = findViewById(R.id.answer3);
        answerButtons[3] = findViewById(R.id.answer4);

        // Starts the sound for this session as well, which matters when the session was begun just
        // above rather than by the receiver.
        AlarmSoundService.startAlarm(this, sessionId);

        dismissButton.setVisibility(View.GONE);
        dismissButton.setOnClickListener(v -> dismissAfterMission());

        if (random.nextBoolean()) setupMathMission();
        else setupShakeMission();
    }

    private void setupMathMission() {
        stopShakeDetector();
        mathLayout.setVisibility(View.VISIBLE);
        shakeLayout.setVisibility(View.GONE);
        mathProblemsRemaining = NUM_MATH_PROBLEMS;
        nextMathProblem();
    }

    private void nextMathProblem() {
        if (mathProblemsRemaining <= 0) {
            onMissionSolved();
            return;
        }

        // Addends fall in 10..59 and 5..44. For subtraction the swap keeps the difference
        // non-negative: 12 and 30 become 30 − 12 = 18.
        int a = random.nextInt(50) + 10;
        int b = random.nextInt(40) + 5;
        int operator = random.nextInt(3);
        String question;
        switch (operator) {
            case 0 -> {
                mathAnswer = a + b;
                question = a + " + " + b + " = ?";
            }
            case 1 -> {
                if (a < b) { int swap = a; a = b; b = swap; }
                mathAnswer = a - b;
                question = a + " − " + b + " = ?";
            }
            default -> {
                // Products use factors 3..13, so answers range from 9 to 169.
                a = random.nextInt(11) + 3;
                b = random.nextInt(11) + 3;
                mathAnswer = a * b;
                question = a + " × " + b + " = ?";
            }
        }

        promptText.setText(R.string.mission_math_title);
        subText.setText(getResources().getQuantityString(
                R.plurals.math_question_progress, mathProblemsRemaining, question, mathProblemsRemaining));

        int correctIndex = random.nextInt(answerButtons.length);
        for (int index = 0; index < answerButtons.length; index++) {
            int value = index == correctIndex ? mathAnswer : distinctWrongAnswer();
            answerButtons[index].setText(String.valueOf(value));
            // Each listener captures its own button's value, and a click compares that number
            // against the current mathAnswer.
            answerButtons[index].setOnClickListener(v -> checkMathAnswer(value));
        }
    }

    private int distinctWrongAnswer() {
        while (true) {
            // An offset of 1..15 in either direction can never equal the answer, so only negative
            // results are redrawn. An answer of 0 still finishes with a one-in-two chance per try.
            // For example, answer 18 with 4 subtracted gives 14.
            int delta = random.nextInt(15) + 1;
            int value = mathAnswer + (random.nextBoolean() ? delta : -delta);
            if (value >= 0 && value != mathAnswer) return value;
        }
    }

    private void checkMathAnswer(int selected) {
        if (selected == mathAnswer) {
            mathProblemsRemaining--;
        } else {
            // A wrong pick resets the count to three and replaces the problem instead of retrying
            // it. With one problem left, a miss means three more.
            mathProblemsRemaining = NUM_MATH_PROBLEMS;
            Toast.makeText(this, R.string.wrong_restart, Toast.LENGTH_SHORT).show();
        }
        nextMathProblem();
    }

    private void setupShakeMission() {
        mathLayout.setVisibility(View.GONE);
        shakeLayout.setVisibility(View.VISIBLE);
        shakeCount = 0;
        promptText.setText(R.string.mission_shake_title);
        updateShakeProgress();
        shakeDetector = new ShakeDetector(this, () -> {
            if (missionSolved) return;
            shakeCount++;
            updateShakeProgress();
            if (shakeCount >= shakeTarget) onMissionSolved();
        });
        // Without a working sensor the mission falls back to math, and setupMathMission stops and
        // drops this detector.
        if (!shakeDetector.start()) {
            Toast.makeText(this, R.string.no_accelerometer, Toast.LENGTH_LONG).show();
            setupMathMission();
        }
    }

    private void updateShakeProgress() {
        subText.setText(getString(R.string.shake_progress, shakeCount, shakeTarget));
    }

    private void onMissionSolved() {
        // Runs once; later calls from either mission return at once.
        if (missionSolved) return;
        missionSolved = true;
        stopShakeDetector();
        promptText.setText(R.string.mission_complete);
        subText.setText(R.string.tap_dismiss_hint);
        mathLayout.setVisibility(View.GONE);
        shakeLayout.setVisibility(View.GONE);
        dismissButton.setVisibility(View.VISIBLE);
    }

    private void dismissAfterMission() {
        if (!missionSolved) return;

        // The session is marked dismissed before the sound stops, so a screen reopened for this
        // session closes at start.
        WakeCheckManager.markFullAlarmDismissed(this, sessionId);
        AlarmSoundService.stop(this);

        // Wake checks start only after the mission is solved. The next full alarm
        // was already scheduled when this one fired.
        if (AlarmConfig.areWakeChecksEnabled(this)) {
            AlarmScheduler.scheduleWakeChecks(this, sessionId);
            Toast.makeText(this, R.string.wake_checks_scheduled, Toast.LENGTH_LONG).show();
        } else {
            // With checks off, the session is confirmed awake at once and any pending checks are
            // cancelled.
            WakeCheckManager.confirmAwake(this, sessionId);
            AlarmScheduler.cancelWakeChecks(this);
        }

        Log.i(TAG, "Alarm dismissed after " + (System.currentTimeMillis() - startTime)
                + "ms, session=" + sessionId);
        finishAndRemoveTask();
    }

    private void stopShakeDetector() {
        if (shakeDetector != null) {
            shakeDetector.stop();
            shakeDetector = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Dismissal is mission-gated. Back must never silently cancel an alarm.
    }

    @Override
    protected void onDestroy() {
        // Stops the detector when the screen goes away, including when it closes before the
        // mission is solved.
        stopShakeDetector();
        super.onDestroy();
    }
}
