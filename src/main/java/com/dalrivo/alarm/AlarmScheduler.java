/*
 * Schedules the daily alarm broadcast, the escalating wake checks that follow it, and a single
 * wake-check timeout, all through AlarmManager. scheduleAlarm computes its trigger time with
 * AlarmPolicy.nextTriggerMillis. scheduleWakeChecks turns every AlarmPolicy.WAKE_CHECK_MINUTES
 * offset into both a wall-clock time and an elapsed-realtime time, and saves both through
 * WakeCheckManager. restoreWakeChecks later rebuilds the pending checks from that saved state.
 * Each kind of alarm owns a fixed request-code slot, so scheduling again replaces the earlier
 * alarm and the cancel methods can rebuild a matching PendingIntent without knowing its extras.
 */
package com.dalrivo.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Date;
import java.util.TimeZone;

/**
 * Schedules exact alarm-clock trigger and the escalating wake-up checks.
 *
 * Wake checks use exact, wake-allowed alarms where permitted and fall back to
 * inexact wake-allowed alarms otherwise.
 */
public class AlarmScheduler {
    /**
     * These actions keep the three broadcasts apart. PendingIntent matching uses action, component
     * and request code but ignores extras, which is why the cancel paths build their intents
     * without extras.
     */
    public static final String ACTION_ALARM = "com.dalrivo.alarm.ALARM_TRIGGER";
    public static final String ACTION_WAKE_CHECK = "com.dalrivo.alarm.WAKE_CHECK";
    public static final String ACTION_WAKE_CHECK_TIMEOUT = "com.dalrivo.alarm.WAKE_CHECK_TIMEOUT";
    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String EXTRA_CHECK_NUMBER = "check_number";

    /**
     * There is one fixed slot for the daily alarm, so each new scheduleAlarm call replaces the
     * previous alarm instead of adding another.
     */
    private static final int ALARM_REQUEST_CODE = 1001;
    /**
     * Wake check at zero-based index i uses request code 2000 + i. For example, the third check
     * uses 2002.
     */
    private static final int WAKE_CHECK_BASE_CODE = 2000;
    /**
     * There is only one timeout slot: arming a timeout for a new check overwrites the extras and
     * the trigger of any earlier one.
     */
    private static final int WAKE_CHECK_TIMEOUT_CODE = 3000;
    private static final String TAG = "DalrivoAlarm";

    public static void scheduleAlarm(Context context, int hour, int minute) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                ALARM_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The trigger is an absolute wall-clock time in the device's current zone, so it is paired
        // with RTC_WAKEUP below.
        long triggerAtMillis = AlarmPolicy.nextTriggerMillis(
                System.currentTimeMillis(), hour, minute, TimeZone.getDefault()
        );

