/*
 * Handles any delivered broadcast by logging its action, then restoring wake checks and
 * rescheduling the alarm from saved preferences.
 */
package com.dalrivo.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "DalrivoAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is only logged and never checked, so every broadcast this receiver gets leads
        // to rescheduling.
        Log.i(TAG, "Clock state changed (" + intent.getAction() + ") — rescheduling alarm");
        AlarmScheduler.restoreWakeChecks(context);
        AlarmConfig.rescheduleFromPrefs(context);
    }
}
