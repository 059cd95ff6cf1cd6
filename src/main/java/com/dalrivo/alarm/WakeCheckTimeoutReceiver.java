/*
 * Turns an unanswered wake check into the full alarm, either when the timeout broadcast armed by
 * WakeCheckReceiver arrives or when WakeCheckActivity's countdown ends. claimTimedOutCheck lets
 * only the first of these act, and only if no confirmation came first.
 */
package com.dalrivo.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WakeCheckTimeoutReceiver extends BroadcastReceiver {
    private static final String TAG = "DalrivoAlarm";
    /**
     * Matches the 30-second countdown in WakeCheckActivity, so the screen and the watchdog expire
     * together.
     */
    public static final long RESPONSE_TIMEOUT_MS = 30_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        escalateIfPending(context,
                intent.getLongExtra(AlarmScheduler.EXTRA_SESSION_ID, 0L),
                intent.getIntExtra(AlarmScheduler.EXTRA_CHECK_NUMBER, 0));
    }

    /**
     * Returns true only when this call claimed the check; it then cancels the remaining checks,
     * starts the alarm sound and opens AlarmRingActivity.
     */
    public static boolean escalateIfPending(Context context, long sessionId, int checkNumber) {
        if (!WakeCheckManager.claimTimedOutCheck(context, sessionId, checkNumber)) return false;
        AlarmScheduler.cancelWakeChecks(context);
        Log.i(TAG, "Wake check timed out; watchdog escalating, session="
                + sessionId + ", check=" + checkNumber);
        // Sound starts before the full-screen UI in case its launch is blocked.
        AlarmSoundService.startAlarm(context, sessionId);
        Intent activityIntent = new Intent(context, AlarmRingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(AlarmScheduler.EXTRA_SESSION_ID, sessionId);
        try {
            context.startActivity(activityIntent);
        } catch (RuntimeException error) {
            Log.w(TAG, "System deferred watchdog UI to the alarm notification", error);
        }
        // The claim already made the full alarm active, so a blocked launch still counts as
        // escalated.
        return true;
    }
}
