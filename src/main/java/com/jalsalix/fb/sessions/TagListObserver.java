/*
 * Data set observer that refreshes the tag picker's empty state each time the adapter reports a
 * change.
 */
package com.jalsalix.fb.sessions;

import android.database.DataSetObserver;

class TagListObserver extends DataSetObserver
{
    final SessionTagFragment owner;

    TagListObserver(SessionTagFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onChanged()
    {
        owner.updateEmptyState();
    }
}
