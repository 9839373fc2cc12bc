/*
 * Animator listener that acts only at the end of the animation: a true flag leaves the
 * preference's status view VISIBLE and a false flag leaves it GONE.
 */
package com.jalsalix.fb.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

//Sets the visibility of the status view when the animation ends
class ShowViewAnimatorListener extends AnimatorListenerAdapter {
    final PrivacyPreference preference;
    /**
     * Read directly, unlike HideViewAnimatorListener, where true hides its view.
     */
    final boolean visible;

    ShowViewAnimatorListener(PrivacyPreference preference, boolean visible) {
        this.preference = preference;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        preference.statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
