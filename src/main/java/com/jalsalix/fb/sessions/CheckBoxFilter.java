package com.jalsalix.fb.sessions;

import android.view.View;
import android.widget.CheckBox;

import com.jalsalix.fb.ui.ViewFinder;

/**
 * Filters views so only checkboxes are returned.
 */
class CheckBoxFilter extends ViewFinder.ViewMatcher {

    /** The callback that owns this filter. */
    final SessionListActionCallback owner;

    CheckBoxFilter(SessionListActionCallback owner) {
        this.owner = owner;
    }

    @Override
    public boolean matches(View arg0) {
        // Subclasses of CheckBox also match; the owner field is not used here.
        return arg0 instanceof CheckBox;
    }
}
