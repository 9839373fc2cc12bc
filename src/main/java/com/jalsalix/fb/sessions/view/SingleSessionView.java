/*
 * Fills one row of the session list from a ContentValues describing one session. It reports
 * checkbox changes to a SingleSessionCallback, keyed by the session's _id. bind records the id
 * before syncing the checkbox, so any change event that sync fires is reported with the new row's
 * id.
 */
package com.jalsalix.fb.sessions.view;

import android.content.ContentValues;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import galralio.ActivityHelper;
import galralio.TimeFormat;
import galralio.TimeUtils;

/**
 * Displays information for a single session within the session list.
 */
public class SingleSessionView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener
{
    private static final String TAG = SingleSessionView.class.getSimpleName();

    private TextView dateTitleLabel;
    private TextView startTimeLabel;
    private TextView durationLabel;
    private TextView cheersLabel;
    private TextView totalLabel;
    private CheckBox checkBox;

    /**
     * Id of the session bound last; onCheckedChanged reads it.
     */
    private int sessionId;

    SingleSessionCallback callback;

    public SingleSessionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        dateTitleLabel = (TextView) findViewById(R.id.sessions_list_date_title);
        startTimeLabel = (TextView) findViewById(R.id.sessions_list_start_time);
        durationLabel = (TextView) findViewById(R.id.sessions_list_duration);
        cheersLabel = (TextView) findViewById(R.id.sessions_list_cheers);
        totalLabel = (TextView) findViewById(R.id.session_total);
        checkBox = (CheckBox) findViewById(R.id.sessions_checkbox);
        checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * Bind the given data to the given view.
     * @param data ContentValues holding the values of one session.
     */
    public void bind(ContentValues data)
    {
        totalLabel.setText(ActivityHelper.formatFuel(data.getAsLong("fuel")));
        // Set before setChecked below, because setChecked calls onCheckedChanged when the state
        // changes, and that call reports sessionId.
        sessionId = data.getAsInteger("_id");
        // Only a visible checkbox is synced. In that case callback must be non-null, since it is
        // called without a check. Set the visibility before bind so the selection state is read.
        if (checkBox.getVisibility() == VISIBLE)
        {
            checkBox.setChecked(callback.isSelected(sessionId));
        }
        // The date title combines idealized_timestamp with gmt_timestamp and is upper-cased; the
        // start time uses idealized_timestamp and is lower-cased.
        dateTitleLabel.setText(TimeFormat.formatDate(getContext(),
                TimeUtils.timeFromMillis(data.getAsLong("idealized_timestamp")),
                data.getAsLong("gmt_timestamp")).toUpperCase()
        );
        startTimeLabel.setText(TimeFormat.formatTime(getContext(), TimeUtils.timeFromMillis(data.getAsLong("idealized_timestamp"))).toLowerCase());
        durationLabel.setText(TimeFormat.formatElapsedTime(data.getAsLong("duration")));
        cheersLabel.setText(String.valueOf(data.getAsInteger("stars")));

        // A new listener carrying this call's values replaces any earlier one.
        this.setOnClickListener(new SingleSessionClickListener(this, data));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (callback != null)
        {
            // The int id is widened to long for the callback.
            callback.onSelectionChanged(sessionId, isChecked);
        }
    }

    public void setCheckBoxVisibility(int visibility)
    {
        checkBox.setVisibility(visibility);
    }
    
    public void setCallback(SingleSessionCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Callback for session rows, including their selection state.
     */
    public static interface SingleSessionCallback extends SessionItemCallback {
        /**
         * The callback, not the view, holds the selection, so bind can restore it through
         * isSelected.
         */
        void onSelectionChanged(long id, boolean selected);
        boolean isSelected(long id);
    }

}
