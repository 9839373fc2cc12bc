/*
 * Shows progress toward the next fuel milestone as a progress bar plus a runner icon that slides
 * from the left toward the trophy. setFill starts a 0-to-1 animator whose frames scale the
 * animated fraction by targetFill and move both the bar and the runner. A level arriving during a
 * run is stored in pendingFill with animating set. setGender picks the runner image, and
 * setNextMilestone looks up a label string by an exact fuel value.
 */
package com.jalsalix.fb.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

/**
 * Shows progress towards the next fuel milestone with an animated runner.
 */
public class MilestoneView extends RelativeLayout implements ValueAnimator.AnimatorUpdateListener
{
    /**
     * Keys are exact fuel values from 5,000 up to 5,900,000, each mapped to its label string
     * resource. Lookups do not round, so a value between keys, such as 5001, finds nothing.
     */
    private static final SparseArray<Integer> MILESTONE_STRINGS;

    static
    {
        MILESTONE_STRINGS = new SparseArray<Integer>();
        MILESTONE_STRINGS.put(5900000, R.string.MIL5K900);
        MILESTONE_STRINGS.put(5800000, R.string.MIL5K800);
        MILESTONE_STRINGS.put(5700000, R.string.MIL5K700);
        MILESTONE_STRINGS.put(5600000, R.string.MIL5K600);
        MILESTONE_STRINGS.put(5500000, R.string.MIL5K500);
        MILESTONE_STRINGS.put(5400000, R.string.MIL5K400);
        MILESTONE_STRINGS.put(5300000, R.string.MIL5K300);
        MILESTONE_STRINGS.put(5200000, R.string.MIL5K200);
        MILESTONE_STRINGS.put(5150000, R.string.MIL5K150);
        MILESTONE_STRINGS.put(5100000, R.string.MIL5K100);
        MILESTONE_STRINGS.put(5075000, R.string.MIL5K75);
        MILESTONE_STRINGS.put(5050000, R.string.MIL5K50);
        MILESTONE_STRINGS.put(5025000, R.string.MIL5K25);
        MILESTONE_STRINGS.put(5010000, R.string.MIL5K10);
        MILESTONE_STRINGS.put(5000000, R.string.MIL5);
        MILESTONE_STRINGS.put(4900000, R.string.MIL4K900);
        MILESTONE_STRINGS.put(4800000, R.string.MIL4K800);
        MILESTONE_STRINGS.put(4700000, R.string.MIL4K700);
        MILESTONE_STRINGS.put(4600000, R.string.MIL4K600);
        MILESTONE_STRINGS.put(4500000, R.string.MIL4K500);
        MILESTONE_STRINGS.put(4400000, R.string.MIL4K400);
        MILESTONE_STRINGS.put(4300000, R.string.MIL4K300);
        MILESTONE_STRINGS.put(4200000, R.string.MIL4K200);
        MILESTONE_STRINGS.put(4150000, R.string.MIL4K150);
        MILESTONE_STRINGS.put(4100000, R.string.MIL4K100);
        MILESTONE_STRINGS.put(4075000, R.string.MIL4K75);
        MILESTONE_STRINGS.put(4050000, R.string.MIL4K50);
        MILESTONE_STRINGS.put(4025000, R.string.MIL4K25);
        MILESTONE_STRINGS.put(4010000, R.string.MIL4K10);
        MILESTONE_STRINGS.put(4000000, R.string.MIL4);
        MILESTONE_STRINGS.put(3900000, R.string.MIL3K900);
        MILESTONE_STRINGS.put(3800000, R.string.MIL3K800);
        MILESTONE_STRINGS.put(3700000, R.string.MIL3K700);
        MILESTONE_STRINGS.put(3600000, R.string.MIL3K600);
        MILESTONE_STRINGS.put(3500000, R.string.MIL3K500);
        MILESTONE_STRINGS.put(3400000, R.string.MIL3K400);
        MILESTONE_STRINGS.put(3300000, R.string.MIL3K300);
        MILESTONE_STRINGS.put(3200000, R.string.MIL3K200);
        MILESTONE_STRINGS.put(3150000, R.string.MIL3K150);
        MILESTONE_STRINGS.put(3100000, R.string.MIL3K100);
        MILESTONE_STRINGS.put(3075000, R.string.MIL3K75);
        MILESTONE_STRINGS.put(3050000, R.string.MIL3K50);
        MILESTONE_STRINGS.put(3025000, R.string.MIL3K25);
        MILESTONE_STRINGS.put(3010000, R.string.MIL3K10);
        MILESTONE_STRINGS.put(3000000, R.string.MIL3);
        MILESTONE_STRINGS.put(2900000, R.string.MIL2K900);
        MILESTONE_STRINGS.put(2800000, R.string.MIL2K800);
        MILESTONE_STRINGS.put(2700000, R.string.MIL2K700);
        MILESTONE_STRINGS.put(2600000, R.string.MIL2K600);
        MILESTONE_STRINGS.put(2500000, R.string.MIL2K500);
        MILESTONE_STRINGS.put(2400000, R.string.MIL2K400);
        MILESTONE_STRINGS.put(2300000, R.string.MIL2K300);
        MILESTONE_STRINGS.put(2200000, R.string.MIL2K200);
        MILESTONE_STRINGS.put(2150000, R.string.MIL2K150);
        MILESTONE_STRINGS.put(2100000, R.string.MIL2K100);
        MILESTONE_STRINGS.put(2075000, R.string.MIL2K75);
        MILESTONE_STRINGS.put(2050000, R.string.MIL2K50);
        MILESTONE_STRINGS.put(2025000, R.string.MIL2K25);
        MILESTONE_STRINGS.put(2010000, R.string.MIL2K10);
        MILESTONE_STRINGS.put(2000000, R.string.MIL2);
        MILESTONE_STRINGS.put(1900000, R.string.MIL1K900);
        MILESTONE_STRINGS.put(1800000, R.string.MIL1K800);
        MILESTONE_STRINGS.put(1700000, R.string.MIL1K700);
        MILESTONE_STRINGS.put(1600000, R.string.MIL1K600);
        MILESTONE_STRINGS.put(1500000, R.string.MIL1K500);
        MILESTONE_STRINGS.put(1400000, R.string.MIL1K400);
        MILESTONE_STRINGS.put(1300000, R.string.MIL1K300);
        MILESTONE_STRINGS.put(1200000, R.string.MIL1K200);
        MILESTONE_STRINGS.put(1150000, R.string.MIL1K150);
        MILESTONE_STRINGS.put(1100000, R.string.MIL1K100);
        MILESTONE_STRINGS.put(1075000, R.string.MIL1K75);
        MILESTONE_STRINGS.put(1050000, R.string.MIL1K50);
        MILESTONE_STRINGS.put(1025000, R.string.MIL1K25);
        MILESTONE_STRINGS.put(1010000, R.string.MIL1K10);
        MILESTONE_STRINGS.put(1000000, R.string.MIL1);
        MILESTONE_STRINGS.put(900000, R.string.K900);
        MILESTONE_STRINGS.put(800000, R.string.K800);
        MILESTONE_STRINGS.put(700000, R.string.K700);
        MILESTONE_STRINGS.put(600000, R.string.K600);
        MILESTONE_STRINGS.put(500000, R.string.K500);
        MILESTONE_STRINGS.put(400000, R.string.K400);
        MILESTONE_STRINGS.put(300000, R.string.K300);
        MILESTONE_STRINGS.put(200000, R.string.K200);
        MILESTONE_STRINGS.put(150000, R.string.K150);
        MILESTONE_STRINGS.put(100000, R.string.K100);
        MILESTONE_STRINGS.put(75000, R.string.K75);
        MILESTONE_STRINGS.put(50000, R.string.K50);
        MILESTONE_STRINGS.put(25000, R.string.K25);
        MILESTONE_STRINGS.put(10000, R.string.K10);
        MILESTONE_STRINGS.put(5000, R.string.K5);
        // The -1 entry is the fallback that setNextMilestone uses for a value with no exact key.
        MILESTONE_STRINGS.put(-1, R.string.unknown);
    }

