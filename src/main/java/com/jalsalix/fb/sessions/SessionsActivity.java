/*
 * Hosts session screens picked by the launching intent. The static builders put a DEFAULT_FRAGMENT
 * code plus a session id, type tag, or month and year. onCreate shows the matching fragment
 * through ActivityNavigator, unless saved state holds a screen code; then it only restores the
 * code and shows no fragment itself. The show methods switch screens later and update
 * currentFragmentType, which onSaveInstanceState stores. A logout receiver is registered while
 * resumed, and the logout menu item asks for confirmation in a dialog.
 */
package com.jalsalix.fb.sessions;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.jalsalix.fb.FragmentHost;
import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fb.SetupLogoutReceiver;

import galralio.ActivityNavigator;
import galralio.DebugFragment;
import galralio.Logger;

public class SessionsActivity extends FragmentActivity implements FragmentHost {
    private static final String logTag = SessionsActivity.class.getSimpleName();

    private ActivityNavigator actionBarHelper;
    private SetupLogoutReceiver lifecycleTracker;

    private static final String STATE_TAG = "STATE_TAG";
    private static final String DEFAULT_FRAGMENT = "DEFAULT_FRAGMENT";
    private static final int SESSION_FRAGMENT = 0;
    private static final int SESSION_SINGLE_FRAGMENT = 1;
    private static final int SESSION_EDIT_FRAGMENT = 2;
    private static final int SESSION_DURATION_FRAGMENT = 3;
    private static final int SESSION_INTENSITY_FRAGMENT = 4;

    private static final String SESSION_ID = "SESSION_ID";
    private static final String SESSION_TYPE_TAG = "SESSION_TYPE_TAG";
    private static final String SESSION_HISTORY_MONTH = "SESSION_HISTORY_MONTH";
    private static final String SESSION_HISTORY_YEAR = "SESSION_HISTORY_YEAR";

    /**
     * One of the screen codes 0 to 4, or -1 before any screen is chosen.
     */
    private int currentFragmentType = -1;

    public static Intent intentForSessionType(Context context, String sessionTypeTag) {
        Intent sessionsIntent = new Intent(context, SessionsActivity.class);
        // This and the history builder share a screen code; history is picked by the month and
        // year extras.
        sessionsIntent.putExtra(DEFAULT_FRAGMENT, SESSION_FRAGMENT);
        sessionsIntent.putExtra(SESSION_TYPE_TAG, sessionTypeTag);

        return sessionsIntent;
    }

    public static Intent intentForSessionHistory(Context context, String sessionTypeTag, int monthInt, int year) {
        Intent sessionsIntent = new Intent(context, SessionsActivity.class);
        sessionsIntent.putExtra(DEFAULT_FRAGMENT, SESSION_FRAGMENT);
        sessionsIntent.putExtra(SESSION_TYPE_TAG, sessionTypeTag);
        sessionsIntent.putExtra(SESSION_HISTORY_MONTH, monthInt);
        sessionsIntent.putExtra(SESSION_HISTORY_YEAR, year);

        return sessionsIntent;
    }

    public static Intent intentForSession(Context context, long sessionId, String sessionTypeTag) {
        Intent sessionIntent = new Intent(context, SessionsActivity.class);
        sessionIntent.putExtra(DEFAULT_FRAGMENT, SESSION_SINGLE_FRAGMENT);
        sessionIntent.putExtra(SESSION_ID, sessionId);
        // The tag may be null; SessionProgressActivity passes null.
        sessionIntent.putExtra(SESSION_TYPE_TAG, sessionTypeTag);

        return sessionIntent;
    }

