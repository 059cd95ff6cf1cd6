/*
 * Keeps the state of a wake session in one SharedPreferences file: the active session id, the
 * pending check and whether it is open, the count of completed checks, the awake and full-alarm
 * flags, and the saved check schedule. beginSession resets everything, markCheckStarted opens one
 * check at a time, and exactly one of confirmCheck or claimTimedOutCheck closes it, because both
 * require the check to still be open. Every mutator first compares the given id with the stored
 * session, so broadcasts from an older session change nothing. Most writes use commit, which
 * finishes synchronously and returns whether the write succeeded.
 */
package com.dalrivo.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class WakeCheckManager {

    private static final String PREFS = "dalrivo_alarm_prefs";
    private static final String KEY_AWAKE_CONFIRMED = "awake_confirmed";
    private static final String KEY_AWAKE_TIMESTAMP = "awake_timestamp";
    private static final String KEY_ACTIVE_SESSION = "active_wake_session";
    private static final String KEY_CHECK_ACTIVE = "wake_check_active";
    private static final String KEY_PENDING_CHECK = "pending_wake_check";
    private static final String KEY_COMPLETED_CHECK = "completed_wake_check";
    private static final String KEY_FULL_ALARM_ACTIVE = "full_alarm_active";
    private static final String KEY_SCHEDULE_SESSION = "wake_schedule_session";
    private static final String KEY_SCHEDULE_BOOT = "wake_schedule_boot";
    private static final String KEY_SCHEDULE_WALL_PREFIX = "wake_schedule_wall_";
    private static final String KEY_SCHEDULE_ELAPSED_PREFIX = "wake_schedule_elapsed_";

    /**
     * The session id is the wall-clock time in milliseconds, so two sessions begun in the same
     * millisecond would share an id. Starting a session clears all progress and raises the
     * full-alarm flag.
     */
    public static long beginSession(Context context) {
        long sessionId = System.currentTimeMillis();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_AWAKE_CONFIRMED, false)
                .putLong(KEY_AWAKE_TIMESTAMP, 0)
                .putLong(KEY_ACTIVE_SESSION, sessionId)
                .putInt(KEY_COMPLETED_CHECK, 0)
                .putInt(KEY_PENDING_CHECK, 0)
                .putBoolean(KEY_CHECK_ACTIVE, false)
                .putBoolean(KEY_FULL_ALARM_ACTIVE, true)
                .commit();
        return sessionId;
    }

    /**
     * Marks the user awake without touching the check counters; apply updates memory at once and
     * writes to disk in the background.
     */
    public static void confirmAwake(Context context, long sessionId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sessionId != getActiveSession(context)) return;
        prefs.edit()
                .putBoolean(KEY_AWAKE_CONFIRMED, true)
                .putLong(KEY_AWAKE_TIMESTAMP, System.currentTimeMillis())
                .putBoolean(KEY_CHECK_ACTIVE, false)
                .putBoolean(KEY_FULL_ALARM_ACTIVE, false)
                .apply();
    }

    /** Clears alarm UI state without declaring the user awake. */
    public static void markFullAlarmDismissed(Context context, long sessionId) {
        // Only the full-alarm flag is cleared; the awake flag and check progress stay as they
        // were.
        if (sessionId != getActiveSession(context)) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_FULL_ALARM_ACTIVE, false).commit();
    }

    public static boolean isFullAlarmActive(Context context, long sessionId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Without a stored session the active id reads 0, so this guard keeps an id of 0 from
        // matching.
        return sessionId > 0
                && sessionId == getActiveSession(context)
                && prefs.getBoolean(KEY_FULL_ALARM_ACTIVE, false);
    }

    public static boolean markCheckStarted(Context context, long sessionId, int checkNumber) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only one check may be open at a time; a second broadcast while one is open is refused.
        if (!shouldRunCheck(context, sessionId, checkNumber)
                || prefs.getBoolean(KEY_CHECK_ACTIVE, false)) return false;
        // Returning the commit result means a failed write also counts as not started.
        return prefs.edit()
                .putInt(KEY_PENDING_CHECK, checkNumber)
                .putBoolean(KEY_CHECK_ACTIVE, true)
                .commit();
    }

    /**
     * Records one explicit confirmation. The user counts as awake only once
     * the last check of the alarm policy has been confirmed.
     */
    public static boolean confirmCheck(Context context, long sessionId, int checkNumber) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Requires the same session, an open check and a matching pending number; after
        // claimTimedOutCheck closes the check, a late tap fails here.
        if (sessionId != getActiveSession(context)
                || !prefs.getBoolean(KEY_CHECK_ACTIVE, false)
                || prefs.getInt(KEY_PENDING_CHECK, -1) != checkNumber) return false;
        // Taking the maximum keeps progress from going backwards. With 3 policy checks, confirming
        // check 2 stores 2 and leaves the user not awake; confirming check 3 sets awake with a
        // timestamp.
        int completed = Math.max(prefs.getInt(KEY_COMPLETED_CHECK, 0), checkNumber);
        boolean complete = completed >= AlarmPolicy.WAKE_CHECK_MINUTES.length;
        return prefs.edit()
                .putInt(KEY_COMPLETED_CHECK, completed)
                .putBoolean(KEY_CHECK_ACTIVE, false)
                .putBoolean(KEY_AWAKE_CONFIRMED, complete)
                .putLong(KEY_AWAKE_TIMESTAMP, complete ? System.currentTimeMillis() : 0L)
                .commit();
    }

    /**
     * Resolves an unanswered wake check for the watchdog. A later button tap
     * cannot claim the same attempt after this returns true.
     */
    public static boolean claimTimedOutCheck(Context context, long sessionId, int checkNumber) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Also refuses once the user is confirmed awake, so a timeout arriving after the final
        // confirmation changes nothing.
        if (sessionId != getActiveSession(context)
                || prefs.getBoolean(KEY_AWAKE_CONFIRMED, false)
                || !prefs.getBoolean(KEY_CHECK_ACTIVE, false)
                || prefs.getInt(KEY_PENDING_CHECK, -1) != checkNumber) {
            return false;
        }
        return prefs.edit()
                .putBoolean(KEY_CHECK_ACTIVE, false)
                .putInt(KEY_PENDING_CHECK, 0)
                // A missed wake check resets the progress of completed checks.
                .putInt(KEY_COMPLETED_CHECK, 0)
                .putBoolean(KEY_FULL_ALARM_ACTIVE, true)
                .commit();
    }

    /**
     * Reads the flag for whatever session is stored, without comparing ids.
     */
    public static boolean isAwakeConfirmed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_AWAKE_CONFIRMED, false);
    }

    public static long getActiveSession(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_ACTIVE_SESSION, 0L);
    }

    /** A check may run only while its session is current and not yet confirmed. */
    public static boolean shouldRunCheck(Context context, long sessionId) {
        // An id of 0 or below is never a valid session, even when nothing is stored.
        return sessionId > 0
                && sessionId == getActiveSession(context)
                && !isAwakeConfirmed(context);
    }

    /** Numbered checks must lie beyond the completed ones and within the policy. */
    public static boolean shouldRunCheck(Context context, long sessionId, int checkNumber) {
        // For example, with 1 check completed and 3 in the policy, check 1 is refused, checks 2
        // and 3 run and check 4 is refused. Test checks (0 or below) skip the range test.
        if (!shouldRunCheck(context, sessionId)) return false;
        if (checkNumber <= 0) return true;
        int completed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_COMPLETED_CHECK, 0);
        return checkNumber > completed && checkNumber <= AlarmPolicy.WAKE_CHECK_MINUTES.length;
    }

    public static boolean isFinalCheck(int checkNumber) {
        // Any number at or past the policy length counts as final.
        return checkNumber >= AlarmPolicy.WAKE_CHECK_MINUTES.length;
    }

    /** Persists wall and elapsed times of every check together with the current boot count. */
    public static void saveWakeCheckSchedule(Context context, long sessionId,
            long[] wallTimes, long[] elapsedTimes) {
        // Both arrays need at least one entry per policy check, or the loop throws
        // ArrayIndexOutOfBoundsException; extra entries are ignored. The boot count is saved so a
        // reboot can be detected later.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE).edit()
                .putLong(KEY_SCHEDULE_SESSION, sessionId)
                .putInt(KEY_SCHEDULE_BOOT, getBootCount(context));
        for (int i = 0; i < AlarmPolicy.WAKE_CHECK_MINUTES.length; i++) {
            editor.putLong(KEY_SCHEDULE_WALL_PREFIX + i, wallTimes[i]);
            editor.putLong(KEY_SCHEDULE_ELAPSED_PREFIX + i, elapsedTimes[i]);
        }
        editor.commit();
    }

    /**
     * Removes exactly the keys that saveWakeCheckSchedule writes, using the same index range.
     */
    public static void clearWakeCheckSchedule(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE).edit()
                .remove(KEY_SCHEDULE_SESSION)
                .remove(KEY_SCHEDULE_BOOT);
        for (int i = 0; i < AlarmPolicy.WAKE_CHECK_MINUTES.length; i++) {
            editor.remove(KEY_SCHEDULE_WALL_PREFIX + i);
            editor.remove(KEY_SCHEDULE_ELAPSED_PREFIX + i);
        }
        editor.commit();
    }

    /**
     * Returns 0 when no schedule is saved.
     */
    public static long getScheduledSession(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_SCHEDULE_SESSION, 0L);
    }

    /**
     * The index matches the loop position used when saving; a missing entry reads as 0.
     */
    public static long getScheduledWallTime(Context context, int checkIndex) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_SCHEDULE_WALL_PREFIX + checkIndex, 0L);
    }

    public static long getScheduledElapsedTime(Context context, int checkIndex) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_SCHEDULE_ELAPSED_PREFIX + checkIndex, 0L);
    }

    /**
     * Returns false when no schedule is saved, when the boot count was unavailable at save time,
     * or after a reboot.
     */
    public static boolean scheduleWasCreatedThisBoot(Context context) {
        int savedBoot = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_SCHEDULE_BOOT, -1);
        return savedBoot >= 0 && savedBoot == getBootCount(context);
    }

    public static boolean isCheckActive(Context context, long sessionId, int checkNumber) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sessionId == getActiveSession(context)
                && prefs.getBoolean(KEY_CHECK_ACTIVE, false)
                && prefs.getInt(KEY_PENDING_CHECK, -1) == checkNumber;
    }

    /**
     * Returns -1 for another session or when no check is open; otherwise it returns the pending
     * number.
     */
    public static int getActiveCheckNumber(Context context, long sessionId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sessionId != getActiveSession(context)
                || !prefs.getBoolean(KEY_CHECK_ACTIVE, false)) return -1;
        return prefs.getInt(KEY_PENDING_CHECK, -1);
    }

    private static int getBootCount(Context context) {
        // Falls back to -1 when the setting is unavailable.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }
}
