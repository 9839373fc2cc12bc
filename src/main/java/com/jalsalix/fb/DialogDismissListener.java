/*
 * Dialog button handler that dismisses the dialog and does nothing else, whatever button index it
 * is given.
 */
package com.jalsalix.fb;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DialogDismissListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
