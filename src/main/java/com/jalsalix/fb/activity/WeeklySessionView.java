/*
 * Shows one activity session as a vertical row. The constructor inflates the layout and looks up
 * the child views. Then set fills in the type and fuel text and, when sampled fuel data is
 * present, draws and animates the series chart.
 */
package com.jalsalix.fb.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.sessions.view.SessionSeriesView;

public class WeeklySessionView extends LinearLayout {
    private TextView typeText;
    private TextView fuelText;
    private SessionSeriesView seriesView;
    private ActivitySession session;

    public WeeklySessionView(Context context) {
        super(context);

        initViews();
    }

    /**
     * This getter and getSessionId return 0 until set has been called.
     */
    public int getFuel() {
        return session != null ? session.fuel : 0;
    }

    /**
     * The id is the session's idealized time, which the click listener passes on as the selected
     * session.
     */
    public long getSessionId() {
        return session != null ? session.idealizedTime : 0;
    }

    /**
     * The session must not be null, because its fields are read right away.
     */
    public void set(ActivitySession session) {
        this.session = session;

        // set the values to the views
        typeText.setText(session.type);
        fuelText.setText(String.valueOf(session.fuel));

        // set the counts to the bar if not null
        if (session.sessionData != null) {
            seriesView.setData(session.sessionData);
            seriesView.animate(true, 0, 0);
        }
    }

    private void initViews() {
        // inflate the layout
        LayoutInflater.from(getContext()).inflate(R.layout.activity_weekly_session, this);

        // style the layout
        setBackgroundResource(R.drawable.week_session_background);
        setOrientation(LinearLayout.VERTICAL);

        // use finder to find the views
        typeText = (TextView) findViewById(R.id.week_session_type_text);
        fuelText = (TextView) findViewById(R.id.week_session_fuel_text);
        seriesView = (SessionSeriesView) findViewById(R.id.weekly_session_series);
    }
}
