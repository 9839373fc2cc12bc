/*
 * Sends a click on the longest-sleep cell to the owner's callback with the longest session's id.
 * It ignores the click until the owner has both a callback and data.
 */
package com.jalsalix.fb.sessions.view;

import android.view.View;

/**
 * Handles clicks in the aggregate longest sleep cell.
 */
class SleepLongestClickListener implements View.OnClickListener
{
    final SessionOverviewSleepDetailsView owner;

    SleepLongestClickListener(SessionOverviewSleepDetailsView owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View view)
    {
        if (owner.listener != null && owner.data != null)
        {
            owner.listener.onStatClick(owner.data.longestSession);
        }
    }
}
