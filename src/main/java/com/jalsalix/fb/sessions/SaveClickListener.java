/*
 * Click listener of the Save action view in the options menu; startSave ignores repeated taps
 * while a save is running.
 */
package com.jalsalix.fb.sessions;

import android.view.View;

class SaveClickListener implements View.OnClickListener {
    final SessionEditFragment fragment;

    SaveClickListener(SessionEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View ev) {
        fragment.startSave();
    }
}
