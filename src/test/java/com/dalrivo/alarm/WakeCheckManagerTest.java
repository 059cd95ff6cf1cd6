/*
 * Calls WakeCheckManager directly on a session begun per test to check its rules: calls for an
 * older session change nothing, only one check is open at a time, confirming and timing out a
 * check exclude each other, and only confirming the final check marks the user awake.
 */
package com.dalrivo.alarm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeCheckManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final long session = WakeCheckManager.beginSession(app);

    /**
     * Opens and confirms a check, asserting that both steps are accepted.
     */
    private void answer(int checkNumber) {
        assertTrue(WakeCheckManager.markCheckStarted(app, session, checkNumber));
        assertTrue(WakeCheckManager.confirmCheck(app, session, checkNumber));
    }

    @Test
    public void olderSessionChangesNothing() {
        long older = session - 1;
        assertFalse(WakeCheckManager.markCheckStarted(app, older, 1));
        // Neither call may touch the current session, which still reports its full alarm as active
        // afterwards.
        WakeCheckManager.confirmAwake(app, older);
        WakeCheckManager.markFullAlarmDismissed(app, older);

        assertFalse(WakeCheckManager.isAwakeConfirmed(app));
        assertTrue(WakeCheckManager.isFullAlarmActive(app, session));
        assertFalse(WakeCheckManager.isFullAlarmActive(app, older));
    }

    @Test
    public void onlyOneCheckIsOpenAtATime() {
        assertTrue(WakeCheckManager.markCheckStarted(app, session, 1));
        assertFalse(WakeCheckManager.markCheckStarted(app, session, 2));
    }

    @Test
    public void confirmationAndTimeoutExcludeEachOtherAndATimeoutResetsProgress() {
        answer(1);
        // Once check 1 is confirmed, its timeout can no longer be claimed.
        assertFalse(WakeCheckManager.claimTimedOutCheck(app, session, 1));

        assertTrue(WakeCheckManager.markCheckStarted(app, session, 2));
        assertTrue(WakeCheckManager.claimTimedOutCheck(app, session, 2));
        // After the timeout of check 2 is claimed, confirming it is refused; progress falls back
        // so check 1 may run again, and the full alarm is active.
        assertFalse(WakeCheckManager.confirmCheck(app, session, 2));
        assertTrue(WakeCheckManager.shouldRunCheck(app, session, 1));
        assertTrue(WakeCheckManager.isFullAlarmActive(app, session));
    }

    @Test
    public void onlyTheFinalCheckMarksTheUserAwake() {
        answer(2);
        assertFalse(WakeCheckManager.isAwakeConfirmed(app));
        answer(3);
        assertTrue(WakeCheckManager.isAwakeConfirmed(app));
        // Once the user is confirmed awake, even check number 0 is refused, though a running
        // session accepts it.
        assertFalse(WakeCheckManager.shouldRunCheck(app, session, 0));
    }

    @Test
    public void checkNumbersLieBeyondTheAnsweredOnesAndWithinThePolicy() {
        answer(1);
        assertFalse(WakeCheckManager.shouldRunCheck(app, session, 1));
        assertTrue(WakeCheckManager.shouldRunCheck(app, session, 2));
        assertTrue(WakeCheckManager.shouldRunCheck(app, session, 3));
        // Of three checks, 1 is already answered and 4 lies beyond the last, so only 2 and 3
        // qualify.
        assertFalse(WakeCheckManager.shouldRunCheck(app, session, 4));
        assertTrue(WakeCheckManager.shouldRunCheck(app, session, 0));
    }
}
