/*
 * Drives a four-option leaderboard picker in which toggle slides an options panel down over a
 * dimming overlay, or back up. Both moves use linear translation and alpha animations of up to 300
 * ms. A toggle during a running animation reverses from the current position instead of jumping.
 * One click listener is shared by the current row, each option and the overlay. The selected
 * option lives in selectedIndex and is redrawn each time the panel opens, and a
 * LeaderboardSelectionListener can be registered.
 */
package com.jalsalix.fb.friends;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

public class FriendsLeaderboardDropDownView extends FrameLayout
{
    ViewGroup optionsContainer;
    TextView currentItemText;
    TextView[] optionViews;
    LeaderboardSelectionListener listener;
    int selectedIndex;

    View overlayView;

    /**
     * When true, the next toggle shows the options. It starts true, so the first toggle opens the
     * panel, and each toggle inverts it.
     */
    private boolean expanded = true;
    private final Animator.AnimatorListener hideListener = new DropDownAnimatorListener(this);

    private ViewGroup currentContainer;

    /**
     * Kept so a later toggle can read the running animation's progress and cancel it before
     * starting the reverse.
     */
    private AnimatorSet hideAnimator;
    private AnimatorSet showAnimator;

    /**
     * Click listener for the overall currentItem view, as well as each of the selectors, including the overlay
     */
    private final View.OnClickListener clickListener = new DropDownClickListener(this);

