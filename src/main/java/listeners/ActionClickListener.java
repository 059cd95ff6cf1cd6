/*
 * A click listener that carries out one numbered action on the activity that holds the view.
 */
package listeners;

import android.app.Activity;
import android.view.View;

public class ActionClickListener implements View.OnClickListener {
    /** Closes the popup: the activity finishes. */
    private static final int ACTION_CLOSE = 4;

    private final int action;
    private final Activity activity;

    public ActionClickListener(int action, Activity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (action == ACTION_CLOSE) {
            activity.finish();
        }
    }
}
