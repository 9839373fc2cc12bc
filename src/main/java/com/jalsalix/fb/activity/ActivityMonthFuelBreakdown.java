/*
 * Monthly fuel breakdown view: it names the most and least active weekdays with their fuel share
 * as a percentage and feeds per-day values to a PickleView chart. setBreakdown passes the day data
 * and the two weekday indices to the chart, then formats the texts; showUnknown puts the unknown
 * text in every field and asks the chart for seven placeholders. Weekday indices run from 0 for
 * Monday to 6 for Sunday.
 */
package com.jalsalix.fb.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.activity.view.PickleView;

public class ActivityMonthFuelBreakdown extends FrameLayout {

    /**
     * Package-private, so other classes in this package can reach these views directly.
     */
    TextView mostActiveDayText;
    TextView mostFuelPercentText;
    TextView leastActiveDayText;
    TextView leastFuelPercentText;
    PickleView pickleView;

    public ActivityMonthFuelBreakdown(Context context) {
        super(context);
        initViews(context);
    }

    public ActivityMonthFuelBreakdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ActivityMonthFuelBreakdown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.activity_month_fuel_breakdown,
                this, true);

        if (!isInEditMode()) {
            mostActiveDayText = (TextView) root.findViewById(R.id.text_view_most_active_day);
            mostFuelPercentText = (TextView) root.findViewById(R.id.text_view_most_fuel_percent);
            leastActiveDayText = (TextView) root.findViewById(R.id.text_view_least_active_day);
            leastFuelPercentText = (TextView) root.findViewById(R.id.text_view_least_fuel_percent);
            pickleView = (PickleView) root.findViewById(R.id.fuel_breakdown_pickle_view);
        }
    }

    public void showUnknown() {
        String unknown = getContext().getString(R.string.unknown);
        mostActiveDayText.setText(unknown);
        mostFuelPercentText.setText(unknown);
        leastActiveDayText.setText(unknown);
        leastFuelPercentText.setText(unknown);
        // Seven placeholders, one per weekday, matching the seven indices weekdayName
        // distinguishes.
        pickleView.setPlaceholderCount(7);
    }

    /**
     * Maps 0 to Monday through 6 to Sunday; any other value, such as -1 or 7, falls to the default
     * and also yields Monday.
     */
    private String weekdayName(int pickleDay) {
        int resId = 0;

        switch (pickleDay) {
            case 1:
                resId = R.string.activity_breakdown_weekday_tuesdays;
                break;
            case 2:
                resId = R.string.activity_breakdown_weekday_wednesdays;
                break;
            case 3:
                resId = R.string.activity_breakdown_weekday_thursdays;
                break;
            case 4:
                resId = R.string.activity_breakdown_weekday_fridays;
                break;
            case 5:
                resId = R.string.activity_breakdown_weekday_saturdays;
                break;
            case 6:
                resId = R.string.activity_breakdown_weekday_sundays;
                break;
            case 0:
            default:
                resId = R.string.activity_breakdown_weekday_mondays;
                break;
        }

        return (resId != 0) ? getContext().getString(resId) : null;
    }

    public void setBreakdown(int mostActiveWeekday, float mostFuelPercent, int leastActiveWeekday, float leastFuelPercent, int[] fuelByDay) {
        if (pickleView != null) {
            // The chart is updated first, then the four texts; the same weekday indices drive
            // both.
            pickleView.setMonthData(fuelByDay, mostActiveWeekday, leastActiveWeekday);
        }

        // weekdayName turns the index into a plural day name resource, so 4 gives the Fridays
        // string.
        mostActiveDayText.setText(weekdayName(mostActiveWeekday));
        // The share arrives as a fraction: 0.32 passes 32.0 to the percent format string.
        mostFuelPercentText.setText(
                String.format(getContext().getString(R.string.fuel_breakdown_percent_text), mostFuelPercent * 100));

        leastActiveDayText.setText(weekdayName(leastActiveWeekday));
        leastFuelPercentText.setText(
                String.format(getContext().getString(R.string.fuel_breakdown_percent_text), leastFuelPercent * 100));
    }

}
