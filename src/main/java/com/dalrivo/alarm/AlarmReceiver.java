/*
 * Handles the fired alarm broadcast. If the alarm is still enabled, it books the next alarm,
 * clears pending wake checks and opens a new session. It then starts the sound and tries to open
 * the ring screen. The same session id goes to both the sound service and the screen.
 */
package com.dalrivo.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Reacts to the scheduled alarm: starts a new session, the sound and the alarm screen.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "DalrivoAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AlarmConfig.isEnabled(context)) {
            Log.i(TAG, "Ignoring stale alarm because the alarm is disabled");
            return;
        }

        // Schedule the next full alarm before any Activity/sound work.
        AlarmConfig.rescheduleFromPrefs(context);
        // A new full alarm supersedes any still-pending wake-check cycle.
        AlarmScheduler.cancelWakeChecks(context);

        long sessionId = WakeCheckManager.beginSession(context);
        Log.i(TAG, "Alarm received, session=" + sessionId);

        AlarmSoundService.startAlarm(context, sessionId);

        try {
            // NEW_TASK is needed because a receiver's Context is not an Activity. The session id
            // lets the screen check whether this session is still active.
            Intent activity = new Intent(context, AlarmRingActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(AlarmScheduler.EXTRA_SESSION_ID, sessionId);
            context.startActivity(activity);
        } catch (RuntimeException e) {
            // The system may refuse a direct activity start from a broadcast.
            Log.w(TAG, "System deferred alarm UI to the full-screen notification", e);
        }
    }
}
