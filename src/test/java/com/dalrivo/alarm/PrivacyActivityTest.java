/*
 * Opens the privacy popup under Robolectric and checks its window size and dimming, its version
 * label, and that the close button finishes it.
 */
package com.dalrivo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    @Test
    public void popupShowsItsPanelAndVersionAndClosesOnTheButton() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class);
        Activity activity = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();

        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        // The window is expected to be nine tenths of the display width in integer pixels; on a
        // 320-pixel-wide display that is 320 * 9 / 10 = 288.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 9 / 10, window.width);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        // The panel's minimum width is expected to equal that same computed window width.
        assertEquals(window.width, activity.findViewById(R.id.parentPanel).getMinimumWidth());
        assertEquals("Version 6.0 (7)", ((TextView) activity.findViewById(R.id.label_version)).getText().toString());

        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