        try {
            // From API 31, exact alarms need the user's permission. Without it, the alarm is still
            // set to wake the device, but its time may drift.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                Log.w(TAG, "Exact alarm access is off; scheduled best-effort fallback");
            } else {
                // setAlarmClock fires exactly and marks the alarm as a user-visible alarm clock.
                // Its show intent opens the main screen, which shows the alarm's details.
                PendingIntent showIntent = PendingIntent.getActivity(context, ALARM_REQUEST_CODE,
                        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent), pendingIntent);
            }
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            Log.e(TAG, "Exact alarm denied; scheduled best-effort fallback", e);
        }

        Log.i(TAG, "Alarm scheduled for " + hour + ":" + minute + " → " + new Date(triggerAtMillis));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // The intent has to match the one in scheduleAlarm (same component, action and request
        // code), or cancel would miss the pending alarm.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                ALARM_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        am.cancel(pendingIntent);
        // Turning off the alarm also removes any wake checks and timeout still pending from an
        // earlier session.
        cancelWakeChecks(context);
        Log.i(TAG, "Alarm cancelled");
    }

    /**
     * Schedule escalating wake-up checks relative to now. The schedule is
     * persisted in both wall-clock and elapsed time so it can be restored.
     */
    public static void scheduleWakeChecks(Context context, long sessionId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // This must run before saveWakeCheckSchedule, because cancelWakeChecks clears the saved
        // schedule and would otherwise erase the new one.
        cancelWakeChecks(context);

        long wallNow = System.currentTimeMillis();
        long elapsedNow = SystemClock.elapsedRealtime();
        long[] wallTimes = new long[AlarmPolicy.WAKE_CHECK_MINUTES.length];
        long[] elapsedTimes = new long[AlarmPolicy.WAKE_CHECK_MINUTES.length];

        for (int i = 0; i < AlarmPolicy.WAKE_CHECK_MINUTES.length; i++) {
            // An offset of 5 minutes gives 300,000 ms. The same delay is added to both clocks, so
            // the two saved times describe the same moment.
            long delayMs = AlarmPolicy.WAKE_CHECK_MINUTES[i] * 60_000L;
            wallTimes[i] = wallNow + delayMs;
            // Elapsed time survives wall-clock changes but resets on reboot. Wall time survives a
            // reboot. restoreWakeChecks chooses between them.
            elapsedTimes[i] = elapsedNow + delayMs;
        }
        WakeCheckManager.saveWakeCheckSchedule(context, sessionId, wallTimes, elapsedTimes);

        for (int i = 0; i < AlarmPolicy.WAKE_CHECK_MINUTES.length; i++) {
            // Index i is zero-based here. scheduleWakeCheck turns it into check number i + 1 for
            // the receiver.
            scheduleWakeCheck(context, am, sessionId, i, wallTimes[i]);
            Log.i(TAG, "Wake check #" + (i + 1) + " scheduled for +" + AlarmPolicy.WAKE_CHECK_MINUTES[i]
                    + " min, session=" + sessionId);
        }
    }

    /**
     * Restores only checks that are still pending for the active session;
     * after a reboot an already active check is escalated instead.
     */
    public static void restoreWakeChecks(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long sessionId = WakeCheckManager.getScheduledSession(context);
        // If there is no saved session, the saved session is not the active one, or waking has
        // already been confirmed, everything is torn down, including the saved schedule.
        if (sessionId <= 0 || sessionId != WakeCheckManager.getActiveSession(context)
                || WakeCheckManager.isAwakeConfirmed(context)) {
            cancelWakeChecks(context);
            return;
        }

        // Only the check alarms are cleared here. The saved schedule and any armed timeout are
        // left in place.
        cancelWakeCheckAlarmsOnly(context);
        long wallNow = System.currentTimeMillis();
        long elapsedNow = SystemClock.elapsedRealtime();
        boolean sameBoot = WakeCheckManager.scheduleWasCreatedThisBoot(context);
        int scheduledNumber = WakeCheckManager.getActiveCheckNumber(context, sessionId);
        // After a reboot, a check that was already in progress is handed to escalation. No other
        // checks are rescheduled on this path.
        if (!sameBoot && scheduledNumber >= 0) {
            WakeCheckTimeoutReceiver.escalateIfPending(context, sessionId, scheduledNumber);
            return;
        }
        int restored = 0;
        for (int i = 0; i < AlarmPolicy.WAKE_CHECK_MINUTES.length; i++) {
            int checkNumber = i + 1;
            // Checks that should no longer run, and the check currently in progress, are skipped.
            if (!WakeCheckManager.shouldRunCheck(context, sessionId, checkNumber)
                    || WakeCheckManager.isCheckActive(context, sessionId, checkNumber)) {
                continue;
            }
            long triggerAt;
            if (sameBoot) {
                // Example: saved elapsed time 500,000 and elapsedNow 440,000 give 60,000, so the
                // alarm fires at wallNow + 60 s. A past or negative remainder becomes 1 s.
                long remaining = WakeCheckManager.getScheduledElapsedTime(context, i) - elapsedNow;
                triggerAt = wallNow + Math.max(1000L, remaining);
            } else {
                // The elapsed counter restarted with the boot, so the saved wall time is used
                // instead, clamped to at least one second from now.
                triggerAt = Math.max(wallNow + 1000L, WakeCheckManager.getScheduledWallTime(context, i));
            }
            scheduleWakeCheck(context, am, sessionId, i, triggerAt);
            restored++;
        }
        Log.i(TAG, "Restored " + restored + " pending wake checks, session=" + sessionId);
    }

    private static void scheduleWakeCheck(Context context, AlarmManager am, long sessionId,
                                          int zeroBasedCheck, long triggerAtMillis) {
        // The receiver gets the one-based check number, while the request code stays zero-based.
        Intent intent = new Intent(context, WakeCheckReceiver.class)
                .setAction(ACTION_WAKE_CHECK)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_CHECK_NUMBER, zeroBasedCheck + 1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                WAKE_CHECK_BASE_CODE + zeroBasedCheck,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        try {
            // This follows the same exact-or-fallback rule as scheduleAlarm, but without the
            // alarm-clock display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Exact alarm not permitted, using inexact fallback", e);
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * Full teardown: check alarms, the timeout, and the saved schedule.
     */
    public static void cancelWakeChecks(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        cancelWakeCheckAlarmsOnly(context);
        cancelWakeCheckTimeout(context);
        WakeCheckManager.clearWakeCheckSchedule(context);
        Log.i(TAG, "Wake checks cancelled");
    }

    private static void cancelWakeCheckAlarmsOnly(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // This cancels request codes 2000 to 2009, so it reaches every check as long as
        // WAKE_CHECK_MINUTES has at most ten entries.
        for (int i = 0; i < 10; i++) {
            Intent intent = new Intent(context, WakeCheckReceiver.class);
            intent.setAction(ACTION_WAKE_CHECK);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    WAKE_CHECK_BASE_CODE + i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pendingIntent);
        }
    }

    public static void scheduleWakeCheckTimeout(Context context, long sessionId, int checkNumber,
                                                long timeoutMillis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pendingIntent = wakeCheckTimeoutIntent(context, sessionId, checkNumber);
        // The timeout runs on elapsed realtime, so changing the wall clock cannot move it.
        long triggerAt = SystemClock.elapsedRealtime() + timeoutMillis;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
            } else {
                am.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
            }
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
            Log.e(TAG, "Exact wake-check timeout denied; using fallback", e);
        }
        Log.i(TAG, "Wake check timeout armed for check #" + checkNumber
                + ", session=" + sessionId);
    }

    public static void cancelWakeCheckTimeout(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // FLAG_NO_CREATE returns null when no timeout exists, so cancelling never creates a new
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                WAKE_CHECK_TIMEOUT_CODE,
                new Intent(context, WakeCheckTimeoutReceiver.class)
                        .setAction(ACTION_WAKE_CHECK_TIMEOUT),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
        );
        if (pendingIntent != null) {
            am.cancel(pendingIntent);
            // Cancelling the PendingIntent itself also invalidates the token, so a later
            // FLAG_NO_CREATE lookup returns null.
            pendingIntent.cancel();
        }
    }

    private static PendingIntent wakeCheckTimeoutIntent(Context context, long sessionId,
                                                        int checkNumber) {
        return PendingIntent.getBroadcast(
                context,
                WAKE_CHECK_TIMEOUT_CODE,
                new Intent(context, WakeCheckTimeoutReceiver.class)
                        .setAction(ACTION_WAKE_CHECK_TIMEOUT)
                        .putExtra(EXTRA_SESSION_ID, sessionId)
                        .putExtra(EXTRA_CHECK_NUMBER, checkNumber),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
