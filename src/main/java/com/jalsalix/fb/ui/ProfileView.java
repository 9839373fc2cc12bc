/*
 * Top section of a profile: the constructors inflate the profile layout into this LinearLayout,
 * then look up the avatar, four statistic text views and the thirty-day performance block. Each
 * statistic view gets the typeface from FontLoader. The setters push caller-formatted strings
 * straight into their views without conversion, and setPerformanceVisible shows or removes the
 * performance block.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalsalix.fb.R;

import galralio.FontLoader;

/**
 * This defines the top part of the profile where name, photo, and summary data is defined.
 */
public class ProfileView extends LinearLayout {
    /**
     * Protected so subclasses can reach the child widgets directly.
     */
    protected TextView firstNameText;
    protected TextView lastNameText;
    protected NetworkImageView avatarView;
    protected TextView lifetimeFuelText;
    protected TextView averageFuelText;
    protected TextView averageStarsText;
    protected TextView goalsHitText;
    protected TextView nextMilestoneText;
    protected RelativeLayout performanceLayout;

    public ProfileView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(com.jalsalix.fb.R.layout.profile, this);
        this.initViews(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(com.jalsalix.fb.R.layout.profile, this);

        this.initViews(context);
    }

    /**
     * Must run after the layout has been inflated, since every lookup searches the children that
     * inflation added; a missing id makes the following setTypeface call fail.
     */
    private void initViews(Context context) {
        this.avatarView = (NetworkImageView) this.findViewById(R.id.profile_avatar);

        this.lifetimeFuelText = (TextView) this.findViewById(R.id.textViewLifetimeTotalFuel);
        // FontLoader is asked for the typeface once per statistic view, and each of the four gets
        // what it returns for this context.
        this.lifetimeFuelText.setTypeface(FontLoader.getTypeface(context));

        this.averageFuelText = (TextView) this.findViewById(R.id.textViewAverage30DayFuelPerActiveDay);
        this.averageFuelText.setTypeface(FontLoader.getTypeface(context));

        this.averageStarsText =
                (TextView) this.findViewById(R.id.textViewAverage30DayStarsPerActiveDay);
        this.averageStarsText.setTypeface(FontLoader.getTypeface(context));

        this.goalsHitText =
                (TextView) this.findViewById(R.id.textViewGoalsHitPercent);
        this.goalsHitText.setTypeface(FontLoader.getTypeface(context));

        this.performanceLayout =
                (RelativeLayout) this.findViewById(R.id.lastThirtyDaysPerformanceLayout);
    }

    public void setFirstName(String name) {
        firstNameText.setText(name);
    }

    public void setLastName(String name) {
        lastNameText.setText(name);
    }

    /**
     * Takes a drawable resource id, not a URL, so no network load is involved.
     */
    public void setProfileAvatar(int avatar) {
        avatarView.setImageResource(avatar);
    }

    public void setTotalFuel(String total) {
        lifetimeFuelText.setText(total);
    }

    public void setAverage30DayFuelPerActiveDay(String fuelPerDay) {
        averageFuelText.setText(fuelPerDay);
    }

    public void setAverage30DayStarsPerActiveDay(String starsPerDay) {
        averageStarsText.setText(starsPerDay);
    }

    public void setGoalsHitPercent(String percent) {
        goalsHitText.setText(percent);
    }

    public void setNextFuelMilestone(String milestone) {
        nextMilestoneText.setText(milestone);
    }

    /**
     * GONE removes the block from layout so the views below move up; VISIBLE restores it.
     */
    public void setPerformanceVisible(boolean visible) {
        if (visible) {
            this.performanceLayout.setVisibility(View.VISIBLE);
        }
        else {
            this.performanceLayout.setVisibility(View.GONE);
        }
    }

}
