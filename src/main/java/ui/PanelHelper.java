/*
 * Lays out a popup screen: the activity's window takes the panel's size, nine tenths of the
 * screen wide, over a dimmed background, so the screen shows as a popup above the one below.
 */
package ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public final class PanelHelper {
    private static final float DIM_AMOUNT = 0.6f;

    private PanelHelper() {}

    public static void setupPanel(Activity activity, View panel) {
        Window window = activity.getWindow();
        int width = activity.getResources().getDisplayMetrics().widthPixels * 9 / 10;
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(DIM_AMOUNT);
        // The panel fills the popup's width, and its own height decides the window's.
        panel.setMinimumWidth(width);
    }
}
