/*
 * Dismisses the given InfoDialog whenever the view it is attached to is clicked.
 */
package com.jalsalix.fb.profile;

import android.view.View;

class InfoDialogDismissListener implements View.OnClickListener {
    final InfoDialog dialog;

    InfoDialogDismissListener(InfoDialog d) {
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
