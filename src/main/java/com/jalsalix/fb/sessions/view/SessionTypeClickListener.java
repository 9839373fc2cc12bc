/*
 * Forwards the values bound at construction to the owning view's callback on each click.
 */
package com.jalsalix.fb.sessions.view;

import android.content.ContentValues;
import android.view.View;

class SessionTypeClickListener implements View.OnClickListener
{
    final SessionTypeView sessionTypeView;
    final ContentValues values;

    SessionTypeClickListener(SessionTypeView sessionTypeView_, ContentValues values_)
    {
        sessionTypeView = sessionTypeView_;
        values = values_;
    }

    @Override
    public void onClick(View view)
    {
        // The callback is read at click time; when it is null the click does nothing.
        if (sessionTypeView.callback != null)
        {
            sessionTypeView.callback.onSessionClick(values);
        }
    }
}
