/*
 * Checks AlarmConfig's saved settings under Robolectric on the shared test application. One test
 * covers which tone values are kept, and the other checks that rescheduling from saved preferences
 * schedules nothing once the alarm is disabled.
 */
package com.dalrivo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setToneStoresOnlyTheTwoTones() {
        // "system" is kept as given, while an unknown name such as "siren" reads back as
        // "melodic".
        AlarmConfig.setTone(app, "system");
        assertEquals("system", AlarmConfig.getTone(app));
        AlarmConfig.setTone(app, "siren");
        assertEquals("melodic", AlarmConfig.getTone(app));
        // "system" is stored again first, so reading "melodic" afterwards shows that null replaces
        // a kept value rather than being ignored.
        AlarmConfig.setTone(app, "system");
        AlarmConfig.setTone(app, null);
        assertEquals("melodic", AlarmConfig.getTone(app));
    }

    @Test
    public void rescheduleDoesNothingWhileDisabled() {
        AlarmConfig.save(app, 6, 0);
        AlarmConfig.disable(app);
        // A saved 6:00 time alone must not produce an alarm: the disabled flag wins, so the shadow
        // AlarmManager stays empty.
        AlarmConfig.rescheduleFromPrefs(app);
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }
}
