/*
 * Positive-button listener of the intensity warning dialog. It asks the hosting SessionsActivity
 * to open the tag screen for the first session id and the current type tag, and drops the click
 * when the fragment has no activity.
 */
package com.jalsalix.fb.sessions;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final SessionEditFragment fragment;

    ConfirmClickListener(SessionEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final SessionsActivity activity = (SessionsActivity) fragment.getActivity();
        if (null != activity) {
            activity.showSessionTag(fragment, fragment.sessionIds[0], fragment.sessionTypeTag);
        }
    }
}
