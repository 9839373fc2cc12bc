/*
 * Drives a slide-to-unlock bar on the progress screen: letting go past 95 shows the stop and
 * cancel controls, hides the slider and clears the locked flag, while letting go short of that
 * brings the hint text back.
 */
package com.jalsalix.fb.sessions;

import android.view.View;
import android.widget.SeekBar;

class SessionSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final SessionProgressActivity activity;

    SessionSeekBarListener(SessionProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The test is strictly greater than 95, so letting go at exactly 95 keeps the screen
        // locked.
        if (seekBar.getProgress() > 95) {
            activity.stopAndLockLayout.setVisibility(View.VISIBLE);
            activity.cancelButton.setVisibility(View.VISIBLE);
            activity.unlockSlideLayout.setVisibility(View.GONE);
            activity.locked = false;

        } else {
            activity.sliderText.setVisibility(View.VISIBLE);
        }
        // The bar snaps back to 0 after both outcomes.
        seekBar.setProgress(0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The hint text is hidden while the user drags.
        activity.sliderText.setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Nothing to do here
    }
}
