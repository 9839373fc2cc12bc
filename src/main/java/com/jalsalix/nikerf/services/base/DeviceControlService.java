package com.jalsalix.nikerf.services.base;

import com.jalsalix.nikerf.data.listener.AuthenticationResultListener;
import com.jalsalix.nikerf.data.listener.BatteryStateListener;
import com.jalsalix.nikerf.data.listener.BundleDataReceiverListener;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;
import com.jalsalix.nikerf.data.listener.HardwareListener;
import com.jalsalix.nikerf.data.listener.MemoryListener;
import com.jalsalix.nikerf.data.listener.ObjectListener;
import com.jalsalix.nikerf.data.listener.RtcListener;
import com.jalsalix.nikerf.data.listener.StringListener;
import com.jalsalix.nikerf.data.listener.VersionListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;

/**
 * Device control calls whose base versions only report the mode: true in INVOKE, false in QUERY.
 * No request is queued and no listener is called, so a true result here does not mean the device
 * acted.
 */
public abstract class DeviceControlService extends NikeService {

    public DeviceControlService(NikeLogicalLink link) {
        super(link);
    } 

    /**
     * Sets whether to enable or disable the locator beacon.
     * @param enable true to enable the locator beacon, false to disable it.
     * @param signalListener callback for when locator beacon state is set.
     * @return true, if this set is handled / queued successfully.
     */
    public boolean enableLocatorBeacon(boolean enable, BundleDataSignalListener signalListener) {
        // Overrides turn the beacon on or off; the base ignores both arguments.
        return defaultAPIAction();
    }

    /**
     * Gets the Absolute Time information currently stored in the device.
     * @param listener - The listener associated to this request.
     * @return true, if this get is handled / queued successfully.
     */
    public boolean getAbsoluteTime(RtcListener listener) {
        // The base leaves the RtcListener uncalled, so a caller waiting on it gets no answer.
        return defaultAPIAction();
    }

    /**
     * Gets the battery information (i.e. level) from the device.
     * @param batteryStateListener - The listener associated to this request
     * @return true, if this call was handled / queued successfully.
     */
    public boolean getBatteryInformation(BatteryStateListener batteryStateListener) {
        return defaultAPIAction();
    }

    /**
     * Gets the results of the last hardware self test.
     * @param listener - Listener associated with the request.
     * @return true, if this call was handled / queued successfully.
     */
    public boolean getHardwareSelfTestResults(BundleDataReceiverListener listener) {
        return defaultAPIAction();
    }

    /**
     * Gets information related to device memory usage.
     * @param listener - The listener associated to this request.
     * @return true, if this get is handled / queued successfully.
     */
    public boolean getMemoryUsage(MemoryListener listener) {
        return defaultAPIAction();
    }

    /**
     * Gets version information of specific features such as, but not constrained to, hardware, software, etc. 
     * running on the device.
     * @param listener - The listener associated to this request.
     * @return true, if this get is handled / queued successfully.
     */
    public boolean getVersionInfo(VersionListener listener) {
        return defaultAPIAction();
    }

    /**
     * Performs a specific type of firmware related update to the device.
     * Depending on the type there might need to be authentication performed as well
     * @param typeOfUpdate - The type of update to perform
     * @param listener - The listener associated to this request.
     * @return true, if this set is handled / queued successfully.
     */
    public boolean performFirwareUpdate(int typeOfUpdate, AuthenticationResultListener listener) {
        // Any authentication this needs is left to overrides; typeOfUpdate is not checked here.
        return defaultAPIAction();
    }

    /**
     * Performs self-test of the harware exerciseable from software.
     * @param listener - The listener associated to this request.
     * @return true, if this call was handled / queued successfully.
     */
    public boolean performHardwareSelfTest(BundleDataReceiverListener listener) {
        return defaultAPIAction();
    }

    /**
     * Resets the device.
     * @param listener - the listener associated with this request.
     * @return true if this set is handled / queued successfully.
     */
    public boolean resetDevice(HardwareListener listener) {
        return defaultAPIAction();
    }


    /**
     * Sets the device to factory default values.
     * @param callback - the listener associated with this request.
     * @return true, if this request is handled / queued successfully.
     */
    public boolean restoreFactoryDefaults(AuthenticationResultListener callback) {
        // Same mode-only default as resetDevice; nothing is restored here.
        return defaultAPIAction();
    }

    /**
     * Sets the device absolute time information.
     * @param unixLocaltime - The unix localtime to assign to the device.
     * @param gmtOffset - The offset in seconds off GMT
     * @param wwptZoneEnum - The N-RF time zoneEnum associated.
     * @param listener - The listener associated to this request.
     * @return true, if this set is handled / queued successfully.
     */
    public boolean setAbsoluteTime(long unixLocaltime, int gmtOffset, int wwptZoneEnum, RtcListener listener) {
        // gmtOffset is in seconds, unlike the hour offsets in UserProfileService; no range is
        // checked here.
        return defaultAPIAction();
    }

    /**
     * Sets the Bluetooth Low-Energy connection parameters
     * @param connectionInterval - The desired connection interval
     * @param idleInterval1 - The first idle interval
     * @param idleInterval2 - The second idle interval
     * @param objectListener - The listener associated to this request used for error reporting.
     * @return true, if this set is handled / queued successfully.
     */
    public boolean setBleConnectionParameters(int connectionInterval, int idleInterval1, int idleInterval2, ObjectListener objectListener) {
        // The three intervals are passed as given, with no ordering or range check here.
        return defaultAPIAction();
    }

    /**
     * Sets the devices power mode.
     * 
     * @param mode the power mode the device will enter.
     * @param listener the listener associated with this call.
     * @return true, if this set was handled / queued successfully.
     */
	public boolean setPowerMode(int mode, HardwareListener listener) {
		// mode is a raw int and is not checked here.
		return defaultAPIAction();
	}
	
	/**
     * Gets the hardware address information from the device.
     * 
     * @param listener the listener associated with this call.
     * @return true, if this request was handled / queued successfully.
     */
	public boolean getHardwareAddress(HardwareListener listener) {
		// The three hardware getters below share the mode-only default and leave the listener
		// uncalled.
		return defaultAPIAction();
	}
	
	/**
     * Gets the model and cosmetics information from the device.
     * 
     * @param listener the listener associated with this call.
     * @return true, if this request was handled / queued successfully.
     */	
	public boolean getCosmeticDetails(HardwareListener listener) {
		return defaultAPIAction();
	}

	/**
     * Gets the serial number information from the device
     * @param listener the listener associated with this call.
	 * 
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean getSerialNumber(StringListener listener) {
		return defaultAPIAction();
	}

}