    private ImageView backgroundView;
    private ImageView trophyView;
    private ImageView runnerView;
    private ProgressBar progressBar;
    private TextView nextMilestoneView;

    /**
     * Fraction from 0 to 1 that the current animation runs up to.
     */
    float targetFill;
    private ValueAnimator animator;
    /**
     * A level that arrived while the animator was running. setFill only records it, and
     * startAnimation reads targetFill instead.
     */
    float pendingFill;
    /**
     * setFill sets this when it parks a level in pendingFill, and startAnimation clears it.
     */
    boolean animating = true;

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // The field animator is the only animator registered with this listener, so it matches the
        // animation parameter.
        updateRunnerPosition(animator.getAnimatedFraction() * targetFill);
    }

    private void updateRunnerPosition(float progress)
    {
        // The runner can travel the background's width minus half the trophy and half the runner.
        // For widths 300, 40 and 20 that is 270 px, so a progress of 0.5 moves it 135 px and sets
        // the bar to 50.
        float travelRange = backgroundView.getWidth() - trophyView.getWidth() / 2.0f - runnerView.getWidth() / 2.0f;
        travelRange *= progress;
        runnerView.setTranslationX(travelRange);

        progressBar.setProgress((int) (100 * progress));
    }

    public void setFill(float level)
    {
        // Unlike BatteryView, the input is already a fraction: 1.4 clamps to 1 and -0.2 clamps to
        // 0.
        float percent = Math.max(0, Math.min(1, level));

        // While a run is in progress the new level is parked, so the current animation is not
        // restarted.
        if (animator != null && animator.isRunning())
        {
            pendingFill = percent;
            animating = true;
        }
        else
        {
            targetFill = percent;
            startAnimation();
        }
    }

    final void startAnimation()
    {
        animating = false;
        // The duration is 1.5 s per full fill with a 250 ms floor: 0.5 gives 750 ms, and 0.1 gives
        // 150, raised to 250.
        long animationDuration = Math.max((long) (Math.abs(targetFill) * 1500f), 250);

        if (animationDuration < 250)
        {
            updateRunnerPosition(targetFill);
            return;
        }

        animator.setDuration(animationDuration);
        animator.start();
    }

    public MilestoneView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        inflate(context, R.layout.milestone_progress_view, this);

        backgroundView = (ImageView) findViewById(R.id.milestone_progress_background);
        trophyView = (ImageView) findViewById(R.id.milestone_progress_trophy);
        runnerView = (ImageView) findViewById(R.id.milestone_progress_runner);
        progressBar = (ProgressBar) findViewById(R.id.milestone_progress_fill);
        nextMilestoneView = (TextView) findViewById(R.id.textViewNextFuelMilestone);

        // The animator drives a fraction from 0 to 1 that onAnimationUpdate scales by targetFill,
        // so one animator serves any target level.
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(this);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addListener(new MilestoneAnimationListener(this));
    }

    public void setGender(String gender)
    {
        // Only "f" selects the female runner, and any other value selects the male one. gender
        // must not be null, since equals is called on it.
        if (gender.equals("f"))
        {
            runnerView.setImageResource(R.drawable.icon_milestone_female);
        }
        else
        {
            runnerView.setImageResource(R.drawable.icon_milestone_male);
        }
    }

    public void setNextMilestone(int nextFuel)
    {
        // The lookup needs an exact key, as with 100000 for the K100 string.
        Integer id = MILESTONE_STRINGS.get(nextFuel);
        if (id != null)
        {
            nextMilestoneView.setText(this.getContext().getResources().getString(id));
        }
        else
        {
            // The fallback passes the resource id of the unknown string, which unboxes to int and
            // is resolved by TextView as a string resource.
            nextMilestoneView.setText(MILESTONE_STRINGS.get(-1));
        }
    }
}
