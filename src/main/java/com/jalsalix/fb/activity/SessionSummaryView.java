/*
 * A vertical row that inflates the session summary layout into itself, shows a MonthSession's
 * type, count and formatted fuel, and exposes the shown type text as the session's identifier.
 */
package com.jalsalix.fb.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import galralio.ActivityHelper;

/**
 * The view that displays a session summary.
 */
public class SessionSummaryView extends LinearLayout {
    private TextView countText;
    private TextView fuelText;
    private TextView typeText;


    public void set(MonthSession session) {
        this.typeText.setText(session.type);
        this.countText.setText(getContext().getString(R.string.activity_monthly_session_counter, Integer.valueOf(session.count)));
        this.fuelText.setText(ActivityHelper.formatFuel(session.fuel));
    }

    /**
     * Returns whatever set last wrote to the type text, so a click handler can recover the session
     * type from the view alone.
     */
    public String getType() {
        return this.typeText.getText().toString();
    }

    private void initViews() {
        // Inflated straight into this layout, so the findViewById calls below must come after it.
        LayoutInflater.from(getContext()).inflate(R.layout.activity_session_summary, this);
        super.setOrientation(LinearLayout.VERTICAL);
        super.setBackgroundResource(R.drawable.month_session_selector);
        this.typeText = ((TextView) this.findViewById(R.id.session_summary_type_text));
        this.countText = ((TextView) this.findViewById(R.id.session_summary_count_text));
        this.fuelText = ((TextView) this.findViewById(R.id.session_summary_fuel_text));
        // Registers the one-shot listener that applies the bottom separation margin after the
        // first layout.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new SessionSummaryLayoutListener(this));
    }

    public SessionSummaryView(Context context) {
        super(context);
        // All child views are bound here, so set and getType only work after construction
        // finishes.
        this.initViews();
    }
}
