/*
 * Dialog button handler that only dismisses the clicked dialog; the activity reference it stores
 * is not read in onClick.
 */
package com.jalsalix.fb.sessions;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener
{
    final SessionsActivity activity;

    DismissDialogListener(SessionsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }
}
