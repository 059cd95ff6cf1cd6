/*
 * Shows a wake check that the user must answer by holding a button before a 30-second countdown
 * runs out. onCreate asks WakeCheckManager whether the check is still due, then starts the check
 * sound and the countdown. A long enough press runs confirmAwake, while the end of the countdown
 * passes the attempt to WakeCheckTimeoutReceiver.escalateIfPending. The responded flag is shared
 * by the touch listener, the timer and both outcomes, so only the first outcome acts. onDestroy
 * drops the pending hold and the timer so neither fires after the screen is gone.
 */
package com.dalrivo.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WakeCheckActivity extends Activity {

    private static final String TAG = "DalrivoAlarm";
    private static final int RESPONSE_TIMEOUT_SECONDS = 30;
    /**
     * The press must stay down this long; an earlier ACTION_UP or ACTION_CANCEL removes the posted
     * confirmation.
     */
    private static final long HOLD_DURATION_MS = 1800L;

    private CountDownTimer timer;
    private TextView countdownText;
    private ProgressBar countdownProgress;
    private Button confirmButton;
    /**
     * Set by whichever outcome comes first; after that, touches are swallowed and the countdown's
     * finish does nothing.
     */
    private boolean responded;
    private long sessionId;
    private int checkNumber;
    /**
     * Bound to the main looper so confirmAwake runs on the UI thread, like the touch listener and
     * the timer.
     */
    private final Handler holdHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks in the touch listener and in onDestroy cancels
     * exactly what postDelayed queued.
     */
    private final Runnable confirmRunnable = this::confirmAwake;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the check wake the display and appear over the lock screen without the user
        // unlocking first.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        setContentView(R.layout.activity_wake_check);

        sessionId = getIntent().getLongExtra(AlarmScheduler.EXTRA_SESSION_ID, 0);
        checkNumber = getIntent().getIntExtra(AlarmScheduler.EXTRA_CHECK_NUMBER, 0);
        // A stale, already answered or out-of-range check closes here, before any view, sound or
        // timer is set up.
        if (!WakeCheckManager.shouldRunCheck(this, sessionId, checkNumber)) {
            finish();
            return;
        }

        TextView sequenceText = findViewById(R.id.wakeSequenceText);
        countdownText = findViewById(R.id.wakeCountdownText);
        countdownProgress = findViewById(R.id.wakeCountdownProgress);
        confirmButton = findViewById(R.id.wakeYesButton);

        // A checkNumber of 0 or below marks a test check; a positive one is shown against a fixed
        // total of 3.
        sequenceText.setText(checkNumber > 0
                ? getString(R.string.wake_check_number, checkNumber, 3)
                : getString(R.string.wake_check_test));
        AlarmSoundService.startWakeCheck(this, sessionId, checkNumber);
        // A plain tap only resets the label, because confirmation comes from the hold; the touch
        // listener calls performClick on ACTION_UP.
        confirmButton.setOnClickListener(view -> confirmButton.setText(R.string.hold_awake));
        setHoldListener();

        startCountdown();
    }

    private void setHoldListener() {
        confirmButton.setOnTouchListener((view, event) -> {
            if (responded) return true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                confirmButton.setText(R.string.keep_holding);
                // For example, with a press at t = 0 ms, confirmAwake runs at 1800 ms unless the
                // finger lifts first.
                holdHandler.postDelayed(confirmRunnable, HOLD_DURATION_MS);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                holdHandler.removeCallbacks(confirmRunnable);
                confirmButton.setText(R.string.hold_awake);
                if (event.getAction() == MotionEvent.ACTION_UP) confirmButton.performClick();
            }
            // Every event is consumed, so the button's own click handling runs only through the
            // explicit performClick.
            return true;
        });
    }

    private void startCountdown() {
        // Runs for 30,000 ms with a tick every 250 ms; the progress bar receives the remaining
        // milliseconds.
        timer = new CountDownTimer(RESPONSE_TIMEOUT_SECONDS * 1000L, 250L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 29,250 ms shows 30 seconds and 250 ms shows 1, never 0 while
                // ticking.
                int secondsRemaining = (int) Math.ceil(millisUntilFinished / 1000.0);
                countdownText.setText(getResources().getQuantityString(
                        R.plurals.wake_seconds_remaining, secondsRemaining, secondsRemaining));
                countdownProgress.setProgress((int) millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if (!responded) {
                    escalateToFullAlarm();
                }
            }
        }.start();
    }

    /**
     * Numbered checks go through confirmCheck, which refuses if the watchdog already claimed the
     * attempt. Test checks mark the user awake directly. On refusal the screen only closes and the
     * sound keeps playing, so the escalation stays in force.
     */
    private void confirmAwake() {
        if (responded) return;
        responded = true;
        boolean confirmed = true;
        if (checkNumber > 0) {
            confirmed = WakeCheckManager.confirmCheck(this, sessionId, checkNumber);
        } else {
            WakeCheckManager.confirmAwake(this, sessionId);
        }
        if (!confirmed) {
            finish();
            return;
        }
        AlarmScheduler.cancelWakeCheckTimeout(this);
        // After the final numbered check or any test check, no further checks are left to run, so
        // the remaining scheduled ones are cancelled.
        if (checkNumber <= 0 || WakeCheckManager.isFinalCheck(checkNumber)) {
            AlarmScheduler.cancelWakeChecks(this);
        }
        AlarmSoundService.stop(this);
        Log.i(TAG, "Wake check confirmed, session=" + sessionId + ", check=" + checkNumber);
        finishAndRemoveTask();
    }

    private void escalateToFullAlarm() {
        // escalateIfPending does nothing if the timeout broadcast already claimed this check; the
        // screen closes either way.
        responded = true;
        WakeCheckTimeoutReceiver.escalateIfPending(this, sessionId, checkNumber);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Intentionally disabled: the wake check must be answered before returning to normal.
    }

    @Override
    protected void onDestroy() {
        // Without these, a held press or the countdown could still act on a destroyed activity.
        holdHandler.removeCallbacks(confirmRunnable);
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
