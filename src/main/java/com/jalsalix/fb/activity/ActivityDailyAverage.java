/*
 * Compound view that shows a daily average value with a fuel icon, and a labelled percentage
 * change with a sign icon. showUnknown and setPercentLabel put placeholder text in and hide the
 * icons, while setDailyAverage and setChange fill in real values; labels are string resource ids.
 * Child views are only looked up outside edit mode, so the setters are meant for runtime use.
 */
package com.jalsalix.fb.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsalix.fb.R;

public class ActivityDailyAverage extends FrameLayout {

    private TextView dailyAverageText;
    private TextView percentText;
    private TextView percentLabelText;
    private View fuelIcon;
    private View percentIcon;
    private ImageView signIcon;

    public ActivityDailyAverage(Context context) {
        super(context);
        initViews(context);
    }

    public ActivityDailyAverage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ActivityDailyAverage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    void initViews(Context context) {
        // With a null parent the layout root's own layout attributes are not applied; addView then
        // gives it this FrameLayout's default layout params.
        addView(View.inflate(context, R.layout.activity_daily_average, null));

        if (!isInEditMode()) {
            dailyAverageText = (TextView) findViewById(R.id.text_view_daily_average_text);
            percentText = (TextView) findViewById(R.id.text_view_daily_average_percent);
            percentLabelText = (TextView) findViewById(R.id.text_view_daily_average_percent_label);
            signIcon = (ImageView) findViewById(R.id.daily_average_sign_icon);
            fuelIcon = findViewById(R.id.daily_average_fuel_icon);
            percentIcon = findViewById(R.id.daily_average_percent_icon);
        }
    }

    public void showUnknown(int label) {
        dailyAverageText.setText(R.string.unknown);
        fuelIcon.setVisibility(View.GONE);

        setPercentLabel(label);
    }

    /**
     * Resets the percent area to the unknown state while showing the label; the sign icon is made
     * INVISIBLE here, keeping its space, unlike the GONE used for negative changes.
     */
    public void setPercentLabel(int label) {
        percentLabelText.setText(label);

        signIcon.setVisibility(View.INVISIBLE);
        percentText.setText(R.string.unknown);
        percentIcon.setVisibility(View.GONE);
    }

    public void setDailyAverage(String average) {
        dailyAverageText.setText(average);
        fuelIcon.setVisibility(View.VISIBLE);
    }

    public void setChange(float diffPercent, int label) {
        percentLabelText.setText(label);

        // Values at or above the integer resource maximum are capped to it, so very large
        // increases show that maximum instead.
        if (diffPercent >= getResources().getInteger(R.integer.activity_daily_fuel_percentage_ratio_max)) {
            diffPercent = getResources().getInteger(R.integer.activity_daily_fuel_percentage_ratio_max);
        }

        // Zero counts as an increase and gets the plus icon; a negative value hides the icon and
        // frees its space.
        if (diffPercent >= 0) {
            signIcon.setVisibility(View.VISIBLE);
            signIcon.setImageResource(R.drawable.activity_plus_icon_green);
        } else {
            signIcon.setVisibility(View.GONE);
        }

        percentText.setText(getContext().getString(R.string.activity_daily_average_change_format, diffPercent));
        percentIcon.setVisibility(View.VISIBLE);
    }

}
