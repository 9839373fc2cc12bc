/*
 * Header for pickle graph pages that holds a ViewPager fed by a PickleViewPagerAdapter and text
 * fields for the date, fuel, average, calories, steps, hours won and goals hit, plus a daily goal
 * label moved vertically by translation. The two shorter constructors chain into the
 * three-argument one, so initViews runs exactly once. The owner sets the adapter and page limit,
 * then pushes formatted strings; showEmpty resets every field to the unknown text.
 */
package com.jalsalix.fb.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import galralio.FontLoader;

public class ActivityPickleHeader extends FrameLayout {

    private ViewPager pager;
    private TextView dateText;
    private TextView fuelText;
    private View fuelIcon;
    private TextView averageText;
    private TextView caloriesText;
    private TextView stepsText;
    private TextView hoursWonText;
    private TextView goalHitText;
    private TextView dailyGoalText;

    public ActivityPickleHeader(Context context) {
        // Chains with null attributes and default style 0.
        this(context, null);
    }

    public ActivityPickleHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivityPickleHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_header_pickle, this, true);
        if (!isInEditMode()) {
            dateText = (TextView) findViewById(R.id.text_view_date);
            if (dateText != null) {
                dateText.setTypeface(FontLoader.getTypeface(getContext()));
            }
            fuelText = (TextView) findViewById(R.id.text_view_fuel);
            if (fuelText != null) {
                // Both the date and the fuel text get the FontLoader typeface.
                fuelText.setTypeface(FontLoader.getTypeface(getContext()));
            }
            fuelIcon = findViewById(R.id.total_fuel_icon);
            averageText = (TextView) findViewById(R.id.text_view_average);
            caloriesText = (TextView) findViewById(R.id.text_view_calories);
            goalHitText = (TextView) findViewById(R.id.text_view_goal_hit);
            stepsText = (TextView) findViewById(R.id.text_view_steps);
            hoursWonText = (TextView) findViewById(R.id.text_view_hours_won);
            pager = (ViewPager) findViewById(R.id.activity_graph_pager);
            dailyGoalText = (TextView)findViewById(R.id.activity_daily_goal);
        }
    }

    void setOffscreenPageLimit(int limit) {
        pager.setOffscreenPageLimit(limit);
        // The page margin is set together with the limit; getDimension returns pixels as a float
        // and the cast truncates, so 12.75 becomes 12.
        pager.setPageMargin((int)getContext().getResources().getDimension(R.dimen.activity_pickle_pager_margin));
    }

    void setPagerAdapter(final PickleViewPagerAdapter adapter, ViewPager.OnPageChangeListener listener) {
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(listener);
    }

    void setCurrentPage(int position) {
        pager.setCurrentItem(position);
    }

    int getCurrentPage() {
        return pager.getCurrentItem();
    }

    void showEmpty() {
        String emptyText = getContext().getString(R.string.unknown);

        // No date
        setDateText(emptyText);
        // No Goals Hit
        setGoalsHit(emptyText);
        // No fuel
        setFuel(emptyText);
        // Stats
        setStats(emptyText, emptyText, emptyText);

        // This must follow setFuel, which makes the icon visible, so an empty header ends with the
        // icon hidden.
        fuelIcon.setVisibility(View.INVISIBLE);
    }

    void setDateText(String date) {
        dateText.setText(date);
    }

    public void setAverage(String averageFuel) {
        if (averageText != null) {
            averageText.setText(averageFuel);
        }
    }

    public void setFuel(String fuel) {
        if (fuelText != null) {
            fuelText.setText(fuel);
        }
        // The icon is shown on every setFuel call, even with placeholder text.
        fuelIcon.setVisibility(View.VISIBLE);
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

    void setGoalsHit(float percent) {
        // percent is a fraction: 0.5 passes 50.0 to the format string.
        setGoalsHit(getContext().getString(R.string.activity_format_goals_hit, 100 * percent));
    }

    void setGoalsHit(String goalsHit) {
        if (goalHitText != null) {
            // A null or empty string falls back to the unknown resource.
            if (TextUtils.isEmpty(goalsHit)) {
                goalHitText.setText(R.string.unknown);
            } else {
                goalHitText.setText(goalsHit);
            }
        }
    }

    void hideDailyGoal(){
        // INVISIBLE keeps the label in layout, so it is still measured for showDailyGoal.
        dailyGoalText.setVisibility(View.INVISIBLE);
    }

    void showDailyGoal(int goalValue, float yOffest){
        // Puts the label's bottom edge at yOffest: with yOffest 200 and a measured height of 40,
        // the translation is 160. The height used is the one measured before the new text is set.
        dailyGoalText.setTranslationY(yOffest - dailyGoalText.getMeasuredHeight());
        dailyGoalText.setVisibility(View.VISIBLE);
        dailyGoalText.setText(Integer.toString(goalValue));
    }
}
