package com.jalsalix.fb.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import galralio.FontLoader;

/**
 * Cell to represent a specific type of achievement in the profile.
 */
public class ProfileRecordView extends RelativeLayout {
    /**
     * Fields are bound in initViews, which requires the profile_record layout to be inflated
     * first.
     */
    protected TextView valueText;
    protected TextView nameText;
    protected TextView timeText;
    protected ImageView iconView;
    protected ImageView fuelIcon;

    public ProfileRecordView(Context context) {
        super(context);
        // Inflation must precede initViews, because findViewById only finds children that are
        // already inflated.
        LayoutInflater.from(context).inflate(R.layout.profile_record, this);
        initViews(context);
    }

    public ProfileRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.profile_record, this);

        this.initViews(context);
    }

    private void initViews(Context context) {
        this.nameText = (TextView) this.findViewById(R.id.profileRecordName);
        this.iconView = (ImageView) this.findViewById(R.id.profileRecordImageId);
        this.fuelIcon = (ImageView) this.findViewById(R.id.profile_fuel_icon);
        this.timeText = (TextView) this.findViewById(R.id.timeEarned);
        this.valueText = (TextView) this.findViewById(R.id.value);

        // Only the value text gets the FontLoader typeface; the name and time keep the layout's
        // font.
        Typeface fuelTypeface = FontLoader.getTypeface(context);
        this.valueText.setTypeface(fuelTypeface);
    }

    /**
     * Sets text to use for the achievement name.
     *
     * @param friendValue text to display as achievement name
     */
    public void setAchievmentName(String friendValue) {
        nameText.setText(friendValue);
    }

    /**
     * Sets text to use for time of achievement earned.
     *
     * @param time date value to use (need to format properly first)
     */
    public void setTimeEarned(String time) {
        timeText.setText(time);
    }

    public void setAchievementIcon(int resourceId) {
        iconView.setImageResource(resourceId);
    }

    public void setValue(String value) {
        this.valueText.setText(value);
    }

    public void showFuelLogo() {
        // Nothing in this class clears the fuel icon, so once shown it stays shown.
        this.fuelIcon.setImageResource(R.drawable.profile_icon_fuellogo_small_black);
    }

}
