/*
 * Handler that backs out of the edit screen on a message whose what is 0, but only while the
 * fragment is still attached to its activity.
 */
package com.jalsalix.fb.sessions;

import android.os.Handler;
import android.os.Message;

class FinishHandler extends Handler {
    final SessionEditFragment fragment;

    FinishHandler(SessionEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        if (0 == msg.what && fragment.isAdded())
            fragment.getActivity().onBackPressed();
    }
}
