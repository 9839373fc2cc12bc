/*
 * Shows the shortest and longest sleep durations. It wires the longest and shortest cells to click
 * listeners that read the data and listener fields at click time.
 */
package com.jalsalix.fb.sessions.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import galralio.TimeFormat;

/**
 * Displays information about sleep sessions.
 */
public class SessionOverviewSleepDetailsView extends LinearLayout implements SessionOverview
{
    private TextView sleepShortestLabel;
    private TextView sleepLongestLabel;

    /**
     * Package-private so the click listeners can read them.
     */
    SessionOverviewData data;
    OverviewCallback listener;

    public SessionOverviewSleepDetailsView(Context context, AttributeSet attributes)
    {
        super(context, attributes);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        sleepLongestLabel = (TextView) findViewById(R.id.sleep_session_longest);
        sleepShortestLabel = (TextView) findViewById(R.id.sleep_session_shortest);

        findViewById(R.id.session_longest_cell).setOnClickListener(new SleepLongestClickListener(this));
        findViewById(R.id.session_shortest_cell).setOnClickListener(new SleepDetailsClickListener(this));
    }

    @Override
    public void setData(SessionOverviewData data)
    {
        // Stored even when null; a null value leaves the labels unchanged and makes the
        // longest-cell listener ignore clicks.
        this.data = data;

        if (data != null)
        {
            sleepShortestLabel.setText(TimeFormat.formatElapsedTime(data.shortestDuration));
            sleepLongestLabel.setText(TimeFormat.formatElapsedTime(data.longestDuration));
        }
    }

    @Override
    public void setCallback(OverviewCallback callback)
    {
        this.listener = callback;
    }
}
