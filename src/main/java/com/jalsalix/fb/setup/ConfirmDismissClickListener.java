/*
 * Dialog button handler that resets the setup activity and then closes the dialog.
 */
package com.jalsalix.fb.setup;

import android.content.DialogInterface;

class ConfirmDismissClickListener implements DialogInterface.OnClickListener
{
    final SetupActivity activity;

    ConfirmDismissClickListener(SetupActivity s)
    {
        activity = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The reset runs before the dismiss.
        activity.resetSetup();
        dialog.dismiss();
    }
}
