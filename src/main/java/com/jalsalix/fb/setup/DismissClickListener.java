/*
 * Dialog button handler that only closes the dialog, leaving the stored activity and the setup
 * state untouched.
 */
package com.jalsalix.fb.setup;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener
{
    final SetupActivity activity;

    DismissClickListener(SetupActivity s)
    {
        activity = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
