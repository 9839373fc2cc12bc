/*
 * Finishes a fade of LoginActivity's loading view. When the animation ends, the view is left
 * VISIBLE if it was being shown and GONE if it was being hidden.
 */
package com.jalsalix.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class LoadingAnimationListener extends AnimatorListenerAdapter {
    final LoginActivity activity;
    final boolean visible;

    LoadingAnimationListener(LoginActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }


    @Override
    public void onAnimationEnd(Animator animation) {
        activity.loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
