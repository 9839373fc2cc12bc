/*
 * A vertical LinearLayout that inflates its own icon, description and fuel views when constructed.
 * bind then shows one activity and keeps the raw fuel number so that rows can be ordered by it.
 */
package com.jalsalix.fb.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Row showing an activity icon, its description and its fuel.
 */
public class ProfileActivityRow extends LinearLayout {

    private ImageView icon;
    private TextView description;
    private TextView fuelText;
    private int fuel;

    public ProfileActivityRow(Context context) {
        super(context);
        initViews(context);
    }

    public void bind(int iconRes, String desc, int fuelValue) {
        icon.setImageResource(iconRes);
        description.setText(desc);
        fuelText.setText(formatFuel(fuelValue));
        // The raw number is stored because the displayed text may carry grouping separators and
        // cannot be compared numerically.
        fuel = fuelValue;
    }

    public int getFuel() {
        return fuel;
    }

    private void initViews(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With this view as root, the layout's children are attached straight to the row, so
        // findViewById on the result finds them.
        View row = inflater.inflate(R.layout.profile_activity_row, this);
        icon = (ImageView) row.findViewById(R.id.profile_activity_icon);
        description = (TextView) row.findViewById(R.id.profile_activity_description);
        fuelText = (TextView) row.findViewById(R.id.profile_activity_fuel);
    }

    /** Returns fuel formatted as either 0 or 0,000. */
    private String formatFuel(int fuelVal) {
        String text = "";
        // Below the resource threshold the plain digits are shown; at or above it the default
        // locale's grouping applies, so 12345 becomes 12,345 in an English locale.
        if (fuelVal >= getResources().getInteger(R.integer.activity_min_number_to_put_comma)) {
            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
            text = formatter.format(fuelVal);
        } else {
            text = Integer.toString(fuelVal);
        }
        return text;
    }


}
