/*
 * Checks AlarmPolicy.nextTriggerMillis as a pure function of the current instant, an hour and
 * minute, and a time zone. UTC keeps every expected instant fixed.
 */
package com.dalrivo.alarm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AlarmPolicyTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * clear() zeroes the seconds and milliseconds, so the built instants compare exactly. The
     * month is the zero-based Calendar constant.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = new GregorianCalendar(UTC);
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void laterTimeRingsToday() {
        assertEquals(at(2026, Calendar.MARCH, 10, 7, 30),
                AlarmPolicy.nextTriggerMillis(at(2026, Calendar.MARCH, 10, 6, 0), 7, 30, UTC));
    }

    @Test
    public void exactMatchOrEarlierTimeMovesToTomorrow() {
        // At exactly 7:30 a 7:30 alarm goes to the next day. At 7:30:59 a 7:00 alarm, already
        // past, does the same.
        long now = at(2026, Calendar.MARCH, 10, 7, 30);
        assertEquals(at(2026, Calendar.MARCH, 11, 7, 30), AlarmPolicy.nextTriggerMillis(now, 7, 30, UTC));
        assertEquals(at(2026, Calendar.MARCH, 11, 7, 0), AlarmPolicy.nextTriggerMillis(now + 59_000, 7, 0, UTC));
    }

    @Test
    public void tomorrowRollsMonthAndYearOver() {
        // At 23:00 on 31 December, a 6:00 alarm lands on 1 January of the next year.
        assertEquals(at(2027, Calendar.JANUARY, 1, 6, 0),
                AlarmPolicy.nextTriggerMillis(at(2026, Calendar.DECEMBER, 31, 23, 0), 6, 0, UTC));
    }
}
