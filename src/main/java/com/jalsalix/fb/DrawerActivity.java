/*
 * Base screen for the drawer-navigated sections. On create it sends the user to setup when no
 * discovery token is stored, and while started it keeps the device sync service in the foreground
 * and bound. After creation it builds or removes the navigation drawer according to the position a
 * subclass reports. Drawer rows, footer buttons and the toolbar bell lead to other screens through
 * onClick and selectItem.
 */
package com.jalsalix.fb;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsalix.fb.activity.ActivityActivity;
import com.jalsalix.fb.friends.BaseFriendsActivity;
import com.jalsalix.fb.profile.ProfileActivity;
import com.jalsalix.fb.sessions.BaseSessionsActivity;
import com.jalsalix.fb.setup.SetupActivity;
import com.jalsalix.fb.ui.BatteryView;
import com.jalsalix.fuel.device.DeviceSyncService;
import com.jalsalix.fuel.device.SyncServiceBinder;
import com.jalsalix.profile.data.ProfileStore;

import galralio.ContentActivity;
import galralio.DrawerAdapter;
import galralio.DrawerItem;
import galralio.TodayActivity;
import galralio.Logger;

/**
 * Subclasses override getNavigationItemPosition to get a drawer, and onDrawerToggled or
 * onDrawerSlide to react to it; the drawer fields are package-visible so the listener classes
 * beside it can reach them.
 */
public class DrawerActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ServiceConnection {
    private static final String tag = DrawerActivity.class.getSimpleName();

    /**
     * Null before onPostCreate and on screens without a drawer, which is why isDrawerOpen and
     * closeDrawer check it first.
     */
    DrawerLayout drawerLayout;
    /**
     * This and the drawer views below are found only when setupDrawer builds a drawer; on screens
     * reporting -1 they stay null.
     */
    ListView drawerList;
    TextView notificationsCount;
    private Toolbar toolbar;

    private ImageButton dailyGoalButton;
    ImageButton notificationsButton;
    BatteryView batteryView;
    /**
     * Null until onCreateOptionsMenu has inflated the main menu.
     */
    MenuItem notificationItem;

