/*
 * Dialog button listener that only dismisses the dialog passed to it, whichever button index was
 * pressed.
 */
package com.jalsalix.fb.settings;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    DialogDismissListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
