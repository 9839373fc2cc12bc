/*
 * View click listener that dismisses the dialog it was constructed with; the held fragment plays
 * no part in the click.
 */
package com.jalsalix.fb.settings;

import android.app.Dialog;
import android.view.View;

class DialogDismissClickListener implements View.OnClickListener {
    final SettingsFragment fragment;
    final Dialog dialog;

    DialogDismissClickListener(SettingsFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