    /**
     * Set in onServiceConnected and cleared only in onServiceDisconnected, so it is null until the
     * first connection and after the connection is lost.
     */
    protected SyncServiceBinder deviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Test if we need to do setup, if so, go to the setup
        // activity.
        if (ProfileStore.getDiscoveryToken(this) == null) {
            startActivity(SetupActivity.createIntent(this));
            finish(); // Don't come back to this one, the setup is taking over.
        }
        // finish() only schedules the close, so this still runs after setup was started;
        // getSupportActionBar is null when no action bar has been installed yet.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    /**
     * While shown, a drawer screen keeps the band sync in the foreground and binds it; the binder
     * goes to a content fragment that is a MainActivity.DeviceSyncListener.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent syncIntent = new Intent(this, DeviceSyncService.class);
        // Copying the intent keeps the foreground action off syncIntent, so the bind below uses
        // the plain component intent.
        startService(new Intent(syncIntent).setAction("com.jalsalix.fuel.device.action.FOREGROUND"));
        // Connection callbacks arrive on this activity; BIND_AUTO_CREATE creates the service if it
        // is not already running.
        bindService(syncIntent, this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Pairs with the bind in onStart; the service was also started with startService, so
        // unbinding alone does not stop it.
        unbindService(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Throws ClassCastException if the service returns a binder of any other type.
        deviceManager = (SyncServiceBinder) service;
        // Only the fragment already in R.id.main_content when the connection arrives is handed the
        // binder; one placed there later is not given it here.
        Fragment content = getFragmentManager().findFragmentById(R.id.main_content);
        if (content instanceof MainActivity.DeviceSyncListener) {
            ((MainActivity.DeviceSyncListener) content).setDeviceConnection(deviceManager);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service's process dies or the binding drops, not as a result
        // of unbindService.
        deviceManager = null;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each layout set through this override installs its toolbar as the action bar at once,
        // before onPostCreate builds the drawer that uses it.
        super.setContentView(layoutResID);
        getToolbar();

    }

    /**
     * Looks up R.id.toolbar_actionbar once and installs it as the support action bar; when the
     * layout lacks that view, toolbar stays null and the lookup repeats on the next call.
     */
    protected Toolbar getToolbar(){
        if(toolbar == null){
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if(toolbar != null){
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so a layout set there is already in place when
        // setupDrawer looks up the drawer views.
        setupDrawer();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        notificationItem = menu.findItem(R.id.action_notification);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bell takes the drawer's notifications path.
        if (item.getItemId() == R.id.action_notification) {
            // Position 5 requests an expedited social sync with the extra notifications key and
            // opens ContentActivity.
            selectItem(5);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Drawer position of this screen, or -1 when it has no drawer.
    protected int getNavigationItemPosition() {
        return -1;
    }

    /**
     * Called once per creation from onPostCreate. A layout without R.id.drawer_layout gets no
     * drawer handling at all. Position -1 removes the R.id.navdrawer panel and nulls drawerLayout;
     * any other position wires the toolbar icon, drawer listener, list rows, header buttons and
     * footer rows.
     */
    private void setupDrawer() {
        int position = getNavigationItemPosition();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.setStatusBarBackgroundColor(getResources().getColor(
                    R.color.primary_dark));
            if (position == -1) {
                // No drawer needed, remove the drawer view.
                View view = drawerLayout.findViewById(R.id.navdrawer);
                if (view != null) {
                    // The panel is removed from its own parent, which need not be drawerLayout
                    // directly.
                    ViewGroup vg = (ViewGroup)view.getParent();
                    vg.removeView(view);
                }
                // Nulling it makes isDrawerOpen return false and closeDrawer do nothing on this
                // screen.
                drawerLayout = null;
            } else {
                // toolbar is set only when setContentView ran through this class and the layout
                // has R.id.toolbar_actionbar.
                if(toolbar != null){
                    toolbar.setNavigationIcon(R.drawable.ic_drawer);
                    toolbar.setNavigationOnClickListener(new DrawerButtonClickListener(this));
                }

                // DrawerStateListener turns drawer events into calls to onDrawerToggled and
                // onDrawerSlide.
                drawerLayout.setDrawerListener(new DrawerStateListener(this));
                drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                        GravityCompat.START);

                drawerList = (ListView) findViewById(R.id.drawer_list);
                drawerList.setAdapter(
                        new DrawerAdapter(this,
                                R.layout.drawer_list_item,
                                R.id.title,
                                DrawerItem.buildDrawerItems(this)));
                // Checks this screen's own row so the list shows the current section.
                drawerList.setItemChecked(position, true);
                drawerList.setOnItemClickListener(this);

                dailyGoalButton = (ImageButton) findViewById(R.id.drawer_set_daily_goal);
                dailyGoalButton.setOnClickListener(this);
                dailyGoalButton.setEnabled(false);
                notificationsButton = (ImageButton) findViewById(R.id.drawer_notifications);
                notificationsButton.setOnClickListener(this);
                notificationsCount = (TextView)findViewById(R.id.drawer_notifications_number);
                batteryView = (BatteryView) findViewById(R.id.battery);
                // These footer rows and notificationsButton share onClick, which switches on the
                // view id.
                findViewById(R.id.drawer_footer_shop).setOnClickListener(this);
                findViewById(R.id.drawer_footer_support).setOnClickListener(this);
                findViewById(R.id.drawer_footer_settings).setOnClickListener(this);

            }
        }
    }

    /**
     * Hooks called from DrawerStateListener: open is the drawer's current state, and idle is true
     * while the drawer is dragging or settling and false once it has opened, closed or come to
     * rest.
     */
    protected void onDrawerToggled(boolean open, boolean idle) {}
    /**
     * offset runs from 0 when fully closed to 1 when fully open.
     */
    protected void onDrawerSlide(float offset) {}

    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press; the next one leaves the screen.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Views whose id has no case here do nothing when clicked.
        switch(v.getId()) {
            case R.id.drawer_device_information:
                closeDrawer();
                Logger.trackEvent(this, "settings", "n.click", "nav:device settings");
                break;
            case R.id.drawer_notifications:
                Logger.trackEvent(this, "settings", "n.click", "nav:notifications");
                selectItem(5);
                break;
            case R.id.drawer_footer_shop:
                Logger.trackEvent(this, "settings", "n.click", "nav:shop");
                this.closeDrawer();
                // Opens the shop string resource with a fixed query suffix in any app that handles
                // ACTION_VIEW; startActivity throws ActivityNotFoundException when none does.
                startActivity(
                        new Intent(
                        Intent.ACTION_VIEW,
                                Uri.parse(
                                getResources().getString(R.string.drawer_footer_shop)+"?SITESRC=fuelbandappandroid")
                        )
                );
                break;
            // Support and settings open SettingsFragment in MainActivity.
            case R.id.drawer_footer_support:
                Logger.trackEvent(this, "settings", "n.click", "nav:support");
                this.closeDrawer();
                // Support and settings differ only in the key handed to createSettingsIntent.
                startActivity(MainActivity.createSettingsIntent(this, "show_support_settings"));
                break;
            case R.id.drawer_footer_settings:
                Logger.trackEvent(this, "settings", "n.click", "nav:settings");
                this.closeDrawer();
                startActivity(MainActivity.createSettingsIntent(this, "show_all_settings"));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is passed straight on, so the order of rows from
        // DrawerItem.buildDrawerItems decides which screen each row opens.
        selectItem(position);
    }

    /**
     * Choosing the current screen's position only closes the drawer. Any other position logs an
     * event and builds that section's intent, first requesting a social sync for positions 4 and
     * 5. It then closes the drawer, re-checks this screen's row, starts the intent and finishes
     * this screen unless it reports position 1. Example: a screen reporting 3 that gets position 4
     * requests the sync, opens BaseFriendsActivity and finishes; the same tap on a screen
     * reporting 1 leaves that screen in the back stack.
     */
    private void selectItem(int position) {
        Logger.debug(tag, "Select item position: " + position);
        if (position == getNavigationItemPosition()) {
            // Just close the drawer, we are in the item's screen
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Stays null for an unknown position, so nothing starts and this screen stays open.
            Intent intent = null;
            switch(position) {


                case 0: // Profile
                    Logger.trackEvent(this, "settings", "n.click", "nav:profile");
                    intent = new Intent(this, ProfileActivity.class);
                    break;
                case 1: // Today
                    Logger.trackEvent(this, "settings", "n.click", "nav:today");
                    intent = new Intent(this, TodayActivity.class);
                    break;
                case 2: // Activity
                    Logger.trackEvent(this, "settings", "n.click", "nav:activity");
                    intent = new Intent(this, com.jalsalix.fb.activity.ActivityActivity.class);
                    break;
                case 3: // Sessions
                    Logger.trackEvent(this, "settings", "n.click", "nav:sessions");
                    intent = new Intent(this, BaseSessionsActivity.class);
                    break;
                case 4:
                    Logger.trackEvent(this, "settings", "n.click", "nav:friends");
                    Bundle extras = new Bundle();
                    // Manual and expedited extras make the sync manager run this sync at once,
                    // ignoring backoff and the auto-sync setting.
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    ContentResolver.requestSync(ProfileStore.getAccount(this),
                            "com.jalsalix.social", extras);
                    intent = new Intent(this, BaseFriendsActivity.class);
                    break;
                case 5:
                    Logger.trackEvent(this, "settings", "n.click", "nav:notifications");
                    Bundle notificationExtras = new Bundle();
                    notificationExtras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    notificationExtras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    // The only difference from position 4's request is this extra key, passed
                    // through to the social sync.
                    notificationExtras.putBoolean("com.jalsalix.sync.social.override_download_throttle", true);
                    ContentResolver.requestSync(ProfileStore.getAccount(this),
                            "com.jalsalix.social", notificationExtras);
                    intent = new Intent( this, ContentActivity.class);
                    break;

                default:
                    Logger.warn(tag, "Unknown drawer item selected");
                    break;
            }
            closeDrawer();
            if (drawerList != null) {
                // Puts the check back on this screen's own row, which this screen keeps showing if
                // the user returns to it.
                drawerList.setItemChecked( getNavigationItemPosition(), true);
            }
            if (intent != null) {
                startActivity(intent);

                // Every screen except Today is closed when another section is opened.
                if( getNavigationItemPosition() != 1 )
                {
                    finish();
                }
            }
        }
    }
}
