package com.jalsalix.fb.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

/**
 * View displaying an overview of the top active sessions for the current week:
 *  {@link #setTotal(int)}  - Display total session count in the title
 *  {@link #addSession(ActivitySession)}  - add a session to the list
 *  {@link #setListener(SessionListener)} - set a listener to handle clicks in both title and session list
 *  {@link #clearSessions()} - Remove all sessions
 */
public class ActivityWeeklySessions extends FrameLayout {

  private TextView sessionCountText;
  private LinearLayout sessionContainer;
  /**
   * One listener instance is shared by every session row, so rows need no per-row listener setup.
   */
  private final OnClickListener sessionClickListener = new WeeklySessionClickListener(this);

  SessionListener listener; // package only access for inner classes


  public ActivityWeeklySessions(Context context) {
    super(context);
    initViews();
  }

  public ActivityWeeklySessions(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public ActivityWeeklySessions(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews();
  }

  /**
   * Display total session count in title
   */
  public void setTotal(int sessionCount) {
    sessionCountText.setText(getContext().getString(R.string.activity_monthly_sessions_counter, sessionCount));
  }

  public void addSession(ActivitySession session) {

    // Adding any session makes the view visible again, undoing the hide done by clearSessions().
    setVisibility(View.VISIBLE);

    WeeklySessionView sessionView = new WeeklySessionView(getContext());
    sessionView.set(session);
    sessionView.setOnClickListener(sessionClickListener);

    // inserts best sessions in order. check to see whether this session belongs in container
    // and insert into correct location by comparing against existing fuel values

    // index 1 is always the first session since in 0 is the title
    if (sessionContainer.getChildCount() == 1) {  // no child views, add session view
      sessionContainer.addView(sessionView);
      return;
    }

    // remove any instances of this session
    for (int i = 1; i < sessionContainer.getChildCount(); i++) {
      WeeklySessionView weeklySessionView = (WeeklySessionView) sessionContainer.getChildAt(i);
      // Matching on session id means re-adding a session replaces its row instead of duplicating
      // it. Only the first match is removed.
      if (weeklySessionView.getSessionId() == sessionView.getSessionId()) {
        sessionContainer.removeView(weeklySessionView);
        break;

      }
    }
    //insert sessions in descending order
    for (int i = 1; i < sessionContainer.getChildCount(); i++) {
      WeeklySessionView weeklySessionView = (WeeklySessionView) sessionContainer.getChildAt(i);

      // Rows stay sorted by fuel, highest first. Strict less-than places a session after any row
      // with equal fuel, so ties keep arrival order.
      if (weeklySessionView.getFuel() < session.fuel) {
        sessionContainer.addView(sessionView, i);
        return;
      }
    }

    //insert at bottom of stack
    sessionContainer.addView(sessionView);
  }

  public void setListener(SessionListener listener) {
    this.listener = listener;
  }

  public void clearSessions() {
    int childCount = sessionContainer.getChildCount();

    if (childCount > 1) {
      // remove all child 1..childCount, always leaves 0 which is title
      sessionContainer.removeViews(1, childCount - 1);
    }
    // The view is hidden even when there were no session rows to remove.
    setVisibility(View.GONE);
  }

  private void initViews() {
    // Inflates into this FrameLayout. Every constructor runs this before the fields are used, and
    // setTotal/addSession/clearSessions need it to have run.
    LayoutInflater.from(getContext()).inflate(R.layout.activity_weekly_sessions, this);
    sessionCountText = (TextView) findViewById(R.id.week_session_count_text);
    sessionContainer = (LinearLayout) findViewById(R.id.week_session_container);
    ((TextView) findViewById(R.id.week_session_see_all_text)).setOnClickListener(new WeeklySessionsMoreClickListener(this));
  }

  public interface SessionListener {
    void onSessionSelected(long sessionId);

    void onClear();
  }

}
