/*
 * Click handler for the start button that forwards the tap to SessionListFragment.startSession,
 * the same action as the menu item.
 */
package com.jalsalix.fb.sessions;

import android.view.View;

class StartSessionClickListener implements View.OnClickListener
{
    final SessionListFragment fragment;

    StartSessionClickListener(SessionListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        fragment.startSession();
    }
}