    final void toggle()
    {
        float targetOverlayAlpha;
        float startOverlayAlpha;
        float startY;
        float targetY;
        float duration;

        if (expanded)
        {
            // Option backgrounds are refreshed on every open, so a selectedIndex changed while the
            // panel was hidden shows up.
            resetOptionViews();
            optionsContainer.setVisibility(View.VISIBLE);
            currentItemText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_up_arrow,0);

            overlayView.setVisibility(View.VISIBLE);

            // Reversing a hide: at fraction 0.4 with a 200 px panel, the panel sits at -80 and the
            // overlay at alpha 0.6. The show starts there and lasts 0.4 × 300 = 120 ms, keeping
            // the speed of a full run.
            if (hideAnimator != null && hideAnimator.isRunning())
            {
                // There is an operation to hide the selectors in-progress, so commit to showing the selectors, but start from its current position
                ObjectAnimator objectAnimator = (ObjectAnimator) hideAnimator.getChildAnimations().get(0);
                // Reads the translation animator, the first one passed to playTogether; its
                // fraction stands for the whole set, and it is read before the cancel below.
                float fraction = objectAnimator.getAnimatedFraction();
                startY = - fraction * optionsContainer.getHeight();
                startOverlayAlpha = 1.0f - fraction;
                targetOverlayAlpha = 1.0f;
                duration = fraction;

                hideAnimator.cancel();
            }
            else
            {
                // A full open moves the panel from one full height above its place down to 0 and
                // the overlay from clear to opaque, over 300 ms. The duration is truncated to
                // whole milliseconds.
                startY = - optionsContainer.getHeight();
                startOverlayAlpha = 0.0f;
                targetOverlayAlpha = 1.0f;
                duration = 1.0f;
            }
            targetY = 0.0f;

            ObjectAnimator showAnimatorTop = ObjectAnimator.ofFloat(optionsContainer, "translationY", startY, targetY);
            showAnimatorTop.setInterpolator(new LinearInterpolator());

            ObjectAnimator showAnimatorOverlay = ObjectAnimator.ofFloat(overlayView, "alpha", startOverlayAlpha, targetOverlayAlpha);
            showAnimatorOverlay.setInterpolator(new LinearInterpolator());

            showAnimator = new AnimatorSet();
            showAnimator.playTogether(showAnimatorTop, showAnimatorOverlay);
            showAnimator.setDuration((long) (300.0f * duration));
            showAnimator.start();
        }
        else
        {
            // Reversing a show: at fraction 0.7 with a 200 px panel, startY = (0.7 − 1) × 200 =
            // −60 and alpha starts at 0.7, so the hide runs 0.7 × 300 = 210 ms.
            if (showAnimator != null && showAnimator.isRunning())
            {
                ObjectAnimator objectAnimator = (ObjectAnimator) showAnimator.getChildAnimations().get(0);
                float fraction = objectAnimator.getAnimatedFraction();
                startY = (fraction - 1.0f) * optionsContainer.getHeight();
                startOverlayAlpha = fraction;
                duration = fraction;

                showAnimator.cancel();
            }
            else
            {
                startY = 0.0f;
                startOverlayAlpha = 1.0f;
                duration = 1.0f;
            }

            targetOverlayAlpha = 0.0f;
            // Both slide ends come from the panel's current height. Before the panel has been
            // measured that height is 0, and the slide does not move it.
            targetY = - optionsContainer.getHeight();

            ObjectAnimator hideAnimatorTop = ObjectAnimator.ofFloat(optionsContainer, "translationY", startY, targetY);
            hideAnimatorTop.setInterpolator(new LinearInterpolator());
            hideAnimatorTop.addListener(hideListener);

            ObjectAnimator hideAnimatorOverlay = ObjectAnimator.ofFloat(overlayView, "alpha", startOverlayAlpha, targetOverlayAlpha);
            hideAnimatorOverlay.setInterpolator(new LinearInterpolator());

            hideAnimator = new AnimatorSet();
            hideAnimator.playTogether(hideAnimatorTop, hideAnimatorOverlay);
            hideAnimator.setDuration((long) (300.0f * duration));
            hideAnimator.start();
        }
        // Flipped at once, not on animation end. This is what lets a second click during the
        // animation take the reversing branch.
        expanded = !expanded;
    }

    public void setListener(LeaderboardSelectionListener listener)
    {
        this.listener = listener;
    }

    public FriendsLeaderboardDropDownView(Context context)
    {
        super(context);
        init(context);
    }

    public FriendsLeaderboardDropDownView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public FriendsLeaderboardDropDownView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.friends_leaderboard_dropdown, this);

        currentContainer = (ViewGroup) findViewById(R.id.leaderboardCurrentContainer);
        currentContainer.setOnClickListener(clickListener);

        optionsContainer = (ViewGroup) view.findViewById(R.id.leaderboardOptionsContainer);
        currentItemText = (TextView) view.findViewById(R.id.leaderboardCurrentItem);

        // Index order is today, yesterday, this week, last week. selectedIndex and the tags below
        // use the same numbering.
        optionViews = new TextView[4];
        optionViews[0] = (TextView) findViewById(R.id.leaderboardToday);
        optionViews[1] = (TextView) findViewById(R.id.leaderboardYesterday);
        optionViews[2] = (TextView) findViewById(R.id.leaderboardThisWeek);
        optionViews[3] = (TextView) findViewById(R.id.leaderboardLastWeek);

        // set up selected state listener
        for (int i = 0; i < 4; i++)
        {
            // Each option carries its index as a boxed Integer tag. The current row, the options
            // and the overlay all share clickListener.
            optionViews[i].setTag(i);
            optionViews[i].setOnClickListener(clickListener);
        }

        overlayView = findViewById(R.id.friendsLeaderboardOverlay);
        overlayView.setOnClickListener(clickListener);
    }

    //-------------------
    //Selectors
    //-------------------

    private void resetOptionViews()
    {
        for (int i = 0; i < 4; i++)
        {
            TextView optionView = optionViews[i];
            // Only the selected option gets the filter background; the other three get the others
            // background.
            optionView.setBackgroundResource(i == selectedIndex ? R.drawable.friends_leaderboard_filter_selector : R.drawable.friends_leaderboard_others_selector);
        }
    }

    //--------------
    //Listener
    //--------------

    public static interface LeaderboardSelectionListener
    {
        void onOptionSelected(int i);
    }
}
