/*
 * Confirm button listener for the disconnect dialog: it first has the fragment reset and show
 * setup, then dismisses the dialog.
 */
package com.jalsalix.fb.settings;

import android.content.DialogInterface;

class DisconnectDialogOkListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    DisconnectDialogOkListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.resetAndShowSetup();
        dialog.dismiss();
    }
}
