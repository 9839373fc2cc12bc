/*
 * A vertical list of four activity fuel rows. Each setCounts call builds a fresh row for each
 * total, orders the rows with ActivityFuelComparator and swaps them in for the old ones.
 */
package com.jalsalix.fb.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalsalix.fb.R;

import java.util.Arrays;

/**
 * The profile's lifetime fuel per activity, one row each, highest fuel first.
 */
public class ProfileActivities extends LinearLayout {

    public ProfileActivities(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Replaces the rows with the four given fuel totals, sorted by ActivityFuelComparator.
     */
    public void setCounts(int run, int basketball, int training, int other) {
        ProfileActivityRow[] rows = {
                createRow(R.drawable.profile_activity_running, R.string.session_type_running, run),
                createRow(R.drawable.profile_activity_basketball, R.string.session_type_basketball, basketball),
                createRow(R.drawable.profile_activity_training, R.string.session_type_training, training),
                createRow(R.drawable.profile_activity_other, R.string.profile_activity_other, other)
        };
        // The rows are sorted before any is added, so their order on screen is the comparator's
        // order.
        Arrays.sort(rows, new ActivityFuelComparator(this));

        // Every call rebuilds all four rows instead of updating them in place. Calling setCounts
        // twice therefore still leaves four rows, not eight.
        removeAllViews();
        for (ProfileActivityRow row : rows) {
            addView(row);
        }
    }

    /**
     * Binds the icon, the resolved description string and the fuel to a new row.
     */
    private ProfileActivityRow createRow(int iconRes, int descriptionRes, int fuel) {
        ProfileActivityRow row = new ProfileActivityRow(getContext());
        row.bind(iconRes, getContext().getString(descriptionRes), fuel);
        return row;
    }
}
