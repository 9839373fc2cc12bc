/*
 * Header view that holds a ViewPager of graph pages and text fields for the date, fuel score,
 * daily average, calories, steps, hours won and goals hit. The owner wires the pager through
 * setPagerAdapter, where the CurvePagerAdapter also acts as the page transformer, and pushes
 * ready-formatted strings through the setters. setCurrentDay must run before
 * setFuelAverageDayView, which reuses the stored day. showEmpty and showUnknown fill every stat at
 * once.
 */
package com.jalsalix.fb.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import galralio.FontLoader;

public class ActivityHeader extends FrameLayout {

    private ViewPager pager;
    private TextView dateText;
    private TextView fuelText;
    private TextView averageText;
    private TextView caloriesText;
    private TextView stepsText;
    private TextView hoursWonText;
    private TextView goalHitText;
    private String currentDay;
    private String unknownText;

    public ActivityHeader(Context context) {
        super(context);
        initViews(context);
    }

    public ActivityHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ActivityHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view means the findViewById calls below search the inflated children
        // directly.
        final View root = inflater.inflate(R.layout.activity_header, this, true);

        if (!isInEditMode()) {
            dateText = (TextView) findViewById(R.id.text_view_date);
            if (dateText != null) {
                // Of these views only the date text gets the FontLoader typeface.
                dateText.setTypeface(FontLoader.getTypeface(getContext()));
            }
            fuelText = (TextView) findViewById(R.id.text_view_fuel);
            averageText = (TextView) findViewById(R.id.text_view_average);
            caloriesText = (TextView) findViewById(R.id.text_view_calories);
            goalHitText = (TextView) findViewById(R.id.text_view_goal_hit);
            stepsText = (TextView) findViewById(R.id.text_view_steps);
            hoursWonText = (TextView) findViewById(R.id.text_view_hours_won);
            pager = (ViewPager) findViewById(R.id.activity_graph_pager);
            // Cached once for showUnknown; it stays null in edit mode.
            unknownText = root.getResources().getString(R.string.unknown);
        }
    }

    void setOffscreenPageLimit(int limit) {
        pager.setOffscreenPageLimit(limit);
    }

    void setPagerAdapter(final CurvePagerAdapter adapter, ViewPager.OnPageChangeListener listener) {
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(listener);
        // false keeps the normal page drawing order; the adapter doubles as the PageTransformer.
        pager.setPageTransformer(false, adapter);
    }

    void setCurrentPage(int position) {
        pager.setCurrentItem(position);
    }

    int getCurrentPage() {
        return pager.getCurrentItem();
    }

    void setDateText(String date) {
        dateText.setText(date);
    }

    void setFuelScore(String score) {
        if (fuelText != null) {
            fuelText.setText(score);
        }
    }

    public void setCurrentDay(String day) {
        if (averageText != null) {
            // Shows the day with an unknown average until setFuelAverageDayView supplies the real
            // one, and stores the day for that call.
            averageText.setText(
                    String.format(getResources().getString(R.string.activity_fuel_average_day_placeholder),
                            day, getResources().getString(R.string.unknown)));
        }
        currentDay = day;
    }

    public void setFuelAverageDayView(String displayAverage) {
        if (averageText != null) {
            // currentDay is null until setCurrentDay has run.
            averageText.setText(
                    String.format(getResources().getString(R.string.activity_fuel_average_day_placeholder),
                            currentDay, displayAverage));
        }
    }

    void setStats(String calories, String steps, String hoursWon) {
        if (caloriesText != null) {
            caloriesText.setText(calories);
        }
        if (stepsText != null) {
            stepsText.setText(steps);
        }
        if (hoursWonText != null) {
            hoursWonText.setText(hoursWon);
        }
    }

    void setGoalHit(float percent) {
        // percent is a fraction: 0.75 passes 75.0 to the format string.
        setGoalHit(getContext().getString(R.string.activity_format_goals_hit, 100 * percent));
    }

    void setGoalHit(String goalsHit) {
        if (goalHitText != null) {
            // Lower-casing and trimming apply to both the formatted percentage and the unknown
            // text.
            goalHitText.setText(goalsHit.toLowerCase().trim());
        }
    }

    void showEmpty() {
        setStats("0", "0", "0");
        setFuelScore("0");
        // The int 0 widens to float, so this calls the float overload and shows a formatted 0
        // percent.
        setGoalHit(0);
    }

    void showUnknown() {
        // Relies on unknownText, which initViews only sets outside edit mode.
        setStats(unknownText, unknownText, unknownText);
        setFuelScore(unknownText);
        setGoalHit(unknownText);
    }

}
