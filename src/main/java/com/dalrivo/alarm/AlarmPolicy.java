/*
 * Computes alarm trigger times with plain Calendar arithmetic and no Android classes.
 */
package com.dalrivo.alarm;

import java.util.Calendar;
import java.util.TimeZone;

/** Pure scheduling rules that can be tested without Android framework mocks. */
public final class AlarmPolicy {
    public static final int[] WAKE_CHECK_MINUTES = {3, 5, 10};

    private AlarmPolicy() {}

    /**
     * Returns the next alarm time. A same-day time equal to or earlier than
     * {@code nowMillis} moves to tomorrow.
     */
    public static long nextTriggerMillis(long nowMillis, int hourOfDay, int minute, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(nowMillis);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Using <= sends an exact match to tomorrow. With now at 07:30, a 07:00 alarm moves to
        // 07:00 the next day. Adding to DAY_OF_YEAR rolls month and year over.
        if (calendar.getTimeInMillis() <= nowMillis) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }
}
