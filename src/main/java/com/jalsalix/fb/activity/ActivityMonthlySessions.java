/*
 * Shows how many sessions a month had and lists up to five session summary rows. set clears rows
 * added earlier, sums each MonthSession's count for the counter text, then appends one
 * SessionSummaryView per session, all sharing a single click listener; setListener stores the
 * OnSessionSelectedListener in the listener field.
 */
package com.jalsalix.fb.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import java.util.List;

public class ActivityMonthlySessions extends FrameLayout {

    private TextView countText;
    private LinearLayout sessionContainer;
    OnSessionSelectedListener listener;

    /**
     * One listener instance, built with this view, serves every row.
     */
    private final OnClickListener clickListener = new SessionClickListener(this);

    public ActivityMonthlySessions(Context context) {
        super(context);
        initViews();
    }

    public ActivityMonthlySessions(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ActivityMonthlySessions(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public void set(List<MonthSession> sessions) {
        //first clear in case previous data has been set
        clearSessions();

        //update the counter
        int sessionCount = 0;
        for (MonthSession session : sessions) {
            // The counter sums counts, not entries: three sessions with counts 2, 1 and 4 show 7.
            sessionCount += session.count;
        }
        countText.setText(getContext().getString(R.string.activity_monthly_sessions_counter, sessionCount));

        int totalItems = sessions.size();
        int maxItems = 5;
        // Adds min(size, 5) rows: eight sessions give five rows, and an empty list gives a zero
        // counter and no rows.
        for (int i = 0; i < (totalItems <= maxItems ? totalItems : maxItems); i++) {
            SessionSummaryView newView = new SessionSummaryView(getContext());
            newView.set(sessions.get(i));
            newView.setOnClickListener(clickListener);

            sessionContainer.addView(newView);
        }
    }

    public void clearSessions() {
        // The first two children of the container are kept; the rows that set appends come after
        // them and are removed from the end.
        while (sessionContainer.getChildCount() > 2) {
            sessionContainer.removeViewAt(sessionContainer.getChildCount() - 1);
        }
    }

    public void setListener(OnSessionSelectedListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.activity_monthly_session, this);

        countText = (TextView) findViewById(R.id.month_session_count_text);
        sessionContainer = (LinearLayout) findViewById(R.id.month_session_container);
    }

    public interface OnSessionSelectedListener {
        void onSessionSelected(String sessionId);
    }
}
