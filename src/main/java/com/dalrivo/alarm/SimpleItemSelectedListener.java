/*
 * Adapts the spinner's two-method callback to a single lambda that receives only the selected
 * position; a cleared selection is ignored.
 */
package com.dalrivo.alarm;

import android.view.View;
import android.widget.AdapterView;

public final class SimpleItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public interface SelectionListener {
        void onSelected(int position);
    }

    private final SelectionListener listener;

    public SimpleItemSelectedListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        listener.onSelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
