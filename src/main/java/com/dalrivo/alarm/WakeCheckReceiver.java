/*
 * Handles the broadcast for one scheduled wake check. It opens the check with markCheckStarted,
 * arms the response timeout, starts the check sound and then tries to show WakeCheckActivity. The
 * check must be open before the timeout can later claim it. The timeout is armed before the UI
 * launch, so a blocked launch still ends in escalation.
 */
package com.dalrivo.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WakeCheckReceiver extends BroadcastReceiver {

    private static final String TAG = "DalrivoAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras default to 0, which fails the session test in markCheckStarted, so
        // nothing is scheduled.
        long sessionId = intent.getLongExtra(AlarmScheduler.EXTRA_SESSION_ID, 0L);
        int checkNumber = intent.getIntExtra(AlarmScheduler.EXTRA_CHECK_NUMBER, 0);
        // False covers a stale session, a user already awake, an out-of-range number, another open
        // check or a failed write.
        if (!WakeCheckManager.markCheckStarted(context, sessionId, checkNumber)) {
            Log.i(TAG, "Wake check skipped because its session is complete or stale");
            return;
        }
        Log.i(TAG, "Wake check #" + checkNumber + " triggered, session=" + sessionId);
        AlarmScheduler.scheduleWakeCheckTimeout(context, sessionId, checkNumber,
                WakeCheckTimeoutReceiver.RESPONSE_TIMEOUT_MS);

        // Sound starts before the UI so the check stays audible if the
        // activity launch is blocked.
        AlarmSoundService.startWakeCheck(context, sessionId, checkNumber);

        // A receiver has no task of its own, so NEW_TASK is needed; SINGLE_TOP reuses an instance
        // already on top.
        Intent activityIntent = new Intent(context, WakeCheckActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(AlarmScheduler.EXTRA_SESSION_ID, sessionId)
                .putExtra(AlarmScheduler.EXTRA_CHECK_NUMBER, checkNumber);
        try {
            context.startActivity(activityIntent);
        } catch (RuntimeException error) {
            // A blocked launch must not undo the timeout armed above.
            Log.w(TAG, "System deferred wake-check UI to the notification", error);
        }
    }
}
