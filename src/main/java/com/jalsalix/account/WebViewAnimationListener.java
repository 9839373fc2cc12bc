/*
 * Finishes the web view's fade, the reverse of LoadingAnimationListener. The view becomes GONE
 * when progress was being shown and VISIBLE when progress was being hidden.
 */
package com.jalsalix.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class WebViewAnimationListener extends AnimatorListenerAdapter {
    final LoginActivity activity;
    final boolean visible;

    WebViewAnimationListener(LoginActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.webView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
}
