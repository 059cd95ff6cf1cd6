/*
 * Shows a popup screen from the privacypopup layout, sets up its panel, wires the close button and
 * fills in a version label.
 */
package com.dalrivo.alarm;

import listeners.ActionClickListener;
import ui.PanelHelper;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PrivacyActivity extends Activity {
	public static final int DEFAULT_STATE = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacypopup);
		// This must follow setContentView, because findViewById only finds views in the layout
		// already set.
		PanelHelper.setupPanel(this, findViewById(R.id.parentPanel));
		findViewById(R.id.close_button).setOnClickListener(new ActionClickListener(4, this));
		((TextView) findViewById(R.id.label_version)).setText(getString(R.string.label_version, "6.0", 7));
	}
}
