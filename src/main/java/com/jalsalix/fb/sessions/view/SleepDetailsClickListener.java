/*
 * On click, reports the shortest session from the sleep details view's current data to its stat
 * listener.
 */
package com.jalsalix.fb.sessions.view;

import android.view.View;

class SleepDetailsClickListener implements View.OnClickListener
{
    final SessionOverviewSleepDetailsView sleepDetailsView;

    SleepDetailsClickListener(SessionOverviewSleepDetailsView sleepDetailsView_)
    {
        sleepDetailsView = sleepDetailsView_;
    }

    @Override
    public void onClick(View view)
    {
        // Listener and data are both read at click time; if either is null the click is ignored.
        if (sleepDetailsView.listener != null && sleepDetailsView.data != null)
        {
            sleepDetailsView.listener.onStatClick(sleepDetailsView.data.shortestSession);
        }
    }
}
