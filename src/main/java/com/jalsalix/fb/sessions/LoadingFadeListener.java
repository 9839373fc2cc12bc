/*
 * Animation listener that keeps a loading layer visible while its fade runs and takes it out of
 * the layout once the fade ends.
 */
package com.jalsalix.fb.sessions;

import android.view.View;
import android.view.animation.Animation;

class LoadingFadeListener implements Animation.AnimationListener
{
    final SessionListFragment fragment;
    final View loadingView;

    LoadingFadeListener(SessionListFragment fragment, View loadingView)
    {
        this.fragment = fragment;
        this.loadingView = loadingView;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // GONE rather than INVISIBLE, so hideLoadingLayer skips the fade on later loads.
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
