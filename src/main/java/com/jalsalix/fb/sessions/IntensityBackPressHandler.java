/*
 * Handler that closes the screen when the session row is missing: message 0 triggers a back press,
 * but only while the fragment is still added to an activity.
 */
package com.jalsalix.fb.sessions;

import android.os.Handler;
import android.os.Message;

class IntensityBackPressHandler extends Handler {
    final SessionIntensityFragment fragment;

    IntensityBackPressHandler(SessionIntensityFragment fragment)
    {
        super();
        this.fragment = fragment;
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
