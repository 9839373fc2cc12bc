package com.jalsalix.fb.sessions;

import android.os.Handler;
import android.os.Message;

/**
 * Backs out of the screen on message 0, but only while the fragment is still added to an activity.
 */
class BackPressHandler2 extends Handler {
    final SessionIntensityFragment fragment;

    BackPressHandler2(SessionIntensityFragment sessionintensityfragment)
    {
        super();
        fragment = sessionintensityfragment;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (msg.what == 0 && fragment.isAdded())
        {
            fragment.getActivity().onBackPressed();
        }
    }
}
