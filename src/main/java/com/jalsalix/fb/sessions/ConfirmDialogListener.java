/*
 * Dialog button handler that sends the owning SessionsActivity back to its main screen through
 * returnToMain and then dismisses the dialog.
 */
package com.jalsalix.fb.sessions;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener
{
    final SessionsActivity activity;

    ConfirmDialogListener(SessionsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        activity.returnToMain();
        dialogInterface.dismiss();
    }
}
