package com.jalsalix.fb.sessions;

import android.content.DialogInterface;

/** Listener to cancel the delete action. */
class DeleteCancelListener implements DialogInterface.OnClickListener {

    /** Reference to the callback owner. */
    final SessionListActionCallback callback;

    DeleteCancelListener(SessionListActionCallback sessionListActionCallback) {
        this.callback = sessionListActionCallback;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // Cancelling only drops the selection; no session is deleted.
        callback.owner.finishActionMode();
    }
}
