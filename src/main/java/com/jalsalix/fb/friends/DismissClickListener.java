/*
 * Dialog button handler that, whichever button was pressed, simply dismisses the dialog and does
 * nothing else.
 */
package com.jalsalix.fb.friends;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final FriendsActivity activity;

    DismissClickListener(FriendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
