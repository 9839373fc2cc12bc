/*
 * Hosts a three-tab TabHost (day, week, month) and keeps one selected date in step across the tab
 * fragments. onCreateView takes the starting date from saved state or from the arguments, builds
 * the tabs and may jump to a requested tab; onActivityCreated then registers the tab listener and
 * shows the current tab's fragment. On a user tab switch, onTabChanged first reads the selected
 * time back from the outgoing fragment (syncFromFragment) and then shows or updates the incoming
 * fragment with it (showTabFragment). Device totals arriving through the sync listener go to the
 * current tab's fragment, and the options menu item works through the host's SessionControl.
 */
package com.jalsalix.fb.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsalix.fb.DateSelector;
import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fb.sessions.SessionControl;
import com.jalsalix.fb.sessions.SessionProgressActivity;
import com.jalsalix.fuel.device.DeviceSyncService;
import com.jalsalix.fuel.device.SyncServiceBinder;
import com.jalsalix.fuel.device.SyncListener;

import galralio.FragmentLauncher;
import galralio.Logger;
import galralio.TimeUtils;

/**
 * Activity fragment view containing the graph and summary information. The
 * container for this UI consists of a {@link TabHost} that contains three
 * {@link Fragment} elements: {@link ActivityDayFragment},
 * {@link ActivityWeekFragment} and {@link ActivityMonthFragment}
 * .
 * <p>
 * The purpose of this container {@code Fragment} is to mediate communication
 * between sibling fragments (ensure that the same part of time is viewed in
 * each tab fragment) and to host the tab layout.
 * <p>
 * This container expects the host {@code Activity} to implement
 * {@link SessionControl}.
 */
