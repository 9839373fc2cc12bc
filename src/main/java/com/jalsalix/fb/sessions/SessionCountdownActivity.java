/*
 * Shows a countdown before a session starts on a band. onCreate starts a CountdownTicker, and when
 * it finishes, or Start Now is pressed, startSession asks the first known band to start a session.
 * The known bands come from the DeviceService binding made in onStart and from the DeviceListener
 * callbacks; onPause empties the map. Cancel stops the ticker and closes the screen.
 */
package com.jalsalix.fb.sessions;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.DeviceBinder;
import com.jalsalix.fuel.device.DeviceListener;
import com.jalsalix.fuel.device.DeviceService;

import galralio.Logger;

import java.util.HashMap;

public class SessionCountdownActivity extends Activity
        implements View.OnClickListener, DeviceListener {
    static final String logTag = SessionCountdownActivity.class.getSimpleName();

    private TextView countdownNumber;
    private ImageButton cancelButton;
    private ImageButton startNowButton;
    private Animation slideDownAnimation;
    /**
     * True between onPause and onResume; warning toasts are suppressed then.
     */
    boolean paused;

    /**
     * Band to the last value from onDeviceUpdate; only the keys are used, to pick a band.
     */
    private HashMap<BandConnection, Long> deviceValues;
    CountdownTicker countdownTimer;

    DeviceBinder deviceBinder;
    ServiceConnection serviceConnection;
    Handler handler;

    public SessionCountdownActivity() {
        serviceConnection = new CountdownConnection(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceValues = new HashMap<BandConnection, Long>();
        setContentView(R.layout.session_countdown);

        //Set up the button
        startNowButton = (ImageButton)findViewById(R.id.session_start_now_button);
        startNowButton.setOnClickListener(this);

        cancelButton = (ImageButton)findViewById(R.id.session_cancel_button);
        cancelButton.setOnClickListener(this);

        //Load the countdown animation
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.countdown_timer_slide_down);

        countdownNumber = (TextView)findViewById(R.id.countdown_number);
        countdownNumber.setAnimation(slideDownAnimation);

        //Create a Countdown Timer and start ticking
        countdownTimer = new CountdownTicker(7500, 1500);
        countdownTimer.start();

        //Implement a handler for band connect/disconnect callbacks
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh connection per start; onStop unbinds it and nulls the field.
        serviceConnection = new CountdownDeviceListener();
        bindService(new Intent(this, DeviceService.class),
                serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check skips unbindService when no connection is held.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        // Removes the listener registration and drops the binder.
        unbindDeviceService();
    }

    @Override
    protected void onPause () {
        super.onPause();
        // After a resume the map stays empty until the next onDeviceUpdate, so starting right away
        // takes the no-device path.
        deviceValues.clear();

        //Don't show toasts while paused
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //Stop the countdown, start the session on the band immediately
            case R.id.session_start_now_button:
                // With no band, the countdown keeps running and the click only warns.
                if (deviceValues == null || deviceValues.size()==0) {
                    Logger.warn(logTag, "Start Button: Could not start session on the band because no devices are connected");
                    if (!paused) {
                        Toast.makeText(this, getString(R.string.session_device_must_be_connected_message_to_start), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                // The ticker is cancelled first so onFinish does not call startSession a second
                // time.
                countdownTimer.cancel();
                startSession();
                break;

            //Dismiss this frame
            case R.id.session_cancel_button:
                // Cancelling prevents onFinish from starting a session after the screen is gone.
                countdownTimer.cancel();
                finish();
                break;
        }
    }

    public class CountdownTicker extends CountDownTimer {
        //Number of ticks before the ticker is done.
        private int remainingTicks;

        public CountdownTicker(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            //Get the number of ticks to display
            remainingTicks = (int)((millisInFuture / countDownInterval)-1);
        }

        //Handle an onTick event. Display the next countdown value
        @Override
        public void onTick(long millisUntilFinished) {
            // When the count reaches 1, the go text is shown at its dimension size; above 1, the
            // number is one less than the count; at 0 or below, only the animation replays.
            if (remainingTicks==1) {
                countdownNumber.setText(getResources().getString(R.string.sessions_go));
                // setTextSize(float) takes scaled pixels, so the dimension's pixel value is first
                // divided by the display density.
                countdownNumber.setTextSize(pxToDp(getResources().getDimension(R.dimen.session_go_text_size)));
            } else if (remainingTicks>1){
                countdownNumber.setText(String.valueOf(remainingTicks-1));
                countdownNumber.setTextSize(pxToDp(600));
            }

            //Decrement the tick counter
            remainingTicks--;

            //Start the animation
            countdownNumber.startAnimation(slideDownAnimation);
        }

        @Override
        public void onFinish() {
            // Reached at the end of the countdown even when no band is known, which then only
            // warns.
            startSession();
        }
    }

    private void startSession(){

        // With several bands, HashMap iteration order decides which one starts the session.
        if (deviceValues!=null && deviceValues.size()>0) {
            //Get device
            BandConnection conn = deviceValues.keySet().iterator().next();

            //Start the session on the band
            conn.startSession(new SessionStartCallback(this),
                new SessionStartErrorCallback(this), handler);
        } else {
            Logger.warn(logTag, "Could not start session on the band because no devices are connected");
            if (!paused) {
                Toast.makeText(this, getString(R.string.session_device_must_be_connected_message_to_start), Toast.LENGTH_SHORT).show();
            }
       }
    }

    //Listen for device connected events
    //Keep track of what devices are connected
    @Override
    public void onDeviceFound(BandConnection device) {
        //Do nothing until connect
    }

    //Update last fuelpoints on a device
    @Override
    public void onDeviceUpdate(BandConnection device, long fuelPoints) {
        // put overwrites the value for a band already present, so each band is kept once.
        deviceValues.put(device, fuelPoints);
    }

    @Override
    public void onDeviceLost(BandConnection device) {
        deviceValues.remove(device);
    }

    @Override
    public void onScanStarted() {}

    @Override
    public void onScanStopped() {}

    class CountdownDeviceListener implements ServiceConnection {
        final SessionCountdownActivity activity = SessionCountdownActivity.this;

        private CountdownDeviceListener() {}

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            deviceBinder = (DeviceBinder) service;
            deviceBinder.getConnectedDevices(new ActivityDevicesCallback(this), new ActivityDeviceErrorCallback(this), handler);
            deviceBinder.addListener(SessionCountdownActivity.this, handler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The lost service takes its listener registration with it; the binder is cleared.
            unbindDeviceService();
        }
    }

    private void unbindDeviceService() {
        // The listener is removed while the binder is still available, then the reference is
        // dropped.
        if (deviceBinder != null) {
            deviceBinder.removeListener(this);
            deviceBinder = null;
        }
        deviceBinder = null;
    }

    public float pxToDp(final float px) {
        // Half a pixel is subtracted and the result is divided by density: 600 px at density 2.0
        // gives 299.75.
        return (px - 0.5f) / getResources().getDisplayMetrics().density;
    }
}
