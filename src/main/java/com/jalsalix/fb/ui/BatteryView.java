/*
 * A battery gauge that maps a 0 to 100 level onto a progress bar, picks a low, medium or high
 * drawable and label, and animates the fill upward from empty. setFill either starts the 0-to-1
 * animator at once or, if the animator is already running, records the level in targetFill and
 * sets pendingUpdate. Each animation frame scales the animated fraction by currentFill. The
 * constructor seeds the gauge from a battery percentage stored in the default shared preferences.
 */
package com.jalsalix.fb.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import galralio.Logger;

/**
 * The battery quick view.  Animates its fill from empty to the
 * battery level.
 */
public class BatteryView extends RelativeLayout implements ValueAnimator.AnimatorUpdateListener
{
    public static final String TAG = BatteryView.class.getSimpleName();

    private ProgressBar progressBar;
    private TextView labelView;
    private ImageView backgroundView;
    /**
     * Level used by the running animation, as a fraction from 0 to 1.
     */
    float currentFill = 0.0f;
    /**
     * A level that arrived while an animation was running; setFill only records it and does not
     * apply it.
     */
    float targetFill;
    private ValueAnimator animator;
    boolean pendingUpdate = true;

    public BatteryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        inflate(context, R.layout.battery_progress_view, this);
        progressBar = (ProgressBar)findViewById(R.id.battery_progress_fill);
        labelView = (TextView)findViewById(R.id.batteryLevelLabel);
        backgroundView = (ImageView)findViewById(R.id.battery_progress_background);

        // The animator must exist before the setFill call below, because setFill reaches
        // startAnimation, which calls methods on it.
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(this);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addListener(new BatteryAnimationListener(this));
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When no value has been stored, the default of -1 clamps to 0, so the gauge shows the low
        // state with an empty bar.
        setFill(prefs.getFloat(getResources().getString(R.string.prefs_device_battery_percentage), -1.0f));
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // For example, with currentFill 0.6 halfway through, the bar is set to (int)(100 * 0.3) =
        // 30.
        updateProgress(animator.getAnimatedFraction()*currentFill);
    }
    
    private void updateProgress(float progress)
    {
    	progressBar.setProgress((int)(100 * progress));
    }
    
    /**
     * Set the fill for this battery. 
     * @param level - 0 to 100
     */
    public void setFill(float level)
    {
      	Logger.debug(TAG, "setFill:  " + level);
    	// The level is turned into a fraction and clamped: 35 gives 0.35, 150 gives 1, and -5
    	// gives 0.
    	float percent = Math.max(0, Math.min(1, level/100f));
    	
        Resources res = getResources();
        if (res != null) {
            // Bands are below 0.2 for low, 0.2 up to but not including 0.5 for medium, and 0.5 or
            // more for high, so a level of exactly 20 shows medium.
            if (percent < 0.2)
            {
            	
            	progressBar.setProgressDrawable(res.getDrawable(R.drawable.battery_low_progress_bar));
                labelView.setText(res.getString(R.string.prefs_device_battery_power_low));
                Logger.debug(TAG, "low battery percent = " + percent);
            }
            else if (percent >= 0.2 && percent < 0.5)
            {
            	progressBar.setProgressDrawable(res.getDrawable(R.drawable.battery_med_progress_bar));
                labelView.setText(res.getString(R.string.prefs_device_battery_power_med));
                Logger.debug(TAG, "med battery percent = " + percent);
            }
            else if (percent >= 0.5)
            {
            	progressBar.setProgressDrawable(res.getDrawable(R.drawable.battery_high_progress_bar));
                labelView.setText(res.getString(R.string.prefs_device_battery_power_high));
                Logger.debug(TAG, "high battery percent = " + percent);
            }            
        }
        
        // A level that arrives mid-animation is parked instead of restarting the animator, so the
        // current run is not cut off.
        if (animator != null && animator.isRunning()) {
            targetFill = percent;
            pendingUpdate = true;
        } else {
            currentFill = percent;
            startAnimation();
        }
    }
    
    final void startAnimation() {
        pendingUpdate = false;
        // The duration grows by 1.5 s per full fill with a 250 ms floor: 0.6 gives 900 ms, and 0.1
        // gives 150, raised to 250.
        long animationDuration = Math.max((long)(Math.abs(currentFill) * 1500f), 250);
        if (animationDuration < 250) {
            updateProgress(currentFill);
            return;
        }

        animator.setDuration(animationDuration);
        animator.start();
    }
}
