/*
 * Click handler for the save action view that submits the typed tag through
 * SessionTagFragment.submitTag.
 */
package com.jalsalix.fb.sessions;

import android.view.View;

class TagSaveClickListener implements View.OnClickListener
{
    final SessionTagFragment owner;

    TagSaveClickListener(SessionTagFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View view)
    {
        owner.submitTag();
    }
}
