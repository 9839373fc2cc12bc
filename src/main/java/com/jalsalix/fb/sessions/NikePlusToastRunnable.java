/*
 * Shows the same long toast as AsyncToastRunnable but reaches it through a SaveSessionsRunnable,
 * whose plain background thread has to post UI work here.
 */
package com.jalsalix.fb.sessions;

import android.widget.Toast;

import com.jalsalix.fb.R;

class NikePlusToastRunnable implements Runnable {
    final SaveSessionsRunnable owner;

    NikePlusToastRunnable(SaveSessionsRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.fragment.getActivity(), owner.fragment.getString(R.string.session_nike_plus_unavailable), Toast.LENGTH_LONG).show();
    }
}
