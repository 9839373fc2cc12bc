/*
 * Gives access to a BLE device's information characteristics through the cache of CachingService.
 * getDeviceInfo either replays the cached data to the listener or sends a "BLE_Read" request
 * naming the fields to read. The synchronous getters only read the cache and start no read of
 * their own, so their results depend on what the cache already holds. The manufacture date and
 * system ID are derived from cached values through Convert.
 */
package com.jalsalix.nikerf.services.impl;

import com.jalsalix.nikerf.CommunicationStateListener;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.listener.BundleDataListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.CachingService;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.util.Convert;
import com.jalsalix.nikerf.util.LogManager;

import java.util.Date;

/**
 * Service for reading a BLE device's device info characteristics
 */
public class DeviceInfoService extends CachingService {

    private static final String TAG = "DeviceInfoService";
    private static final String ZONE = "Service";
    public static final String KEY_REG_CERT_DATA_LIST = "KEY_REG_CERT_DATA_LIST";
    /**
     * Bundle keys under which the info fields are requested and then read back from the cache.
     */
    public static final String KEY_MFG_NAME = "MFGNAME";
    public static final String KEY_MODEL_NUM = "MODELNUM";
    public static final String KEY_FW_REV = "FWREV";
    public static final String KEY_HW_REV = "HWREV";
    public static final String KEY_SW_REV = "SWREV";
    public static final String KEY_SERIAL_NUM = "SERIALNUM";
    public static final String KEY_SYS_ID = "SYSID";
    public static final String KEY_PNP_ID = "PNPID";

    public DeviceInfoService(NikeLogicalLink link) {
        super(link);
    }

    /** Gets DeviceInfo Information from the BLE Service, answering from the cache when it is filled.
     *
     * @param listener the listener that will be sent the device information
     */
    public void getDeviceInfo(BundleDataListener listener) {
        LogManager.logApiCall(ZONE, TAG, "getDeviceInfo called");
        // Any cached entry counts as filled, so a partly filled cache is replayed instead of being
        // read again.
        if (!mCache.isEmpty()) {
            sendCachedResponse("BLE_Read", listener);
        } else {
            BundleData data = new BundleData(TAG + "$getDeviceInfo");
            // Only the keys matter here, each stored with a null value; KEY_PNP_ID and
            // KEY_REG_CERT_DATA_LIST are not requested.
            data.data.putString(KEY_MFG_NAME, null);
            data.data.putString(KEY_MODEL_NUM, null);
            data.data.putString(KEY_FW_REV, null);
            data.data.putString(KEY_HW_REV, null);
            data.data.putString(KEY_SERIAL_NUM, null);
            data.data.putString(KEY_SW_REV, null);
            data.data.putString(KEY_SYS_ID, null);

            // Uses the same "BLE_Read" tag that sendCachedResponse replays under on later calls.
            sendCachedRequest(new NikeRequest("BLE_Read", data, listener));
        }
    }

    public String getFirmwareRevision()  {
        LogManager.logApiCall(ZONE, TAG, "getFirmwareRevision called");
        return mCache.getString(KEY_FW_REV);
    }

    public String getHardwareRevision()  {
        LogManager.logApiCall(ZONE, TAG, "getHardwareRevision called");
        return mCache.getString(KEY_HW_REV);
    }

    public String getManufacturerName() {
        LogManager.logApiCall(ZONE, TAG, "getManufacturerName called");
        return mCache.getString(KEY_MFG_NAME);
    }

    public String getModelNumber() {
        LogManager.logApiCall(ZONE, TAG, "getModelNumber called");
        return mCache.getString(KEY_MODEL_NUM);
    }

    public String getSerialNumber() {
        LogManager.logApiCall(ZONE, TAG, "getSerialNumber called");
        return mCache.getString(KEY_SERIAL_NUM);
    }

    public Date getManufactureDate() {
        LogManager.logApiCall(ZONE, TAG, "getManufactureDate called");
        // Depends on the cached serial number, so it gives no more than getSerialNumber does when
        // the cache is not filled.
        return Convert.convertSerialNumToMfgDate(getSerialNumber());
    }

    public String getSoftwareRevision() {
        LogManager.logApiCall(ZONE, TAG, "getSoftwareRevision called");
        return mCache.getString(KEY_SW_REV);
    }

    public String getSystemId() {
        LogManager.logApiCall(ZONE, TAG, "getSystemId called");
        // The system ID is read from the cache as bytes, not as a string like the other fields,
        // and turned into a hex string.
        return Convert.bytesToHexString(mCache.getByteArray(KEY_SYS_ID));
    }

    @Override
    public void onCommunicationStateChanged(CommunicationStateListener.CommunicationState state) {
        //No action taken on state change for DI Service.
    }

    @Override
    protected NikeService.NotificationAction defaultNotificationAction() {
        // NOT_HANDLED is the default here, whereas CopperheadNotificationService defaults to
        // HANDLE.
        return NikeService.NotificationAction.NOT_HANDLED;
    }

}
