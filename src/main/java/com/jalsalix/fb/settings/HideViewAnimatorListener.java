/*
 * Animator listener that, when the animation ends, sets the privacy preference's settings table to
 * GONE if the flag it was built with is true and to VISIBLE if it is false.
 */
package com.jalsalix.fb.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideViewAnimatorListener extends AnimatorListenerAdapter {
    final PrivacyPreference preference;
    /**
     * True means the table ends hidden, the reverse of how ShowViewAnimatorListener reads its
     * flag.
     */
    final boolean visible;

    HideViewAnimatorListener(PrivacyPreference preference, boolean visible) {
        this.preference = preference;
        this.visible = visible;
    }

    //Hides the settings table when the animation ends, shows it otherwise
    @Override
    public void onAnimationEnd(Animator animation) {
        preference.settingsTable.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
}
