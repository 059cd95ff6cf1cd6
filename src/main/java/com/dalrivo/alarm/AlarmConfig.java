/*
 * Keeps the settings for one alarm in a private SharedPreferences file: an enabled flag, the hour
 * and minute, a tone and a wake-check toggle. Every method opens the same file by name, so a value
 * written in one call is read back by any later call. Writes use apply(), which changes the
 * in-memory copy at once and saves to disk in the background. Two methods call into
 * AlarmScheduler.
 */
package com.dalrivo.alarm;

import android.content.Context;

/**
 * Small preference store for the single alarm Dalrivo supports.
 */
public class AlarmConfig {
    private static final String PREFS = "dalrivo_alarm_prefs";
    private static final String KEY_ENABLED = "alarm_enabled";
    private static final String KEY_HOUR = "alarm_hour";
    private static final String KEY_MINUTE = "alarm_minute";
    private static final String KEY_TONE = "alarm_tone";
    private static final String KEY_WAKE_CHECKS = "wake_checks_enabled";

    public static final String TONE_MELODIC = "melodic";
    public static final String TONE_SYSTEM = "system";

    /**
     * Saving a time always re-enables the alarm. disable() clears only the flag, so the last hour
     * and minute stay readable.
     */
    public static void save(Context context, int hour, int minute) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, true)
                .putInt(KEY_HOUR, hour)
                .putInt(KEY_MINUTE, minute)
                .apply();
    }

    public static void disable(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, false)
                .apply();
    }

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    public static int getHour(Context context) {
        // With nothing stored, the alarm time reads as 07:00.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_HOUR, 7);
    }

    public static int getMinute(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_MINUTE, 0);
    }

    public static boolean areWakeChecksEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_WAKE_CHECKS, true);
    }

    public static void setWakeChecksEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_WAKE_CHECKS, enabled)
                .apply();
        // Turning checks on schedules nothing here; only turning them off acts on pending ones.
        if (!enabled) AlarmScheduler.cancelWakeChecks(context);
    }

    public static String getTone(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TONE, TONE_MELODIC);
    }

    public static void setTone(Context context, String tone) {
        // Any value other than the system tone, null included, is stored as the melodic tone, so
        // this method never writes anything else.
        String safeTone = TONE_SYSTEM.equals(tone) ? TONE_SYSTEM : TONE_MELODIC;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_TONE, safeTone)
                .apply();
    }

    public static void rescheduleFromPrefs(Context context) {
        // Does nothing while the alarm is disabled. Otherwise it schedules the stored time,
        // falling back to 07:00 when no time was saved.
        if (!isEnabled(context)) return;
        AlarmScheduler.scheduleAlarm(context, getHour(context), getMinute(context));
    }
}