    public static Intent intentForSessions(Context context, long sessionIds[]) {
        Intent sessionsIntent = new Intent(context, SessionsActivity.class);
        sessionsIntent.putExtra(DEFAULT_FRAGMENT, SESSION_EDIT_FRAGMENT);
        // Here SESSION_ID holds a long array, while intentForSession stores a single long under
        // the same key.
        sessionsIntent.putExtra(SESSION_ID, sessionIds);

        return sessionsIntent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so a re-created activity keeps its screen code instead of reading the intent
        // again.
        outState.putInt(STATE_TAG, currentFragmentType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because setTitle with a resource id goes through the overridden setTitle,
        // which uses this helper.
        actionBarHelper = new ActivityNavigator(this);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_sessions);
        setTitle(R.string.sessions_activity_label);

        if (savedInstanceState != null) {
            // A missing key, or a saved -1, falls through to the intent below.
            int restoredState = savedInstanceState.getInt(STATE_TAG, -1);
            if (restoredState != -1) {
                Logger.debug(logTag, "Rehydrated activity in state: " + restoredState);
                currentFragmentType = restoredState;
                return;
            }
        }

        //Determine which fragment to show based on the intent that was passed in
        int defaultFragment = getIntent().getIntExtra(DEFAULT_FRAGMENT, -1);

        // A missing extra gives -1, and codes 3 and 4 never come from the builders, so both reach
        // the throwing default.
        switch(defaultFragment) {
            case SESSION_FRAGMENT:
                currentFragmentType = SESSION_FRAGMENT;


                // Month and year are both required; the -1 defaults are never used because both
                // extras were checked.
                if (getIntent().hasExtra(SESSION_HISTORY_MONTH) && getIntent().hasExtra(SESSION_HISTORY_YEAR)) {
                        showFragment(SessionsFragment.newInstanceForMonth(getIntent().getStringExtra(SESSION_TYPE_TAG),
                                getIntent().getIntExtra(SESSION_HISTORY_MONTH, -1),
                                getIntent().getIntExtra(SESSION_HISTORY_YEAR, -1)),
                                SessionsFragment.class.getCanonicalName());
                } else {
                    showFragment(SessionsFragment.newInstance(getIntent().getStringExtra(SESSION_TYPE_TAG)), SessionsFragment.class.getCanonicalName());
                }
                break;

            case SESSION_SINGLE_FRAGMENT:
                currentFragmentType = SESSION_SINGLE_FRAGMENT;
                Logger.trackEvent(this, "sessions", "n.click", "sessions:detail");
                // A missing id reaches the fragment as -1.
                showFragment(SessionSingleFragment.newInstance(getIntent().getLongExtra(SESSION_ID, -1), getIntent().getStringExtra(SESSION_TYPE_TAG)),
                        SessionSingleFragment.class.getCanonicalName());
                break;

            case SESSION_EDIT_FRAGMENT:
                currentFragmentType = SESSION_EDIT_FRAGMENT;
                Logger.trackEvent(this, "sessions", "n.click", "sessions:change session");
                // getLongArrayExtra gives null when the extra was stored as a single long.
                showFragment(SessionEditFragment.newInstance(getIntent().getLongArrayExtra(SESSION_ID)), SessionEditFragment.class.getCanonicalName());
                break;

            default:
                throw new UnsupportedOperationException("Intent does not contain valid DEFAULT_FRAGMENT extra");
        }
    }

    //// Fragment transaction managers

    public void showSessionDetail(long sessionId, String sessionTypeTag) {
        // The code is updated before the switch so a state save records the new screen.
        currentFragmentType = SESSION_SINGLE_FRAGMENT;
        showFragment(SessionSingleFragment.newInstance(sessionId, sessionTypeTag), null);
    }

    public void showSessionChange(long sessionId) {
        currentFragmentType = SESSION_EDIT_FRAGMENT;
        showFragment(SessionEditFragment.newInstanceForSession(sessionId), null);
    }

    public void showSessionHistory(Fragment parent, long earliestSessionTime, long nearestSessionTime) {
        currentFragmentType = SESSION_DURATION_FRAGMENT;
        showFragment(SessionDurationFragment.newInstance(parent, earliestSessionTime, nearestSessionTime), null);
    }
    public void showSessionTag(Fragment parent, long sessionTime, String sessionType) {
        currentFragmentType = SESSION_INTENSITY_FRAGMENT;
        showFragment(SessionIntensityFragment.newInstance(parent, sessionTime, sessionType), null);
    }


    //// ActionBar methods
    @Override
    public void setTitle(CharSequence title) {
        // Every title, including the resource title from onCreate, goes to ActivityNavigator.
        actionBarHelper.setTitle(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(true);

        // A new receiver is made on each resume and unregistered in onPause.
        lifecycleTracker = new SetupLogoutReceiver();
        lifecycleTracker.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lifecycleTracker != null) lifecycleTracker.unregister(this);
    }

    ////Menu methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.logout_menu, menu);

        //gets inflated with whatever menu items are in the corresponding xml file
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        switch (item.getItemId()) {
            //Logout button
            case R.id.action_logout:
                AlertDialog logoutDialog = new AlertDialog.Builder(SessionsActivity.this)
                        .setMessage(getString(R.string.logout_message))
                        .setNegativeButton(R.string.cancel, new DismissDialogListener(this))
                        .setPositiveButton(R.string.logout_button, new ConfirmDialogListener(this))
                        .create();
                logoutDialog.show();
                break;

            // debug menu item
            case 42:
                // Item id 42 opens DebugFragment through the same fragment host.
                Logger.debug(logTag, "Debug menu clicked");
                showFragment(DebugFragment.newInstance(), null);
                break;

            default:
                //Default case, call the super
                Logger.warn(logTag, "Unknown menu click");
                // Unhandled ids go to the superclass, whose result is returned.
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    final void returnToMain() {
        //Go back to main and finish
        startActivity(MainActivity.createLogoutIntent(this));
        finish();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            // Home is handled here before the superclass, so onOptionsItemSelected never receives
            // it.
            case android.R.id.home:
                //On a hit in the 'home' button, call onBackPressed()
                onBackPressed();
                break;
            default:
                success = super.onMenuItemSelected(featureId, item);
                break;
        }
        return success;
    }

    @Override
    public void onBackPressed() {
        // More than one entry is needed to pop; with one, back closes the activity instead of
        // emptying the container.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

        //// Implementation of the FragmentHost interface
    @Override
    public void showFragment(Fragment fragment, String tag) {
        // Fragment switching is delegated to ActivityNavigator.
        actionBarHelper.showFragment(fragment, tag);
    }

    @Override
    public void showMessage(String message, int messageType) {
        // Messages are delegated to ActivityNavigator.
        actionBarHelper.showMessage(message, messageType);
    }
}
