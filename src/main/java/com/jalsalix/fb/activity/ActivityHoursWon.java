/*
 * Compound view with one text field per weekday for hours won. clearHours sets all seven to the
 * unknown text, and setHoursWon fills them from a seven-element array whose index 0 is Sunday and
 * indexes 1 to 6 are Monday to Saturday. The day views are only looked up outside edit mode.
 */
package com.jalsalix.fb.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

public class ActivityHoursWon extends FrameLayout {

    private TextView sundayText;
    private TextView mondayText;
    private TextView tuesdayText;
    private TextView wednesdayText;
    private TextView thursdayText;
    private TextView fridayText;
    private TextView saturdayText;

    public ActivityHoursWon(Context context) {
        super(context);
        initViews(context);
    }

    public ActivityHoursWon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ActivityHoursWon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view, so root.findViewById searches this
        // view's children.
        View root = inflater.inflate(R.layout.activity_hours_won,
                this, true);

        if (!isInEditMode()) {
            mondayText = (TextView) root.findViewById(R.id.text_view_hours_won_monday);
            tuesdayText = (TextView) root.findViewById(R.id.text_view_hours_won_tuesday);
            wednesdayText = (TextView) root.findViewById(R.id.text_view_hours_won_wednesday);
            thursdayText = (TextView) root.findViewById(R.id.text_view_hours_won_thursday);
            fridayText = (TextView) root.findViewById(R.id.text_view_hours_won_friday);
            saturdayText = (TextView) root.findViewById(R.id.text_view_hours_won_saturday);
            sundayText = (TextView) root.findViewById(R.id.text_view_hours_won_sunday);
        }
    }

    /**
     * Needs the views found in initViews, so it only works outside edit mode.
     */
    public void clearHours() {
        mondayText.setText(R.string.unknown);
        tuesdayText.setText(R.string.unknown);
        wednesdayText.setText(R.string.unknown);
        thursdayText.setText(R.string.unknown);
        fridayText.setText(R.string.unknown);
        saturdayText.setText(R.string.unknown);
        sundayText.setText(R.string.unknown);
    }

    public void setHoursWon(String[] hoursWon) {
        // Any other length is ignored and the previous texts stay; the array must not be null. For
        // {"a","b","c","d","e","f","g"}, Sunday shows "a", Monday "b" and Saturday "g".
        if (hoursWon.length == 7) {
            mondayText.setText(hoursWon[1]);
            tuesdayText.setText(hoursWon[2]);
            wednesdayText.setText(hoursWon[3]);
            thursdayText.setText(hoursWon[4]);
            fridayText.setText(hoursWon[5]);
            saturdayText.setText(hoursWon[6]);
            sundayText.setText(hoursWon[0]);
        }
    }
}
