package com.jalsalix.fb.profile;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import galralio.ActivityHelper;

import java.util.Calendar;

/**
 * One weekday of the best-days list: the weekday, the date and fuel of its best day, and a dot on
 * a week track at the weekday's column. The rows sit in their parent Monday first, so a row's
 * index there is its column (0 Monday to 6 Sunday).
 */
public class ProfileBestDayRow extends LinearLayout {

    private TextView dayText;
    private TextView dateText;
    private TextView valueText;
    private View dot;
    private View track;

    public ProfileBestDayRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.profile_best_day_row, this);
        dayText = (TextView) findViewById(R.id.profile_best_day_name);
        dateText = (TextView) findViewById(R.id.profile_best_day_date);
        valueText = (TextView) findViewById(R.id.profile_best_day_value);
        dot = findViewById(R.id.profile_best_day_dot);
        track = findViewById(R.id.profile_best_day_track);
    }

    private int getColumn() {
        return ((ViewGroup) getParent()).indexOfChild(this);
    }

    /**
     * Shows the weekday with no record: unknown date and fuel, and no dot.
     */
    public void reset() {
        // Calendar counts Sunday as 1 and Monday as 2, so column 6 wraps round to Sunday.
        dayText.setText(DateUtils.getDayOfWeekString((getColumn() + 1) % 7 + Calendar.SUNDAY,
                DateUtils.LENGTH_LONG));
        dateText.setText(R.string.unknown);
        valueText.setText(R.string.unknown);
        dot.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the best day's formatted date and fuel; the dot is placed once the row is measured.
     */
    public void setRecord(String date, int fuel) {
        dateText.setText(date);
        valueText.setText(ActivityHelper.formatFuel(fuel));
        getViewTreeObserver().addOnPreDrawListener(new BestDayAlignListener(this, dot, track, getColumn()));
    }
}
