/*
 * Dialog button handler that moves the activity to its main screen through goToMain and then
 * dismisses the dialog.
 */
package com.jalsalix.fb.friends;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final FriendsActivity activity;

    ConfirmClickListener(FriendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.goToMain();
        dialog.dismiss();
    }
}
