/*
 * Fills one row of the session-type list from a ContentValues of aggregates. The row shows the
 * localized type name, the relative time of the latest session, the session count, and a
 * per-session average. That average is sleep duration for the sleeping type and fuel for every
 * other type. bind attaches a new click listener holding the bound values, and setCallback stores
 * the receiver in a package-private field.
 */
package com.jalsalix.fb.sessions.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.data.SessionType;

import galralio.ActivityHelper;
import galralio.TimeFormat;

/**
 * Display a row containing aggregate information for a particular type in the session type list.
 */
public class SessionTypeView extends RelativeLayout
{
    private static final String TAG = SessionTypeView.class.getSimpleName();

    private ImageView thumbnail;
    private TextView dateLabel;
    private TextView typeLabel;
    private TextView countLabel;
    private TextView totalLabel;

    SessionTypeCallback callback;

    public SessionTypeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        thumbnail = (ImageView) findViewById(R.id.session_type_image);
        dateLabel = (TextView) findViewById(R.id.session_date_label);
        typeLabel = (TextView) findViewById(R.id.session_type_label);
        countLabel = (TextView) findViewById(R.id.session_type_count);
        totalLabel = (TextView) findViewById(R.id.session_total);
    }

    /**
     * Bind the given data to the given view.
     * @param data ContentValues holding the aggregate values of one session type.
     */
    public void bind(ContentValues data)
    {
        String sessionTag = data.getAsString("session_type_tag");
        String localizedTag = SessionType.getLocalizedNameOrDefault(getResources(), sessionTag, sessionTag);
        typeLabel.setText(localizedTag);

        Resources res = getResources();
        String dateText = res.getString(R.string.session_list_latest);
        // The label reads as the latest-session string, a colon, and a relative time computed from
        // gmt_timestamp.
        dateText += ": " + TimeFormat.formatRelativeTime(data.getAsLong("gmt_timestamp"));

        dateLabel.setText(dateText);

        // Used as the divisor below; a count of zero makes the integer division throw
        // ArithmeticException.
        int count = data.getAsInteger("count");

        String countText = String.format(res.getQuantityString(R.plurals.session_count, count), count);
        countLabel.setText(countText);

        // A null tag takes the fuel branch; only a tag equal to the localized sleeping name counts
        // as sleep.
        if (sessionTag != null && sessionTag.equals(SessionType.getLocalizedName(getResources(), "sleeping")))
        {
            // For sleeping sessions, display average length of sleep
            long averageSleep = data.getAsLong("duration") / count;

            // The average uses truncating integer division, so a duration total of 1000 over 3
            // sessions gives 333.
            totalLabel.setText(TimeFormat.formatElapsedTime(averageSleep));
            thumbnail.setImageDrawable(res.getDrawable(R.drawable.sessions_home_image_sleep_thumbnail));
            // INVISIBLE rather than GONE keeps the icon's space in the layout; the other branch
            // makes it visible again, so a row bound again with another type shows the icon.
            findViewById(R.id.session_fuel_icon).setVisibility(INVISIBLE);
        }
        else
        {
            // For other session types, display average fuel earned per session
            int averageFuel = data.getAsInteger("fuel") / count;

            // Truncating division as well, so 1000 fuel over 3 sessions shows 333 and the
            // remainder is dropped.
            totalLabel.setText(ActivityHelper.formatFuel(averageFuel));
            thumbnail.setImageDrawable(res.getDrawable(R.drawable.sessions_home_image_thumbnail));
            findViewById(R.id.session_fuel_icon).setVisibility(View.VISIBLE);
        }

        // A new listener carrying this call's data replaces any earlier one each time bind runs.
        this.setOnClickListener(new SessionTypeClickListener(this, data));
    }

    public void setCallback(SessionTypeCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Callback for session type rows.
     */
    public static interface SessionTypeCallback extends SessionItemCallback {
    }
}
