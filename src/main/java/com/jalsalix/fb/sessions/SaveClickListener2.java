package com.jalsalix.fb.sessions;

import android.view.View;

/**
 * Save action for the edit target; it submits the typed name.
 */
class SaveClickListener2 implements View.OnClickListener
{
    final SessionTagFragment owner;

    SaveClickListener2(SessionTagFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View view)
    {
        owner.submitTag();
    }
}
