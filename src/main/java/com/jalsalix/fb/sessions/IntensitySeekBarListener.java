/*
 * Turns seekbar movement into an intensity choice and a recalculated fuel total. While the user
 * drags, progress snaps to one of the stops the fragment configured (0, lowProgress,
 * mediumProgress, 100) and the matching label is highlighted. On release, the final progress picks
 * the fuel: either the original value, or session minutes times the session group's per-minute
 * threshold. The results go into modifiedFuel, calibrated and the description text on the
 * fragment, which the save click later reads.
 */
package com.jalsalix.fb.sessions;

import android.content.res.Resources;
import android.widget.SeekBar;

import com.jalsalix.fb.R;

class IntensitySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final SessionIntensityFragment fragment;

    IntensitySeekBarListener(SessionIntensityFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    /**
     * progressOffset is the snap distance around each stop. With the four-stop layout (offset 16,
     * low 33, medium 66), progress 10 snaps to 0 and progress 40 snaps to 33, because it falls
     * below 66 - 16.
     */
    public void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // Highlights the label matching the progress and snaps the seekbar to it
        if (i < fragment.progressOffset)
        {
            fragment.highlightIntensity(fragment.originalView, "original");
            fragment.intensitySeekBar.setProgress(0);
        } else
        if (i > 0 + fragment.progressOffset&& i < fragment.lowProgress || i < fragment.mediumProgress - fragment.progressOffset)
        {
            fragment.highlightIntensity(fragment.easyView, "low");
            fragment.intensitySeekBar.setProgress(fragment.lowProgress);
        } else
        if (i >= fragment.lowProgress + fragment.progressOffset&& i < fragment.mediumProgress || i < 100 - fragment.progressOffset)
        {
            fragment.highlightIntensity(fragment.mediumView, "medium");
            fragment.intensitySeekBar.setProgress(fragment.mediumProgress);
        } else
        if (i >= fragment.mediumProgress + fragment.progressOffset)
        {
            fragment.highlightIntensity(fragment.allOutView, "high");
            fragment.intensitySeekBar.setProgress(100);
        }
    }

    public void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    /**
     * Calculate the modified fuel from the progress of the seekbar upon release
     * @param seekbar to retrieve progress
     */
    public void onStopTrackingTouch(SeekBar seekbar)
    {
        // Minimum duration for a session
        if (fragment.duration < 60000)
        {
            // The clamp is written back to the fragment, so the samples built on save also cover
            // at least one minute.
            fragment.duration = 60000;
        }

        // Duration of the session in minutes
        float rate = fragment.duration / 60000F;
        int i = seekbar.getProgress();
        fragment.calibrated = true;
        Resources res = fragment.getResources();
        // Progress 0 restores the original fuel and clears calibrated, so a later save writes
        // nothing.
        if (i == 0)
        {
            fragment.modifiedFuel = fragment.originalFuel;
            fragment.calibrated = false;
            fragment.descriptionView.setText(res.getString(R.string.session_intensity_desc_orig));
        }
        else if (i > 0 && i < 33)
        {
            fragment.highlightIntensity(fragment.originalView, "original");
            fragment.modifiedFuel = fragment.originalFuel;
        }
        else if (i >= 33 && i < fragment.mediumProgress)
        {
            fragment.highlightIntensity(fragment.easyView, "low");
            if (fragment.lowProgress != 0) {
                // Example: a 30-minute session with lowThreshold 8 gives rate 30.0 and
                // modifiedFuel 240, and the cast drops any fraction. A lowProgress of 0 means the
                // layout has no low stop, so the original fuel is kept.
                fragment.modifiedFuel = (int)(rate * fragment.lowThreshold);
            }
            else {
                fragment.modifiedFuel = fragment.originalFuel;
            }
            fragment.descriptionView.setText(res.getString(R.string.session_intensity_desc_slow));
        }
        else if (i >= fragment.mediumProgress && i < 100)
        {
            fragment.highlightIntensity(fragment.mediumView, "medium");
            if (fragment.mediumProgress != 0) {
                // A mediumProgress of 0 marks the two-stop layout, where the medium threshold does
                // not apply.
                fragment.modifiedFuel = (int)(rate * fragment.mediumThreshold);
            }
            else {
                fragment.modifiedFuel = fragment.originalFuel;
            }
            fragment.descriptionView.setText(res.getString(R.string.session_intensity_desc_push_it));
        }
        else if (i >= 100)
        {
            fragment.highlightIntensity(fragment.allOutView, "high");
            fragment.modifiedFuel = (int)(rate * fragment.highThreshold);
            fragment.descriptionView.setText(res.getString(R.string.session_intensity_desc_burn));
        }
        // Shows the raw integer, whereas handleCursor formats the original total through
        // ActivityHelper.
        fragment.totalFuelView.setText(String.valueOf(fragment.modifiedFuel));
    }
}
