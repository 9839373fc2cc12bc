/*
 * Hosts one ActivityGraphFragment, built in onCreate from the start-tab and start-timestamp extras
 * that createIntent stores, and forwards day, week and month selections to it. Month and week
 * fragment callbacks open SessionsActivity for a month's history or a single session, or move on
 * to BaseSessionsActivity. As a SessionControl it tracks no session, and as a FragmentLauncher it
 * only changes the title.
 */
package com.jalsalix.fb.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalsalix.fb.DrawerActivity;
import com.jalsalix.fb.DateSelector;
import com.jalsalix.fb.R;
import com.jalsalix.fb.sessions.BaseSessionsActivity;
import com.jalsalix.fb.sessions.SessionControl;
import com.jalsalix.fb.sessions.SessionsActivity;

import galralio.FragmentLauncher;

public class ActivityActivity extends DrawerActivity implements ActivityMonthFragment.SessionHistoryRequestListener, ActivityWeekFragment.ActivityWeekListener,
        DateSelector, SessionControl, FragmentLauncher {

    ActivityGraphFragment sessionsFragment;

    /**
     * Opens the activity screen on a tab (0 day, 1 week, 2 month) at the given time.
     */
    public static Intent createIntent(Context context, int tab, long idealizedMillis) {
        Intent intent = new Intent(context, ActivityActivity.class);
        intent.putExtra(ActivityGraphFragment.START_TAB_TAG, tab);
        intent.putExtra(ActivityGraphFragment.IDEALIZED_START_TIMESTAMP_TAG, idealizedMillis);
        return intent;
    }

    /*
     * Lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activity);

        // Missing extras fall back to tab -1 and timestamp 0; newInstance decides what those
        // values mean.
        sessionsFragment = ActivityGraphFragment.newInstance(getIntent().getIntExtra(ActivityGraphFragment.START_TAB_TAG, -1),
                getIntent().getLongExtra(ActivityGraphFragment.IDEALIZED_START_TIMESTAMP_TAG, 0));
        getFragmentManager().beginTransaction().replace(R.id.main_content, sessionsFragment).commit();

        // deviceManager comes from DrawerActivity and may still be null here; the fragment only
        // gets it at this point when it is already available.
        if (deviceManager != null) {
            sessionsFragment.setDeviceConnection(deviceManager);
        }
    }

    @Override
    protected int getNavigationItemPosition() {
        // Tells DrawerActivity which navigation item, by position, belongs to this screen.
        return 2;
    }

    /*
     * SessionControl
     */

    @Override
    public boolean isRunning() {
        // No session is tracked here, so both state queries return false and stopSession does
        // nothing.
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void stopSession() {
    }

    /*
     * Fragment Changes
     */

    @Override
    public void onSessionHistoryRequested(String tag, int month, int year) {
        startActivity(SessionsActivity.intentForSessionHistory(this, tag, month, year));
    }

    @Override
    public void onSessionSelected(long sessionId) {
        startActivity(SessionsActivity.intentForSession(this, sessionId, null));
    }

    @Override
    public void onMoreSessionsRequested() {
        //move to the base sessions activity
        Intent intent = new Intent(this, BaseSessionsActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the sessions list does
        // not return here.
        finish();
    }

    @Override
    public void launchFragment(Fragment fragment, String title, int anim) {
        // Only the title is applied; the fragment and animation arguments are ignored.
        setTitle(title);
    }

    /*
     * Listener
     */

    @Override
    public void showDay(long millis) {
        // sessionsFragment is assigned in onCreate, so date selections must not arrive before
        // it.
        sessionsFragment.showDay(millis);
    }

    @Override
    public void showWeek(long millis) {
        // Like showDay, this relies on onCreate having created sessionsFragment.
        sessionsFragment.showWeek(millis);
    }

    @Override
    public void showMonth(long millis) {
        sessionsFragment.showMonth(millis);
    }

}
