/*
 * Sends a click on the most-intense cell to the owner's callback with that session's id. It
 * ignores the click until the owner has both a callback and data.
 */
package com.jalsalix.fb.sessions.view;

import android.view.View;

/**
 * Handles clicks in the aggregate most intense session cell.
 */
class MostIntenseClickListener implements View.OnClickListener
{
    final SessionOverviewDetailsView owner;

    MostIntenseClickListener(SessionOverviewDetailsView owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View view)
    {
        if (owner.listener != null && owner.data != null)
        {
            owner.listener.onStatClick(owner.data.mostIntenseSession);
        }
    }
}
