/*
 * Dialog button handler that runs the activity's logout-and-setup flow and then dismisses the
 * dialog.
 */
package com.jalsalix.fb;

import android.content.DialogInterface;

class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    LogoutConfirmListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.logoutAndSetup();
        dialog.dismiss();
    }
}
