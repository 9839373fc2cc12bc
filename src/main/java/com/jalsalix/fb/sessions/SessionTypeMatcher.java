/*
 * Matcher for the overlay list view that accepts a view exactly when it is a SessionTypeView; the
 * stored fragment is not read.
 */
package com.jalsalix.fb.sessions;

import android.view.View;

import com.jalsalix.fb.sessions.view.SessionTypeView;
import com.jalsalix.fb.ui.ViewFinder;

class SessionTypeMatcher extends ViewFinder.ViewMatcher
{
    final SessionListFragment fragment;

    SessionTypeMatcher(SessionListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean matches(View view)
    {
        return view instanceof SessionTypeView;
    }
}
