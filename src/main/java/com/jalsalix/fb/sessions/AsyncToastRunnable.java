/*
 * Shows the message saying session data is unavailable, as a long toast. It reaches the activity
 * and the string through the fragment held by the SaveSessionsTask that posts it to the UI thread.
 */
package com.jalsalix.fb.sessions;

import android.widget.Toast;

import com.jalsalix.fb.R;

class AsyncToastRunnable implements Runnable {
    final SessionEditFragment.SaveSessionsTask owner;

    AsyncToastRunnable(SessionEditFragment.SaveSessionsTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.fragment.getActivity(), owner.fragment.getString(R.string.session_nike_plus_unavailable), Toast.LENGTH_LONG).show();
    }
}
