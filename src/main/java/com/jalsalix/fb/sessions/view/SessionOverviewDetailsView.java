/*
 * Shows the average and maximum fuel, duration and intensity of sessions, and routes clicks on
 * three cells to a callback. onFinishInflate looks up the labels and attaches one listener per
 * clickable cell, and setData fills the labels. The package-private data and listener fields are
 * read by those listeners only at click time, so setData and setCallback can come in either order
 * before a click.
 */
package com.jalsalix.fb.sessions.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import galralio.ActivityHelper;
import galralio.TimeFormat;

/**
 * Displays aggregate information about sessions: avg/most fuel per session, avg/longest duration and avg/most intensity.
 */
public class SessionOverviewDetailsView extends LinearLayout implements SessionOverview
{
    private TextView avgNikefuelLabel;
    private TextView mostNikefuelLabel;

    private TextView avgDurationLabel;
    private TextView longestLabel;

    private TextView avgIntensityLabel;
    private TextView mostIntenseLabel;

    /**
     * Read directly by the cell click listeners; while either is null, clicks do nothing.
     */
    SessionOverviewData data;
    OverviewCallback listener;

    public SessionOverviewDetailsView(Context context, AttributeSet attributes)
    {
        super(context, attributes);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        avgNikefuelLabel = (TextView) findViewById(R.id.session_avg_nikefuel_label);
        mostNikefuelLabel = (TextView) findViewById(R.id.session_most_nikefuel_label);
        avgDurationLabel = (TextView) findViewById(R.id.session_avg_duration_label);
        longestLabel = (TextView) findViewById(R.id.session_longest_label);
        avgIntensityLabel = (TextView) findViewById(R.id.session_avg_intensity_label);
        mostIntenseLabel = (TextView) findViewById(R.id.session_most_intense_label);

        findViewById(R.id.session_most_nikefuel_cell).setOnClickListener(new MostNikefuelClickListener(this));
        findViewById(R.id.session_longest_cell).setOnClickListener(new LongestSessionClickListener(this));
        findViewById(R.id.session_most_intense_cell).setOnClickListener(new MostIntenseClickListener(this));
    }

    @Override
    public void setData(SessionOverviewData data)
    {
        // Stored before the null check, so passing null turns off the click listeners while the
        // labels keep their previous text.
        this.data = data;

        if (data != null)
        {
            avgNikefuelLabel.setText(ActivityHelper.formatFuel(data.avgNikefuel));
            mostNikefuelLabel.setText(ActivityHelper.formatFuel(data.mostNikefuel));

            avgDurationLabel.setText(TimeFormat.formatElapsedTime(data.avgDuration));
            longestLabel.setText(TimeFormat.formatElapsedTime(data.longestDuration));

            // Intensity is a float rounded to the nearest int before formatting, so 2.5f shows as
            // 3 and 2.4f shows as 2.
            avgIntensityLabel.setText(ActivityHelper.formatFuel(Math.round(data.avgIntensity)));
            mostIntenseLabel.setText(ActivityHelper.formatFuel(Math.round(data.mostIntense)));
        }
    }

    @Override
    public void setCallback(OverviewCallback callback)
    {
        this.listener = callback;
    }
}
