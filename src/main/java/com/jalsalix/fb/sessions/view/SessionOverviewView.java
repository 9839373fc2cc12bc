/*
 * Shows a session count and a headline total for one session type, with a swappable details view
 * below. setSessionTypeTag picks the sleep or the general details layout by comparing the tag with
 * the localized name of the sleeping type. It must run before setData is given non-null data,
 * because it is the only place the details view is set. setData then fills the count and total,
 * and hands both the stored callback and the data to the details view. setCallback must therefore
 * come before setData for clicks to reach the details.
 */
package com.jalsalix.fb.sessions.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.data.SessionType;

import galralio.ActivityHelper;
import galralio.TimeFormat;

/**
 * Displays the session count and total for a session type, with type-specific details below.
 */
public class SessionOverviewView extends RelativeLayout implements SessionOverview
{
    private static final String TAG = SessionOverviewView.class.getSimpleName();

    private TextView countLabel;
    private TextView totalLabel;

    private FrameLayout detailsContainer;

    private OverviewCallback callback;
    private SessionOverview details;
    private String sessionTypeTag;

    public SessionOverviewView(Context context, AttributeSet attributes)
    {
        super(context, attributes);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        countLabel = (TextView) findViewById(R.id.session_count_label);
        // Skipped in the layout editor preview, where isInEditMode is true; otherwise the label
        // starts out with the zero plural form of the count.
        if (!isInEditMode()) {
            countLabel.setText(
                    String.format(
                            getResources().getQuantityString(R.plurals.session_count, 0), 0));
        }
        totalLabel = (TextView) findViewById(R.id.session_total_label);

        detailsContainer = (FrameLayout) findViewById(R.id.session_overview_details);
    }

    public void setSessionTypeTag(String tag)
    {
        sessionTypeTag = tag;

        ImageView customView = (ImageView) findViewById(R.id.session_overview_custom_image);

        // The tag is matched against the localized name of the sleeping type; a null tag takes the
        // general branch.
        if (sessionTypeTag != null && SessionType.getLocalizedName(getResources(), "sleeping").equals(sessionTypeTag))
        {
            SessionOverviewSleepDetailsView view =
                    (SessionOverviewSleepDetailsView) LayoutInflater.from(getContext()).inflate(R.layout.session_overview_sleep_details, detailsContainer, false);

            // Any earlier details view is removed, so repeated calls keep exactly one child in the
            // container.
            detailsContainer.removeAllViews();
            detailsContainer.addView(view);
            this.details = view;

            if (customView != null)
            {
                customView.setVisibility(VISIBLE);
                customView.setImageResource(R.drawable.sleep_session_bg);
            }
        }
        else
        {
            SessionOverviewDetailsView view =
                    (SessionOverviewDetailsView) LayoutInflater.from(getContext()).inflate(R.layout.session_overview_details, detailsContainer, false);

            detailsContainer.removeAllViews();
            detailsContainer.addView(view);
            this.details = view;

            if (customView != null)
            {
                customView.setVisibility(GONE);
                customView.setImageResource(android.R.color.transparent);
            }
        }
    }

    @Override
    public void setData(SessionOverviewData data)
    {
        // Null data is ignored entirely: the labels and the details view keep what they showed.
        if (data != null)
        {
            // Set the session count
            countLabel.setText(String.format(
                            getResources().getQuantityString(R.plurals.session_count, data.sessionCount),
                            data.sessionCount));

            // For sleep, total shows average sleep; for other types, total shows fuel earned
            if (SessionType.getLocalizedName(getResources(), "sleeping").equals(sessionTypeTag))
            {
                // For sleep, the average duration replaces fuel, and the fuel icon beside the
                // total is hidden.
                totalLabel.setText(TimeFormat.formatDuration(getContext(), data.avgDuration, true));
                findViewById(R.id.session_total_icon).setVisibility(View.GONE);
            }
            else
            {
                totalLabel.setText(ActivityHelper.formatFuel(data.totalFuel));
                findViewById(R.id.session_total_icon).setVisibility(View.VISIBLE);
            }

            details.setCallback(callback);
            details.setData(data);
        }
    }

    @Override
    public void setCallback(OverviewCallback callback)
    {
        this.callback = callback;
    }
}
