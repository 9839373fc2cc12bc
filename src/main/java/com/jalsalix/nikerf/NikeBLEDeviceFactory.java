/*
 * Finds BLE devices by scanning advertisements and hands matching ones to a listener as
 * NikeBLEDevice objects. The scan callback reports every device to the optional
 * BluetoothDeviceListener and parses its advertisement. Only advertisements whose company code
 * equals NIKE_COMPANY_CODE are forwarded to ScanHandler on the main looper. ScanHandler reuses a
 * NikeBLEDevice the device manager already holds at the same address, or builds a new one. Results
 * are dropped while mDeviceListener is null, so startDiscovery must run first; stopDiscovery
 * clears it along with any queued messages.
 */
package com.jalsalix.nikerf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalsalix.nikerf.util.LogManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/* package */class NikeBLEDeviceFactory implements DeviceFactory {
    
    private static final String ZONE = "Application";
    
    /**
     * Compared byte for byte with the COMPANYCODE entry that AdvertisementData.parse puts in its
     * bundle; only advertisements with an equal two-byte code reach the device listener.
     */
    static final byte[] NIKE_COMPANY_CODE = {0x00, 0x78};
    static final String TAG = NikeBLEDeviceFactory.class.getSimpleName();
    BluetoothDeviceListener mBTDeviceListener;
    
    // DANGER: Field being used to point to weak reference
    // this is set from factory method and will be null if
    // manager has gone away
    
    private WeakReference<NikeDeviceManager> mDeviceManager;
    /**
     * Set by startDiscovery and cleared by stopDiscovery; ScanHandler reads it on the main thread
     * and drops results while it is null.
     */
    private NikeDeviceListener mDeviceListener;
    
    /**
     * Rejects a device with no Bluetooth adapter before construction; the constructor repeats that
     * check and also throws BluetoothNotEnabled when the adapter is off.
     */
    public static DeviceFactory create(NikeDeviceManager manager) throws BluetoothNotEnabled,
            BluetoothNotSupported
    {
        BluetoothAdapter adapter = NikeBLEDeviceFactory.getAdapter(manager);

        if (adapter == null) {
            LogManager.logW(ZONE, TAG, "Device does not support Bluetooth");
            throw new BluetoothNotSupported();
        }

        return new NikeBLEDeviceFactory(manager);
    }
    
    /**
     * Goes through the BLUETOOTH_SERVICE system service; a null adapter here is what callers turn
     * into BluetoothNotSupported.
     */
    private static BluetoothAdapter getAdapter(Context c) 
    {
        BluetoothManager btManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = btManager.getAdapter();
        return adapter;
    }
    
    public NikeBLEDeviceFactory(NikeDeviceManager manager) 
            throws BluetoothNotEnabled, BluetoothNotSupported
    
    {
        // Held weakly so the factory does not keep the manager alive; ScanHandler dereferences it
        // for each matching scan result.
        mDeviceManager = new WeakReference<NikeDeviceManager>(manager);
        mAdapter = getAdapter(manager);
        
        if (mAdapter == null) {
            LogManager.logW(ZONE, TAG, "Device does not support Bluetooth");
            throw new BluetoothNotSupported();
        }
        
        if (!mAdapter.isEnabled()) {
            LogManager.logW(ZONE, TAG, "Bluetooth is not enabled");
            throw new BluetoothNotEnabled();
        }
    }
        
    @Override
    public void startDiscovery(NikeDeviceListener deviceListener) {
        mDeviceListener = deviceListener;

        // A false result means the scan did not start; it is only logged, so the listener stays
        // set but receives nothing.
        if (!mAdapter.startLeScan(mScanCallback)) {
            LogManager.logE(ZONE, TAG, "startLeScan failed");
        }
    }
    
    @Override
    public void stopDiscovery() {
        try {
            mAdapter.stopLeScan(mScanCallback);
        } catch (NullPointerException npe) {
            LogManager.logE(ZONE, TAG, "Failed to stopLeScan()", npe);
        }
        // Drops scan results still queued for the main thread and any pending recovery cancel, so
        // the NikeDeviceListener gets nothing more from earlier scans.
        mScanHandler.removeCallbacksAndMessages(null);
        
        mDeviceListener = null;
    }
    
    /**
     * Switches from LE scanning to classic discovery; the stopDiscovery call also clears the
     * device listener and removes an earlier pending cancel. With autoStopMills of 5000,
     * cancelDiscovery runs 5 s after discovery starts; zero or a negative value leaves discovery
     * running.
     */
    public void startBLERecovery(long autoStopMills) {
        LogManager.logW(ZONE, TAG, "startBLERecovery()");
        
        // stop LE scanning before starting classic discovery
        stopDiscovery();

        if (mAdapter.isDiscovering()) {
            LogManager.logW(ZONE, TAG, "already discovering?");
        }
        if (!mAdapter.startDiscovery()) {
            LogManager.logW(ZONE, TAG, "recovery failed");
        } else {
            if (autoStopMills > 0) {
                mScanHandler.postDelayed(mCancelRecoveryRunnable, autoStopMills);
            }
        }
    }
    
    /*
     * BluetoothAdapter callbacks
     */

    private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int RSSI, byte[] scanRecord) {
            LogManager.logD(ZONE, TAG, "found device: " + RSSI);
            
            // Every scanned device is reported here, before and regardless of the company-code
            // filter.
            if (mBTDeviceListener != null) {
            	mBTDeviceListener.deviceDiscovered(device);
            }

            Bundle adata = AdvertisementData.parse(scanRecord);
            
            // A missing COMPANYCODE entry gives null, which Arrays.equals treats as unequal, so
            // such advertisements are skipped.
            if (Arrays.equals(adata.getByteArray("COMPANYCODE"), NIKE_COMPANY_CODE)) {
                // post this to the handler so the device manager can be checked
                // for an already known device on the main thread.
                Message msg = mScanHandler.obtainMessage();
                msg.getData().putParcelable("device", device);
                msg.getData().putBundle("advdata", adata);
                mScanHandler.sendMessage(msg);
            }
        }
    };
    
    /**
     * Static with a weak reference so queued messages do not hold the factory; bound to the main
     * looper so the device-list lookup and listener calls run on the main thread.
     */
    static class ScanHandler extends Handler {      
        private WeakReference<NikeBLEDeviceFactory> mFactory;
        
        public ScanHandler(NikeBLEDeviceFactory factory) {
            super(Looper.getMainLooper());
            mFactory = new WeakReference<NikeBLEDeviceFactory>(factory);
        }
        
        @Override
        public void handleMessage(Message msg) {
        NikeBLEDeviceFactory factory = mFactory.get();
            if (factory != null) {
                NikeDeviceListener listener = factory.mDeviceListener;
                if (listener != null) {
                    Bundle data = msg.getData();
                    BluetoothDevice device = (BluetoothDevice)data.getParcelable("device");
                    Bundle advData = data.getBundle("advdata");
                    
                    // creating one of these to see if NikeBLEDevice is already in the device list
                    NikeDeviceCriteria critiera = new NikeDeviceCriteria();
                    critiera.setClassType(NikeBLEDevice.class);
                    // Restricting the manager's list to NikeBLEDevice entries is what makes the
                    // cast in the loop hold.
                    List<NikeDevice> deviceList = factory.mDeviceManager.get().getDevices(critiera);
                    
                    boolean found = false;
                    NikeBLEDevice realDevice;
                    // iterate through the device list to see if NikeBLEDevice is there
                    for (NikeDevice temp : deviceList) {
                        NikeBLEDevice bleDevice = (NikeBLEDevice)temp;
                        // Matching on Bluetooth address hands back the object the manager already
                        // knows instead of creating a duplicate.
                        if (bleDevice.getDeviceAddress().equals(device.getAddress())) {
                            realDevice = bleDevice;
                            found = true;
                            listener.onReceive(realDevice);
                            break;
                        }
                    }
                    
                    if (found == false) {
                        listener.onReceive(new NikeBLEDevice(device, advData));
                    }
                }
            }           
        } // end handleMessage
    } // end class ScanHandler
    
    /**
     * Field initializers run before the constructor body, so this handler exists as soon as the
     * object is built.
     */
    ScanHandler mScanHandler = new ScanHandler(this);
    BluetoothAdapter mAdapter;
    
    /**
     * Posted by startBLERecovery; stopDiscovery's removeCallbacksAndMessages removes it if it is
     * still pending.
     */
    Runnable mCancelRecoveryRunnable = new Runnable() {
		
		@Override
		public void run() {
			mAdapter.cancelDiscovery();
		}
	};

	public void setBTDeviceListener(
			BluetoothDeviceListener bTDeviceListener) 
	{
		mBTDeviceListener = bTDeviceListener;	
	}
	
}
