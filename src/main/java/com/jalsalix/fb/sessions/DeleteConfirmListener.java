package com.jalsalix.fb.sessions;

import android.content.DialogInterface;

/** Listener to confirm the delete action. */
class DeleteConfirmListener implements DialogInterface.OnClickListener {

    /** Reference to the callback owner. */
    final SessionListActionCallback callback;

    DeleteConfirmListener(SessionListActionCallback sessionListActionCallback) {
        this.callback = sessionListActionCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Deletion runs before the selection is cleared; swapping these calls would leave the
        // selection empty when deleteSelected runs.
        callback.owner.deleteSelected();
        callback.owner.finishActionMode();
    }
}
