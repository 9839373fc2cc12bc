/*
 * Forwards the values bound at construction to the single session view's callback on each click.
 */
package com.jalsalix.fb.sessions.view;

import android.content.ContentValues;
import android.view.View;

class SingleSessionClickListener implements View.OnClickListener
{
    final SingleSessionView singleSessionView;
    final ContentValues values;

    SingleSessionClickListener(SingleSessionView singleSessionView_, ContentValues values_)
    {
        singleSessionView = singleSessionView_;
        values = values_;
    }

    @Override
    public void onClick(View view)
    {
        // The callback is read at click time, so later changes apply; when null the click does
        // nothing.
        if (singleSessionView.callback != null)
        {
            singleSessionView.callback.onSessionClick(values);
        }
    }
}
