/*
 * Positive-button listener of the delete confirmation. It reports the click through
 * Logger.trackEvent, then starts a DeleteSessionsTask over the fragment's session ids.
 */
package com.jalsalix.fb.sessions;

import android.content.DialogInterface;

import galralio.Logger;

class DeleteClickListener implements DialogInterface.OnClickListener {
    final SessionEditFragment fragment;

    DeleteClickListener(SessionEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.trackEvent(fragment.getActivity().getApplicationContext(),
                "sessions",
                "n.click", "sessions:delete session");

        // Kept on the fragment so confirmDelete shows no second dialog until onDeleteFinished
        // clears it.
        fragment.deleteTask = fragment.new DeleteSessionsTask();
        // Boxed copy, because AsyncTask.execute takes object varargs.
        final Long[] sessions = new Long[fragment.sessionIds.length];
        for (int i = 0; i < sessions.length; i++) {
            sessions[i] = fragment.sessionIds[i];
        }
        fragment.deleteTask.execute(sessions);
    }
}
