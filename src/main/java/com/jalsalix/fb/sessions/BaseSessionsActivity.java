package com.jalsalix.fb.sessions;

import android.os.Bundle;

import com.jalsalix.fb.DrawerActivity;
import com.jalsalix.fb.R;

/**
 * Session list screen inside the navigation drawer. As a SessionControl it always reports no
 * running or paused session, and stopSession does nothing.
 */
public class BaseSessionsActivity extends DrawerActivity implements SessionControl {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

        // replace rather than add, so main_content holds exactly one list fragment even when
        // onCreate runs again after recreation.
        getFragmentManager().beginTransaction()
                        .replace(R.id.main_content, new SessionListFragment())
                        .commit();
    }

    @Override
    protected int getNavigationItemPosition() {
        return 3; //to indicate position of this activity in the navigation drawer.
    }

    ////////////////////////////////////////////////////////////
    // Interface methods - SessionControl implementation
    ////////////////////////////////////////////////////////////

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void stopSession() { }
}
