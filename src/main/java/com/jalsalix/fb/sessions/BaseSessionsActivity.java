/*
 * Hosts the session list inside the navigation drawer and keeps a map of the bands the device
 * service reports as connected. onStart binds DeviceService, and once bound,
 * DeviceServiceConnection registers this activity as a listener and merges the service's current
 * band map into connectedDevices. After that, onDeviceUpdate and onDeviceLost keep the map
 * current. onStop removes the listener, unbinds and empties the map, so bands are only known
 * between onStart and onStop. stopSession asks the first known band for its session, and
 * SessionCheck picks the next screen from the reply.
 */
package com.jalsalix.fb.sessions;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jalsalix.fb.DrawerActivity;
import com.jalsalix.fb.FragmentHost;
import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.DeviceBinder;
import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.DeviceListener;
import com.jalsalix.fuel.device.DeviceService;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.Session;

import galralio.FragmentLauncher;
import galralio.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Session list screen inside the navigation drawer. As a SessionControl it reports a connected band
 * through isPaused, and stopSession asks that band for its session: a running one opens the
 * progress screen, otherwise the start screen is shown here. isRunning is always false, so the
 * menu offers a start.
 */
public class BaseSessionsActivity extends DrawerActivity implements SessionControl, FragmentLauncher,
        FragmentHost, DeviceListener {
    private static final String TAG = BaseSessionsActivity.class.getSimpleName();

    // Bands DeviceService reports connected, with their last update time.
    final HashMap<BandConnection, Long> connectedDevices = new HashMap<BandConnection, Long>();
    /**
     * Set in onServiceConnected and nulled in onStop or onServiceDisconnected; null means there is
     * no listener registration left to undo.
     */
    DeviceBinder deviceBinder;
    private DeviceServiceConnection deviceConnection;
    /**
     * Main-looper handler, passed to every binder and band call as the thread for their callbacks.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);
        handler = new Handler(Looper.getMainLooper());

        // The list is added without a back-stack entry, so back-stack pops return to it instead of
        // removing it.
        getFragmentManager().beginTransaction()
                        .replace(R.id.main_content, new SessionListFragment())
                        .commit();
    }

    @Override
    protected int getNavigationItemPosition() {
        return 3; //to indicate position of this activity in the navigation drawer.
    }

    @Override
    protected void onStart() {
        super.onStart();
        deviceConnection = new DeviceServiceConnection();
        // A new connection object is made on each start and is released by the unbindService in
        // onStop; BIND_NOT_FOREGROUND keeps this binding from raising the service to foreground
        // priority.
        bindService(new Intent(this, DeviceService.class), deviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The binder is non-null only if the service connected, so a listener is removed only when
        // one was added.
        if (deviceBinder != null) {
            deviceBinder.removeListener(this);
            deviceBinder = null;
        }
        unbindService(deviceConnection);
        // Emptied so that isPaused reports false while stopped, and bands from before a restart
        // are not reused.
        connectedDevices.clear();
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
        // Here "paused" means at least one band is connected: an empty map gives false.
        return !connectedDevices.isEmpty();
    }

    @Override
    public void stopSession() {
        // With no band nothing happens; with several, HashMap order decides which band is asked.
        if (!connectedDevices.isEmpty()) {
            BandConnection device = connectedDevices.keySet().iterator().next();
            SessionCheck check = new SessionCheck();
            device.getSession(check, check, handler);
        }
    }

    ////////////////////////////////////////////////////////////
    // FragmentLauncher and FragmentHost
    ////////////////////////////////////////////////////////////

    @Override
    public void launchFragment(Fragment fragment, String title, int anim) {
        // Only the title is applied; the fragment and animation arguments are ignored.
        setTitle(title);
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        // The back-stack entry is named by the fragment's canonical class name, not by tag, so
        // SessionStartFragment is pushed under that class name.
        getFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment, tag)
                .addToBackStack(fragment.getClass().getCanonicalName())
                .commit();
    }

    @Override
    public void showMessage(String fragmentTag, int flags) {
        // The given tag is matched against back-stack entry names, which showFragment sets to
        // class names; with POP_BACK_STACK_INCLUSIVE the named entry is popped as well.
        getFragmentManager().popBackStack(fragmentTag, flags);
    }

    ////////////////////////////////////////////////////////////
    // DeviceListener
    ////////////////////////////////////////////////////////////

    @Override
    public void onDeviceUpdate(BandConnection device, long timestamp) {
        // put replaces the time for a band already in the map, so each band appears once.
        connectedDevices.put(device, timestamp);
    }

    @Override
    public void onDeviceLost(BandConnection device) {
        connectedDevices.remove(device);
    }

    @Override
    public void onDeviceFound(BandConnection device) {
    }

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onScanStopped() {
    }

    /**
     * Registers for band events and takes the bands already connected.
     */
    class DeviceServiceConnection implements ServiceConnection,
            SuccessCallback<Map<BandConnection, Long>>, ErrorCallback {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            deviceBinder = (DeviceBinder) service;
            // The listener is added before the snapshot is requested, so a band that connects in
            // between still arrives through onDeviceUpdate.
            deviceBinder.addListener(BaseSessionsActivity.this, handler);
            deviceBinder.getConnectedDevices(this, this, handler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; the map is emptied because the service that reported
            // these bands is gone.
            deviceBinder = null;
            connectedDevices.clear();
        }

        @Override
        public void onSuccess(Map<BandConnection, Long> devices) {
            // The snapshot is merged in, and for a band already present, its time from the
            // snapshot replaces the earlier one.
            connectedDevices.putAll(devices);
        }

        @Override
        public void onError(DeviceError error) {
            Logger.error(TAG, "Could not get list of connected devices", error);
        }
    }

    /**
     * The band's session: a running one opens the progress screen, otherwise the start screen.
     */
    class SessionCheck implements SuccessCallback<Session>, ErrorCallback {
        @Override
        public void onSuccess(Session session) {
            if (session.sessionActive) {
                // The progress screen is started on top; this activity stays in the back stack.
                startActivity(new Intent(BaseSessionsActivity.this, SessionProgressActivity.class));
            } else {
                // The null tag does not affect the back-stack entry, which showFragment names by
                // class.
                showFragment(SessionStartFragment.newInstance(), null);
            }
        }

        @Override
        public void onError(DeviceError error) {
            // On failure no screen changes; the user stays on the list.
            Logger.error(TAG, "Could not get the band's session", error);
        }
    }
}
