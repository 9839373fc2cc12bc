/*
 * Runs the setup flow by swapping a start fragment or a discovery fragment into R.id.content,
 * based on Bluetooth, account and profile state. Each resume requires Bluetooth, asking the system
 * to enable it, and then chooses between the start screen, login, or discovery. A background task
 * refreshes the profile and syncs device data, and its result sets profileReady and picks the next
 * fragment. Showing discovery with registered devices binds a device service, and that connection
 * starts scanning. The activity forwards every device callback to the discovery fragment it finds
 * by tag. The binding is released on pause and on reset, and the paused flag keeps a finishing
 * task from changing fragments while the activity is in the background.
 */
package com.jalsalix.fb.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.FBApplication;
import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.DeviceService;
import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.DeviceBinder;
import com.jalsalix.fuel.device.DeviceListener;
import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.profile.data.ProfileStore;

import galralio.ApiRequestFactory;
import galralio.ActivityHelper;
import galralio.DeviceSync;
import galralio.Logger;
import galralio.VolleyProvider;

import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class SetupActivity extends Activity implements DeviceListener {
    static final String TAG = SetupActivity.class.getSimpleName();
    /**
     * Non-null once a bind has been requested, while deviceService is set only after
     * onServiceConnected. Both are cleared together.
     */
    private DeviceServiceConnection serviceConnection;
    private DeviceBinder deviceService;
    private Handler handler;
    /**
     * Set only from the profile task result and by reset. It decides between discovery and the
     * start screen, and what Back does.
     */
    private boolean profileReady;
    /**
     * Lets a profile task that finishes while paused skip the fragment change.
     */
    private boolean paused;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SetupActivity.class);
        // The new-task flag lets a non-activity context start this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);
        handler = new Handler(Looper.getMainLooper());
        SpannableString ss = ActivityHelper.styleTitle(this.getString(R.string.app_name), this);
        this.getActionBar().setTitle(ss);

        //Assume we're starting in unauthenticated state
        profileReady = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Request code 100 is the one onActivityResult checks.
        if (isBluetoothEnabled())
            showInitialFragment();
        else
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
        //Confirm the stored account still exists; if it is gone, restart the setup flow.
        Account account = ProfileStore.getAccount(this);
        // With no stored account the check is skipped. A stored account the account helper no
        // longer reports resets the flow after the fragment was chosen above.
        if (account != null && !AccountTokens.hasAccount(this, account)) {
            resetSetup();
        }
    }

    private boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A device with no Bluetooth adapter counts as disabled, which leads to the enable
        // request.
        return bluetoothAdapter == null ? false : bluetoothAdapter.isEnabled();
    }

    private void showInitialFragment() {
        AccountManager manager = AccountManager.get(this);
        // Priority: a ready profile goes to discovery, an existing account of this type starts
        // login, otherwise the start screen.
        if (profileReady)
            showFragment(1);  //we've logged in, move to discovery
        else if (manager != null && manager.getAccountsByType("jalsalix.com").length > 0) {
            //We have a nike.com profile, so start login process.
            startLogin();
        } else
            showFragment(0);  //no account, start at beginning of flow
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //This looks only for result of Bluetooth enable request.
        if (requestCode == 100) {
            // Cancelling the enable request closes setup; any other result continues with the
            // usual fragment choice.
            if (resultCode == RESULT_CANCELED) {
                //user refused to enable bluetooth
                finish();
                return;
            } else {
                showInitialFragment();  //bluetooth enabled, continue...
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Leaving the screen drops the binding. The next showFragment(1) sees a null connection
        // and binds again.
        disconnectDeviceService();
    }

    private void disconnectDeviceService() {
        if (serviceConnection != null) {
            // The listener is removed before unbinding so no device callbacks reach the activity
            // afterwards.
            if (deviceService != null)
                deviceService.removeListener(this);
            unbindService(serviceConnection);
            serviceConnection = null;
            deviceService = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setup, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        switch (item.getItemId()) {
            // Logout asks for confirmation first; both dialog listeners receive this activity.
            case R.id.action_logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.logout_message))
                        .setNegativeButton(R.string.cancel,
                                new DismissClickListener(this))
                        .setPositiveButton(R.string.logout_button,
                                new ConfirmDismissClickListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    /**
     * Resets the UI to start state, removes all accounts.
     */
    final void resetSetup() {
        Logger.debug(TAG,"Nuclear launch detected...");
        // The scan is stopped first because disconnectDeviceService nulls deviceService.
        if (deviceService != null) {
            deviceService.stopScan();
        }
        disconnectDeviceService();
        ((FBApplication)getApplication()).signOut();
        profileReady = false;
        showFragment(0);
    }

    /**
     * Dispatches on view id across buttons that live in the fragments' layouts.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_get_started:
            case R.id.button_skip_for_now:
                Logger.info(TAG, "Continue button clicked");
                // Removing the listener first keeps device events from reaching the fragment while
                // the main screen opens.
                if (deviceService != null) {
                    deviceService.removeListener(this);
                    deviceService.stopScan();
                }
                openMainActivity();
                break;
            case R.id.button_keep_searching:
            case R.id.button_retry_discovery:
                Logger.info(TAG,"Retry button clicked");
                // Does nothing until the service is bound; scans use the stored discovery token.
                if (deviceService != null)
                    deviceService.startScan(ProfileStore.getDiscoveryToken(this));
                break;
            case R.id.button_go_to_nike_dot_com:
                Logger.info(TAG,"Go to Nike.com clicked");
                openUrl(R.string.setup_go_to_nike_dot_com_url);
                break;
            case R.id.button_learn_more:
                Logger.info(TAG,"Learn more button clicked");
                openUrl(R.string.setup_learn_more_url);
                break;
            case R.id.button_login_nikeplus:
                Logger.info(TAG,"Nike Plus Login button clicked");
                break;
            case R.id.button_login:
                Logger.info(TAG,"Login button clicked");
                startLogin();
                break;
            default:
                Logger.warn(TAG, "Unknown button id: " + v.getId());
                break;
        }
    }

    private void openUrl(int resId) {
        String url = getString(resId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Code 0 is the start screen and 1 discovery. A fragment already under its tag is reused. For
     * an unknown code no transaction runs and the action bar is hidden.
     */
    protected void showFragment(int itemCode) {
        Fragment fragment = null;
        String tag = "";
        boolean hideActionBar = true;

        switch (itemCode) {
            case 0: // start
                fragment = getFragmentManager().findFragmentByTag("com.jalsalix.fuel.fragment.setup.start");
                if (fragment == null)
                    fragment = new SetupStartFragment();
                tag = "com.jalsalix.fuel.fragment.setup.start";
                break;
            case 1: // discovery
                fragment = getFragmentManager().findFragmentByTag("com.jalsalix.fuel.fragment.setup.discovery");
                // The count of registered devices decides both the no-devices screen and whether
                // to bind.
                boolean hasDevices = DeviceTable.countDevices(this) > 0;
                if (fragment == null)
                    fragment = DeviceDiscoveryFragment.newInstance(!hasDevices);
                else
                    ((DeviceDiscoveryFragment)fragment).setNoDevices(!hasDevices);
                if (hasDevices) {
                    // On the first call it binds, and onServiceConnected starts the scan. If
                    // already connected it rescans at once. If a bind is still pending, nothing is
                    // done here.
                    if (serviceConnection == null) {
                        serviceConnection = new DeviceServiceConnection();
                        bindService(new Intent(this, DeviceService.class), serviceConnection,
                                Context.BIND_NOT_FOREGROUND | Context.BIND_AUTO_CREATE);
                    } else if (deviceService != null) {
                        deviceService.startScan(ProfileStore.getDiscoveryToken(this));
                    }
                }
                tag = "com.jalsalix.fuel.fragment.setup.discovery";
                hideActionBar = false;
                break;
            default:
                Logger.warn(TAG, "Unknown fragment item selected.  ID: " + itemCode );
        }
        //hide the actionbar for the start fragment, show it for discovery
        ActionBar ab = getActionBar();
        if (ab != null) {
            if (hideActionBar)
            	ab.hide();
            else
            	ab.show();
        }

        if (fragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The tag is what the device callbacks use to find the discovery fragment.
            ft.replace(R.id.content, fragment, tag);
            ft.commit();
        }
    }

    /**
     * Show the loading overlay in the setup start fragment.
     *
     */
    void setLoadingOverlay(boolean showing) {
        // The overlay exists only in the start fragment's layout; with another fragment showing
        // this is a no-op.
        View overlay = (View)findViewById(R.id.setup_start_loading);
        if(overlay != null) {
            if(showing) {
                Logger.info(TAG, "showing overlay");
                overlay.setVisibility(View.VISIBLE);
            } else {
                Logger.info(TAG, "hiding overlay");
                overlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With a ready profile, Back restarts the flow instead of leaving.
        if (profileReady) {
            resetSetup();
        } else {
            finish();
        }
    }


    /**
     * Shows the loading overlay and requests an auth token for the stored account.
     */
    private void startLogin() {
        // The success and failure runnables each receive this activity.
        setLoadingOverlay(true);
        ProfileStore.requestAuthToken(this,
                new LoginSuccessRunnable(this), new LoginFailureRunnable(this), null);
    }

    @Override
    public void onDeviceFound(BandConnection device) {
        // Returns null when discovery is not showing, so the event is dropped. The cast relies on
        // the fragment under this tag implementing DeviceListener.
        DeviceListener listener = (DeviceListener) getFragmentManager().findFragmentByTag("com.jalsalix.fuel.fragment.setup.discovery");
        if (listener != null)
            listener.onDeviceFound(device);
    }

    @Override
    public void onDeviceUpdate(BandConnection device, long id) {
        DeviceListener listener = (DeviceListener) getFragmentManager().findFragmentByTag("com.jalsalix.fuel.fragment.setup.discovery");
        if (listener != null)
            listener.onDeviceUpdate(device, id);
    }

    @Override
    public void onDeviceLost(BandConnection device) {
        DeviceListener listener = (DeviceListener) getFragmentManager().findFragmentByTag("com.jalsalix.fuel.fragment.setup.discovery");
        if (listener != null)
            listener.onDeviceLost(device);
    }

    @Override
    public void onScanStarted() {
        DeviceListener listener = (DeviceListener) getFragmentManager().findFragmentByTag("com.jalsalix.fuel.fragment.setup.discovery");
        if (listener != null)
            listener.onScanStarted();
    }

    @Override
    public void onScanStopped() {
        DeviceListener listener = (DeviceListener) getFragmentManager().findFragmentByTag("com.jalsalix.fuel.fragment.setup.discovery");
        if (listener != null)
            listener.onScanStopped();
    }

    /**
     * Runs the profile request and device syncs on a worker thread, then picks the next fragment
     * on the main thread.
     */
    class ProfileUpdateTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;

        ProfileUpdateTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reads the cached token only, without requesting a new one.
            String token = AccountTokens.peekAuthToken(context);
            Boolean result = false;
            // The result is true only if the profile update succeeds and both syncs return without
            // interruption; other exceptions from the syncs are not caught here.
            if (token != null) {
                //update the profile.
                if (updateProfile(token)) {
                    //Profile is updated, sync devices and last sync offsets.
                    try {
                        //synchronous sync calls must be done on background thread.
                        DeviceSync.syncDevices(context, new SyncResult(), token);
                        DeviceSync.syncLastSyncOffsets(context, new SyncResult(), token);
                        result = true;
                    } catch (InterruptedException e) {
                        Logger.warn(TAG, "Interrupted.");
                        result = false;
                    }
                }
            } else
                Logger.warn(TAG, "Auth token is null.  Can't update profile");

            return result;
        }

        /**
         * The future serves as both success and error listener. get() blocks with no timeout until
         * the request queue delivers, so this must stay off the main thread.
         */
        private boolean updateProfile(String token) {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest standardRequest = ApiRequestFactory.createStandardRequest(token,
                    "galralio", "api.jalsalix.com",
                    TimeZone.getDefault().getID(), future, future);
            Logger.info(TAG, "Updating Profile");
            JsonObjectRequest prequest = standardRequest;
            VolleyProvider.getRequestQueue(context).add(prequest);
            //This blocks!
            try {
                JSONObject object = future.get();
                ProfileStore.updateProfile(context, object);
                return true;
            } catch (InterruptedException e) {
                Logger.error(TAG, "InterruptedException while fetching profile", e);
            } catch (ExecutionException e) {
                Logger.error(TAG, "ExecutionException while fetching profile", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is stored even while paused, so the next resume's fragment choice uses
            // it.
            profileReady = result;
            if (!paused) {
                if (profileReady)
                    showFragment(1);
                else
                    showFragment(0);
            }
        }
    }


    public void openMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Clearing the top and finishing keeps Back from returning to setup.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    class DeviceServiceConnection implements ServiceConnection {

        final SetupActivity activity = SetupActivity.this;

        private DeviceServiceConnection() {}

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is registered with the main-thread handler before any query, so
            // callbacks reach this activity.
            deviceService = (DeviceBinder) service;
            deviceService.addListener(SetupActivity.this, handler);
            // in case they were already connected when we bound to the service
            deviceService.getConnectedDevices(new DeviceMapCallback(this),
                    new DeviceListErrorCallback(this),
                    handler);

            // start scanning for devices
            deviceService.startScan(ProfileStore.getDiscoveryToken(SetupActivity.this));

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info(TAG, "onServiceDisconnected");
            // Clearing both fields lets the next showFragment(1) bind again.
            serviceConnection = null;
            deviceService = null;
        }
    }
}
