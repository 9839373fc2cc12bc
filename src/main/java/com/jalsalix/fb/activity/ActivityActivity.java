package com.jalsalix.fb.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jalsalix.fb.DrawerActivity;
import com.jalsalix.fb.ElapsedTimeListener;
import com.jalsalix.fb.R;
import com.jalsalix.fb.sessions.BaseSessionsActivity;
import com.jalsalix.fb.sessions.SessionControl;
import com.jalsalix.fb.sessions.SessionsActivity;

public class ActivityActivity extends DrawerActivity implements DaySelectionListener, ActivityWeekFragment.ActivityWeekListener,
        ElapsedTimeListener, SessionControl {

    ActivityGraphFragment sessionsFragment;

    /*
     * Lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activity);

        sessionsFragment = new ActivityGraphFragment();
        // A new graph fragment replaces whatever occupies main_content each time the activity is
        // created.
        getFragmentManager().beginTransaction().replace(R.id.main_content, sessionsFragment).commit();

        // The device manager may not be ready yet; the fragment receives it here only when it
        // already exists.
        if (deviceManager != null) {
            sessionsFragment.setDeviceManager(deviceManager);
        }
    }

    @Override
    protected int getNavigationItemPosition() {
        // Must match this screen's position in the navigation drawer list.
        return 2;
    }

    /*
     * SessionControl
     */

    @Override
    public boolean isRunning() {
        // This screen never runs a session, so it always reports idle and stopSession does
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
    public void onDaySelected(String dayLabel, int rangeStart, int rangeEnd) {
        startActivity(SessionsActivity.createDayIntent(this, dayLabel, rangeStart, rangeEnd));
    }

    @Override
    public void onSessionSelected(long sessionId) {
        startActivity(SessionsActivity.createSessionIntent(this, sessionId, null));
    }

    @Override
    public void onMoreSessionsRequested() {
        //move to the base sessions activity
        Intent intent = new Intent(this, BaseSessionsActivity.class);
        startActivity(intent);
        // Finishing means Back from the sessions list does not return here.
        finish();
    }

    /*
     * Listener
     */

    @Override
    public void onStart2(long startElapsedTimeMillis) {
        // sessionsFragment is assigned in onCreate, so elapsed-time events must not arrive before
        // it.
        sessionsFragment.onElapsedTimeStart(startElapsedTimeMillis);
    }

    @Override
    public void onStop2(long stopElapsedTimeMillis) {
        sessionsFragment.onElapsedTimeStop(stopElapsedTimeMillis);
    }

    @Override
    public void onReset(long resetElapsedTimeMillis) {
        sessionsFragment.onElapsedTimeReset(resetElapsedTimeMillis);
    }

}
