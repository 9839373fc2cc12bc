package com.jalsalix.fb.sessions;

import android.os.Handler;
import android.os.Message;

/**
 * Back press handler when the user is viewing a session and it has been deleted.
 */
class BackPressHandler extends Handler {

    /** The fragment being managed by this handler. */
    final SessionSingleFragment fragment;

    BackPressHandler(SessionSingleFragment sessionSingleFragment) {
        this.fragment = sessionSingleFragment;
    }

    @Override
    public void handleMessage(Message msg) {
        // Acts only on message 0 while the fragment is attached, since getActivity() is null after
        // detach.
        if (msg.what == 0 && fragment.isAdded())
            fragment.getActivity().onBackPressed();
    }
}
