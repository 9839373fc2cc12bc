/*
 * Button listener for a dialog that only cancels the dialog; the fragment it holds is never read.
 */
package com.jalsalix.fb.sessions;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final SessionEditFragment fragment;

    CancelClickListener(SessionEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