public class ActivityGraphFragment extends Fragment implements
        TabHost.OnTabChangeListener, MainActivity.DeviceSyncListener, DateSelector, SyncListener {

    /**
     * Tag passed to every Logger.debug and Logger.warn call in this class.
     */
    private static final String logTag = ActivityGraphFragment.class.getSimpleName();

    /**
     * Bundle key for the tab index, written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    @SuppressWarnings("unused")
    private static final String CURRENT_TAB_TAG = "CURRENT_TAB_TAG";

    /**
     * Bundle key for selectedDate in millis; when present in saved state it takes precedence over
     * the fragment arguments in onCreateView.
     */
    @SuppressWarnings("unused")
    private static final String CURRENT_DATE = "CURRENT_DATE";

    /**
     * Argument key for the start moment in millis; only values greater than 0 make onCreateView
     * jump to a tab.
     */
    public static final String IDEALIZED_START_TIMESTAMP_TAG = "IDEALIZED_START_TIMESTAMP_TAG";

    /**
     * Argument key for the start tab index; 0, 1 and 2 select day, week and month, and any other
     * value leaves the tab unchanged.
     */
    public static final String START_TAB_TAG = "START_TAB_TAG";

    /**
     * The tabs available in the UI. These entries should match the available
     * {@link TabHost.TabSpec}
     */
    public static final String[] TABS = new String[] {
            "DAY", "WEEK", "MONTH"
    };

    /**
     * The moment shared by all tabs; replaced from the outgoing fragment's getSelectedTime on a
     * user tab change and before saving state.
     */
    private Time selectedDate;

    /**
     * Second time handed to updateRange. At creation it is a copy of selectedDate moved to the end
     * of that day, but the selectXxxTab methods make it the very same Time object as selectedDate.
     */
    private Time displayDate;

    private View rootView = null;

    private TabHost tabHost = null;

    /**
     * Index of the shown tab, 0 DAY, 1 WEEK, 2 MONTH, in the same order as TABS and setupTabs;
     * onTabChanged uses it to find the outgoing fragment before overwriting it.
     */
    private int currentTab = 0;

    /**
     * Set by the selectXxxTab methods so the next onTabChanged skips syncFromFragment; otherwise
     * the old tab's time would overwrite the date that was just set explicitly. onTabChanged
     * clears it again.
     */
    private boolean ignoreTabChange = false;

    /**
     * Reference to the device Service. Might be null.
     */
    private SyncServiceBinder deviceConnection;
    /**
     * Host activity cast in onAttach and cleared in onDetach; the menu methods call it with no
     * null check, so they depend on the fragment being attached.
     */
    private SessionControl sessionCallback;
    /**
     * Create a new instance of the tab container and specify the initial ideal
     * timestamp and tab index.
     * 
     * @param page The tab to display by default.
     * @param idealizedTimestamp Millis that specifies the moment in time
     *            represented by the appropriate tabs.
     * @return A new Fragment.
     */
    public static ActivityGraphFragment newInstance(int page, long idealizedTimestamp) {
        // onCreateView reads these arguments only when the saved state holds no CURRENT_DATE.
        ActivityGraphFragment fr = new ActivityGraphFragment();
        Bundle args = new Bundle();
        args.putInt(START_TAB_TAG, page);
        args.putLong(IDEALIZED_START_TIMESTAMP_TAG, idealizedTimestamp);
        fr.setArguments(args);
        return fr;
    }

    /**
     * Public no-argument constructor so the framework can recreate the fragment; the configuration
     * comes back through the arguments Bundle.
     */
    public ActivityGraphFragment(){};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Defaults meaning "no jump": a 0 timestamp skips the switch below, and -1 matches no tab.
        long startTimestamp = 0;
        int startTab = -1;

        // The saved date wins so a recreated fragment keeps the user's position instead of going
        // back to the initial timestamp.
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_DATE)) {
            selectedDate = TimeUtils.timeFromMillis(savedInstanceState.getLong(CURRENT_DATE));
        } else {
            Bundle args = getArguments();
            if (args != null) {
                startTimestamp = args.getLong(IDEALIZED_START_TIMESTAMP_TAG, 0);
                startTab = args.getInt(START_TAB_TAG, -1);
            }
        }

        // On the argument path selectedDate is still null here, so it becomes today's start and is
        // later overwritten by a selectXxxTab call when startTimestamp > 0.
        if (selectedDate == null) {
            selectedDate = TimeUtils.todayUtcStart();
        }

        // Copy of selectedDate moved to the end of that day by TimeUtils.setToEndOfDay, so
        // selectedDate itself keeps the day's start.
        displayDate = new Time(selectedDate);
        TimeUtils.setToEndOfDay(displayDate);

        // attachToRoot is false because the framework attaches the returned view to the container.
        rootView = inflater.inflate(R.layout.activity_fragment, container, false);
        if (null == rootView) {
            return null;
        }

        /*
         * Setup tabhost and tabs
         */
        tabHost = (TabHost)rootView.findViewById(android.R.id.tabhost);
        // The tabs must exist before the switch below, because the selectXxxTab methods pick tabs
        // by index.
        setupTabs();
        // The tab listener is not registered until onActivityCreated, so these calls only set the
        // fields and the TabHost index; the matching fragment is shown from onActivityCreated.
        if (startTimestamp > 0) {
            switch (startTab) {
                case 0:
                    selectDayTab(startTimestamp);
                    break;
                case 1:
                    selectWeekTab(startTimestamp);
                    break;
                case 2:
                    selectMonthTab(startTimestamp);
                    break;
                default:
                    break;
            }
        }

        // Need to tell the framework that the options items has been initialized, otherwise
        // onCreateOptionsMenu won't be called.
        //
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered only now, so tab selections made during onCreateView produce no onTabChanged
        // call.
        tabHost.setOnTabChangedListener(this);
        // A restored index replaces the one from the arguments.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(CURRENT_TAB_TAG);
        }
        tabHost.setCurrentTab(currentTab);
        // Shows the fragment directly, so the tab's content appears even when setCurrentTab
        // reports no change.
        selectTab(currentTab);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must implement FragmentLauncher, or this cast throws
        // ClassCastException.
        FragmentLauncher menuHost = (FragmentLauncher)getActivity();
        menuHost.launchFragment(this, this.getString(R.string.drawer_title_activity), 2);

        if (deviceConnection != null) {
            // Callbacks are posted on the main looper so the tab fragments update their views on
            // the UI thread; onPause removes the listener again.
            deviceConnection.addListener(this, new Handler(Looper.getMainLooper()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (deviceConnection != null) {
            deviceConnection.removeListener(this);
        }
    }

    /**
     * The order of addTab fixes the indices 0, 1 and 2 that selectTab, tabTagForIndex and TABS
     * rely on.
     */
    private void setupTabs() {
        tabHost.setup();
        tabHost.addTab(createTabSpec("DAY", R.string.tab_day, R.id.tab_day));
        tabHost.addTab(createTabSpec("WEEK", R.string.tab_week, R.id.tab_week));
        tabHost.addTab(createTabSpec("MONTH", R.string.tab_month, R.id.tab_month));
    }

    /**
     * Create a tab.
     * 
     * @param tag Used to identify the tab.
     * @param titleId String resource used to label the tab.
     * @param contentId Id of content displayed when tab is selected.
     * @return The tab spec.
     */
    private TabHost.TabSpec createTabSpec(String tag, int titleId, int contentId) {
        // The tab strip is passed as parent only so the inflated label gets layout params; it is
        // not attached here, since setIndicator places it.
        ViewGroup tabStrip = (ViewGroup)rootView.findViewById(android.R.id.tabs);
        TextView tabLabel = (TextView)LayoutInflater.from(getActivity()).inflate(
                R.layout.activity_tab, tabStrip, false);
        tabLabel.setText(titleId);
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);
        spec.setIndicator(tabLabel);
        spec.setContent(contentId);
        return spec;
    }

    /**
     * Any index other than 1 or 2 falls back to DAY; for example a restored -1 shows DAY and sets
     * currentTab to 0.
     */
    private void selectTab(int tab) {
        switch (tab) {
            case 1:
                showTabFragment("WEEK", R.id.tab_week);
                currentTab = 1;
                break;
            case 2:
                showTabFragment("MONTH", R.id.tab_month);
                currentTab = 2;
                break;
            default:
                showTabFragment("DAY", R.id.tab_day);
                currentTab = 0;
                break;
        }
    }

    /**
     * Sets ignoreTabChange before setCurrentTab, so the onTabChanged it triggers does not read the
     * old tab's time over the new one.
     */
    private void selectDayTab(long startTimestamp) {
        selectedDate = TimeUtils.timeFromMillis(startTimestamp);
        displayDate = selectedDate;
        ignoreTabChange = true;
        tabHost.setCurrentTab(0);
        currentTab = 0;
    }

    private void selectWeekTab(long startTimestamp) {
        selectedDate = TimeUtils.timeFromMillis(startTimestamp);
        displayDate = selectedDate;
        ignoreTabChange = true;
        tabHost.setCurrentTab(1);
        currentTab = 1;
    }

    private void selectMonthTab(long startTimestamp) {
        selectedDate = TimeUtils.timeFromMillis(startTimestamp);
        displayDate = selectedDate;
        ignoreTabChange = true;
        tabHost.setCurrentTab(2);
        currentTab = 2;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (ignoreTabChange) {
            // We changed the tab as a result of calling a 'selectXXXTab' method
            // in the parent container, don't try to sync from the "old" tab.
            ignoreTabChange = false;
        } else {
            // Sync with the old, right before changing the tab.
            String tabTag = tabTagForIndex(currentTab);
            // Null only when currentTab is outside 0..2.
            if (tabTag != null)
                syncFromFragment(tabTag);
        }

        // tabId is one of the tags given in setupTabs; each branch logs an analytics event, then
        // shows that tab's fragment.
        if ("DAY".equals(tabId)) {
            Logger.trackEvent(getActivity().getApplicationContext(), "activity", "n.click", "history:day");
            showTabFragment(tabId, R.id.tab_day);
            currentTab = 0;
        } else if ("WEEK".equals(tabId)) {
            Logger.trackEvent(getActivity().getApplicationContext(), "activity", "n.click", "history:week");
            showTabFragment(tabId, R.id.tab_week);
            currentTab = 1;
        } else if ("MONTH".equals(tabId)) {
            Logger.trackEvent(getActivity().getApplicationContext(), "activity", "n.click", "history:month");
            showTabFragment(tabId, R.id.tab_month);
            currentTab = 2;
        }
    }

    /**
     * If the tagged fragment is already visible, its range is updated in place; otherwise a new
     * fragment seeded with selectedDate replaces the container content under the tag tabId, which
     * is how findFragmentByTag finds it later. An unknown tabId changes nothing.
     */
    private void showTabFragment(String tabId, int containerId) {
        FragmentManager fm = getFragmentManager();
        Fragment fr = fm.findFragmentByTag(tabId);
        if (fr != null && fr.isVisible()) {
            // A fragment under one of these tags that is not a TimeRangeFragment is treated as a
            // programming error.
            if (!(fr instanceof TimeRangeFragment)) {
                throw new ClassCastException("Fragment " + tabId
                        + " must subclass ActivityTabFragment");
            }
            ((TimeRangeFragment)fr).updateRange(selectedDate, displayDate);
        } else {
            TimeRangeFragment af = null;
            if ("DAY".equals(tabId)) {
                af = ActivityDayFragment.newInstance(selectedDate);
            } else if ("WEEK".equals(tabId)) {
                af = ActivityWeekFragment.newInstance(selectedDate);
            } else if ("MONTH".equals(tabId)) {
                af = ActivityMonthFragment.newInstance(selectedDate);
            }

            if (af != null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(containerId, af, tabId);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabHost != null && selectedDate != null) {
            outState.putInt(CURRENT_TAB_TAG, tabHost.getCurrentTab());
            // Pulls the visible tab's current selection before the date is written, so the saved
            // date reflects where the user paged to, not the date the tab was opened with.
            reloadCurrentTab();
            outState.putLong(CURRENT_DATE, selectedDate.toMillis(true));
        }
    }

    private void reloadCurrentTab() {
        syncFromFragment(tabHost.getCurrentTabTag());
    }

    /**
     * Maps 0..2 to the TABS entries and returns null for any other index.
     */
    private String tabTagForIndex(int tabIndex) {
        String tabTag = null;
        switch (tabIndex) {
            case 0:
                tabTag = TABS[0];
                break;
            case 1:
                tabTag = TABS[1];
                break;
            case 2:
                tabTag = TABS[2];
                break;
            default:
                // ignore
        }

        return tabTag;
    }

    /**
     * selectedDate takes the fragment's own getSelectedTime result, while displayDate gets a copy
     * through copySelectedTime. When no fragment has this tag, both fields stay unchanged.
     */
    private void syncFromFragment(String tabTag) {
        // Update the our tracked time based on current selection.
        FragmentManager fm = getFragmentManager();
        Fragment fr = fm.findFragmentByTag(tabTag);
        if (fr != null) {
            if (!(fr instanceof TimeRangeFragment)) {
                // Really not expected - only the tabs we add.
            } else {
                selectedDate = ((TimeRangeFragment)fr).getSelectedTime();
                displayDate = ((TimeRangeFragment)fr).copySelectedTime();
            }
        }
    }

    /**
     * DateSelector entry points: each only records the time and switches the tab, leaving it to
     * onTabChanged to show the fragment.
     */
    @Override
    public void showDay(long timestamp) {
        selectDayTab(timestamp);
    }

    @Override
    public void showWeek(long timestamp) {
        selectWeekTab(timestamp);
    }

    @Override
    public void showMonth(long timestamp) {
        selectMonthTab(timestamp);
    }

    @Override
    public void onSyncStatus(DeviceSyncService.SyncStatus status) {
        // Status changes are only logged.
        Logger.debug(logTag, "onSyncStatus");
    }

    @Override
    public void onDailyActivityTotals(DeviceSyncService.DailyActivityTotals data) {
        Logger.debug(logTag, "onActivity");
        // Only the fragment of the current tab receives the totals.
        String tabTag = tabTagForIndex(currentTab);
        if (tabTag != null) {
            FragmentManager fm = getFragmentManager();
            // getFragmentManager returns null while the fragment is not attached to an activity.
            if (fm != null) {
                Fragment fr = fm.findFragmentByTag(tabTag);
                if (fr != null && fr instanceof TimeRangeFragment) {
                    ((TimeRangeFragment)fr).onDeviceSync(data);
                }
            }
        }
    }

    @Override
    public void setDeviceConnection(SyncServiceBinder connection) {
        // A null connection unregisters this listener from the previous binder, but the field
        // keeps its old value.
        if (connection == null) {
            if (deviceConnection != null) {
                deviceConnection.removeListener(this); // remove
                                                      // previous
            }
            return;
        }
        deviceConnection = connection;
        // Registers right away; onPause and onResume later remove and re-add the same listener.
        deviceConnection.addListener(this, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu must already contain the start_session item. Its title is the "view" label
        // while a session runs and the "start" label otherwise.
        MenuItem item = menu.findItem(R.id.start_session);
        item.setVisible(true);
        if (sessionCallback.isRunning()) {
            item.setTitle(R.string.sessions_view_button_label);
        } else {
            item.setTitle(R.string.sessions_start_button_label);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.start_session:
                if (!sessionCallback.isPaused()) {
                    Logger.warn(logTag, "Could not start session on the band because no devices are connected");
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            getString(R.string.session_device_must_be_connected_message_to_start),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (!sessionCallback.isRunning()) {
                        sessionCallback.stopSession();
                    } else {
                        startActivity(new Intent(getActivity(), SessionProgressActivity.class));
                    }
                }
                break;
            default:
                break;
        }
        Logger.warn(logTag, "Unknown menu click");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast is made at attach time so a host without SessionControl fails at once, with
            // a message naming the activity.
            sessionCallback = (SessionControl) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement  SessionStartCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from holding on to the activity.
        sessionCallback = null; // => release the parent activity
    }
}
