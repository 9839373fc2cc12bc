/*
 * Shows fuel for four day segments, night, morning, afternoon and evening, plus a peak-hour label
 * with a caret. An integer attribute read into peakSegment chooses whether the segment fuel icons
 * (0) or percent views (1) are visible, and setFuelValues reapplies that choice after showUnknown
 * hid both. setPeakHour formats the peak hour as a one-hour range in the device's 12- or 24-hour
 * style and registers a SegmentLayoutListener with that hour for layout.
 */
package com.jalsalix.fb.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsalix.fb.AttrStyleables;
import com.jalsalix.fb.R;

public class ActivitySegmentView extends RelativeLayout {

    private TextView nightFuelText;
    private TextView morningFuelText;
    private TextView afternoonFuelText;
    private TextView eveningFuelText;

    private ViewGroup peakContainer;
    private TextView peakHourText;
    View caret;

    private View[] fuelIcons;
    private View[] percentViews;

    private int peakSegment = 0;

    public ActivitySegmentView(Context context) {
        super(context);
        // Without attributes peakSegment stays 0, so the fuel icons are shown.
        initViews();
    }

    public ActivitySegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ActivitySegmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Reads the first attribute of the ActivitySegmentView styleable, defaulting to 0.
        TypedArray array = context.obtainStyledAttributes(attrs, AttrStyleables.PickleViewStyleable.ActivitySegmentView);
        if (array != null) {
            peakSegment = array.getInt(0, 0);
            // The TypedArray has to be recycled after reading.
            array.recycle();
        }
        // initViews runs after peakSegment is read so the first visibility update uses the
        // attribute.
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.activity_segment, this);

        nightFuelText = (TextView) findViewById(R.id.segment_night_fuel_text);
        morningFuelText = (TextView) findViewById(R.id.segment_morning_fuel_text);
        afternoonFuelText = (TextView) findViewById(R.id.segment_afternoon_fuel_text);
        eveningFuelText = (TextView) findViewById(R.id.segment_evening_fuel_text);
        peakContainer = (ViewGroup) findViewById(R.id.segment_peak_container);
        peakHourText = (TextView) findViewById(R.id.segment_peak_hour_text);
        caret = findViewById(R.id.segment_caret);

        // Both arrays are ordered night, morning, afternoon, evening, matching the text fields.
        fuelIcons = new View[]{
                findViewById(R.id.segment_night_fuel_icon),
                findViewById(R.id.segment_morning_fuel_icon),
                findViewById(R.id.segment_afternoon_fuel_icon),
                findViewById(R.id.segment_evening_fuel_icon)
        };

        percentViews = new View[] {
                findViewById(R.id.segment_night_percent),
                findViewById(R.id.segment_morning_percent),
                findViewById(R.id.segment_afternoon_percent),
                findViewById(R.id.segment_evening_percent)
        };

        updateSegmentVisibility();

    }

    private void updateSegmentVisibility(){
        // Any value other than 0 or 1 leaves the visibilities from the layout unchanged.
        if (peakSegment == 0) {
            setViewsVisibility(fuelIcons, View.VISIBLE);
            setViewsVisibility(percentViews, View.INVISIBLE);
        } else if (peakSegment == 1) {
            setViewsVisibility(percentViews, View.VISIBLE);
            setViewsVisibility(fuelIcons, View.INVISIBLE);
        }
    }

    private void setViewsVisibility(View[] views, int visibility){
        for(View v : views) {
            v.setVisibility(visibility);
        }
    }

    public void setFuelValues(int night, int morning, int afternoon, int evening) {
        nightFuelText.setText(String.valueOf(night));
        morningFuelText.setText(String.valueOf(morning));
        afternoonFuelText.setText(String.valueOf(afternoon));
        eveningFuelText.setText(String.valueOf(evening));
        updateSegmentVisibility();
    }

    public void showUnknown() {
        String unknown = getContext().getString(R.string.unknown);

        nightFuelText.setText(unknown);
        morningFuelText.setText(unknown);
        afternoonFuelText.setText(unknown);
        eveningFuelText.setText(unknown);
        // GONE removes the peak label and caret from layout, while the icons below only become
        // INVISIBLE and keep their space.
        peakContainer.setVisibility(GONE);
        caret.setVisibility(GONE);

        setViewsVisibility(fuelIcons, View.INVISIBLE);
        setViewsVisibility(percentViews, View.INVISIBLE);
    }

    public void setPeakHour(int peakHour, int fuel) {

        String formattedHour;
        if (DateFormat.is24HourFormat(getContext())) {
            formattedHour = formatPeakHour24(peakHour, fuel);
        } else {
            formattedHour = formatPeakHour12(peakHour, fuel);
        }

        peakHourText.setText(formattedHour);
        peakContainer.setVisibility(VISIBLE);
        caret.setVisibility(VISIBLE);

        // A new listener is added on each call, carrying this view and the hour for use once
        // layout has happened.
        getViewTreeObserver().addOnGlobalLayoutListener(new SegmentLayoutListener(this, peakHour));
    }

    private String formatPeakHour24(int peakHour, int fuel) {
        // Hour 23 wraps to 0, so 23 gives the range 23 to 0 and 9 gives 9 to 10.
        int secondHour = (peakHour == 23) ? 0 : peakHour+1;
        String hours = String.format(getContext().getString(R.string.segment_peak_hour_24_hr_format), peakHour, secondHour);
        hours = getContext().getString(R.string.segment_peak_hour) + " " + hours + ", " + fuel;
        return hours;
    }

    private String formatPeakHour12(int peakHour, int fuel) {
        int firstHour;
        int secondHour;

        // Converts to 12-hour clock values: 0 gives 12 to 1, 12 gives 12 to 1, 7 gives 7 to 8 and
        // 15 gives 3 to 4.
        if (peakHour == 0) {
            firstHour = 12;
            secondHour = 1;
        } else if (peakHour < 12) {
            firstHour = peakHour;
            secondHour = peakHour+1;
        } else if (peakHour == 12){
            firstHour = 12;
            secondHour = 1;
        } else {
            firstHour = peakHour - 12;
            secondHour = firstHour + 1;
        }

        Context context = getContext();
        StringBuilder hourBuilder = new StringBuilder();
        hourBuilder.append(context.getString(R.string.segment_peak_hour));
        hourBuilder.append(" ");
        hourBuilder.append(firstHour);
        // The first hour only gets its own suffix when the range crosses noon or midnight: 11
        // yields 11am-12pm and 23 yields 11pm-12am.
        if (peakHour == 11) {
            hourBuilder.append(context.getString(R.string.segment_peak_hour_am));
        } else if (peakHour == 23) {
            hourBuilder.append(context.getString(R.string.segment_peak_hour_pm));
        }
        hourBuilder.append("-");
        hourBuilder.append(secondHour);

        // Hours 11 to 22 end with the pm suffix and 0 to 10 plus 23 with am; for example 14 gives
        // 2-3pm and 0 gives 12-1am.
        if (peakHour >= 11 && peakHour != 23) {
            hourBuilder.append(context.getString(R.string.segment_peak_hour_pm));
        } else {
            hourBuilder.append(context.getString(R.string.segment_peak_hour_am));
        }

        // The fuel value follows after a comma, as in the 24-hour format.
        hourBuilder.append(", ");
        hourBuilder.append(fuel);
        return hourBuilder.toString();
    }
}
