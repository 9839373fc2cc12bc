/*
 * Implements the device-management calls by building a NikeRequest for each one and handing it to
 * sendRequest. Each request carries a command name, a data object and a listener. Every method
 * first logs the call through LogManager. Most methods then check getMode(), and in QUERY mode
 * nothing is sent. Calls that send return true without waiting, and results reach the caller later
 * through its listener. setAbsoluteTime is the only call that also changes shared state: on a
 * successful reply it updates the link's coder. Several settings reads share Cmd_Settings_Get with
 * a one-key bundle.
 */
package com.jalsalix.nikerf.services.impl;

import com.jalsalix.nikerf.CommunicationStateListener;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.data.BatteryState;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.Hardware;
import com.jalsalix.nikerf.data.RTC;
import com.jalsalix.nikerf.data.SelfTest;
import com.jalsalix.nikerf.data.Version;
import com.jalsalix.nikerf.data.listener.AuthenticationResultListener;
import com.jalsalix.nikerf.data.listener.BatteryStateListener;
import com.jalsalix.nikerf.data.listener.BundleDataReceiverListener;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;
import com.jalsalix.nikerf.data.listener.BundleDataWrapperListener;
import com.jalsalix.nikerf.data.listener.HardwareListener;
import com.jalsalix.nikerf.data.listener.MemoryListener;
import com.jalsalix.nikerf.data.listener.ObjectListener;
import com.jalsalix.nikerf.data.listener.RtcListener;
import com.jalsalix.nikerf.data.listener.StringListener;
import com.jalsalix.nikerf.data.listener.VersionListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.base.DeviceControlService;
import com.jalsalix.nikerf.util.LogManager;

public class DeviceManagementService extends DeviceControlService
{
    /**
     * Logging zone and tag passed to every LogManager.logApiCall in this class.
     */
    private static final String ZONE = "Service";
    private static final String TAG = "DeviceManagementService";

    public DeviceManagementService(NikeLogicalLink link)
    {
        super(link);
    }

    /**
     * Reports NOT_HANDLED as this service's default notification action, where MetricsService
     * reports HANDLE_EXCLUSIVE.
     */
    @Override
    protected NotificationAction defaultNotificationAction()
    {
        return NotificationAction.NOT_HANDLED;
    }

    @Override
    public void onCommunicationStateChanged(CommunicationStateListener.CommunicationState newState)
    {
        // do not care right now about this event
    }

    @Override
    public boolean enableLocatorBeacon(boolean enable, BundleDataSignalListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "enableLocatorBeacon called: enable = " + enable);
        if (getMode() == NikeService.Mode.QUERY)
        {
            return false;
        }

        // not supported: no request is sent
        return false;
    }

    /**
     * Reading the clock sends Cmd_RTC with an empty RTC, and setAbsoluteTime uses the same command
     * with the RTC fields filled in. In QUERY mode nothing is sent, yet true is still returned, so
     * the return value does not tell the caller whether a request went out.
     */
    @Override
    public boolean getAbsoluteTime(RtcListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getAbsoluteTime called");
        if (getMode() != Mode.QUERY)
        {
            RTC rtc = new RTC();
            NikeRequest nikeRequest = new NikeRequest("Cmd_RTC", rtc, listener);
            sendRequest(nikeRequest);
        }
        return true;
    }

    @Override
    public boolean getBatteryInformation(BatteryStateListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getBatteryInformation called");
        if (getMode() != Mode.QUERY)
        {
            NikeRequest request = new NikeRequest("Cmd_BatteryState", new BatteryState(), listener);
            request.putSubcommand(0x00);
            sendRequest(request);
        }
        return true;
    }

    /**
     * Shares Cmd_SelfTest with performHardwareSelfTest, and only the subcommand differs: 0x01 here
     * against 0x00 there. Swapping the two values swaps what the two methods send.
     */
    @Override
    public boolean getHardwareSelfTestResults(BundleDataReceiverListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getHardwareSelfTestResults called");
        if (getMode() != Mode.QUERY)
        {
            NikeRequest request = new NikeRequest("Cmd_SelfTest", new SelfTest(), listener);
            request.putSubcommand(0x01);
            sendRequest(request);
        }
        return true;
    }

    @Override
    public boolean getMemoryUsage(MemoryListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getMemoryUsage called");
        if (getMode() == Mode.QUERY)
        {
            return false;
        }

        // TODO make an actual request
        return false;
    }

    /**
     * Sends Cmd_Version with no subcommand, unlike the battery and self-test requests.
     */
    @Override
    public boolean getVersionInfo(VersionListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getVersionInfo called");
        if (getMode() != Mode.QUERY)
        {
            sendRequest(new NikeRequest("Cmd_Version", new Version(), listener));
        }
        return true;
    }

    @Override
    public boolean performFirwareUpdate(int length, AuthenticationResultListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "performFirwareUpdate called");
        if (getMode() == Mode.QUERY)
        {
            return false;
        }

        // TODO make an actual request
        return false;
    }

    @Override
    public boolean performHardwareSelfTest(BundleDataReceiverListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "performHardwareSelfTest called");
        if (getMode() != Mode.QUERY)
        {
            NikeRequest request = new NikeRequest("Cmd_SelfTest", new SelfTest(), listener);
            request.putSubcommand(0x00);
            this.sendRequest(request);
        }
        return true;
    }

    /**
     * The request is built before the mode check, so in QUERY mode it is created and then dropped
     * unsent; true is returned either way.
     */
    @Override
    public boolean resetDevice(HardwareListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "resetDevice called");
        NikeRequest request = new NikeRequest("Cmd_Reset", new Hardware(), listener);
        if (getMode() != Mode.QUERY)
        {
            sendRequest(request);
        }
        return true;
    }

    @Override
    public boolean restoreFactoryDefaults(AuthenticationResultListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "restoreFactoryDefaults called");
        if (getMode() == Mode.QUERY)
        {
            return false;
        }

        // TODO make an actual request
        return false;
    }

    /**
     * The RTC sent carries all three values, and the caller's listener is wrapped so the reply
     * first passes through the anonymous RtcListener below.
     */
    @Override
    public boolean setAbsoluteTime(long utcMillis, int tzSecondsWestOfGmt, int dstMinutes, RtcListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "setAbsoluteTime called:" +
                " utcMillis = " + utcMillis +
                ", tzSecondsWestOfGmt = " + tzSecondsWestOfGmt +
                ", dstMinutes = " + dstMinutes);
        if (getMode() != Mode.QUERY)
        {
            RTC rtc = new RTC();
            rtc.utcMillis = utcMillis;
            rtc.tzSecondsWestOfGmt = tzSecondsWestOfGmt;
            rtc.dstMinutes = dstMinutes;
            sendRequest(new NikeRequest("Cmd_RTC", rtc, new RtcListener()
            {
                // Status 0 is the only case that changes state. The link's coder is given the zone
                // offset and DST minutes from the RTC that was sent, not from the response, so
                // after a successful send of tzSecondsWestOfGmt = 18000 the coder holds 18000. Any
                // other status leaves the coder unchanged. A null caller listener is allowed, and
                // the reply is then reported as handled with true.
                @Override
                public boolean onReceive(int status, RTC response)
                {
                    // on success the coder takes over the time zone values that were sent
                    if (status == 0)
                    {
                        mLink.getCoder().setTimeZoneSecondsWestOfGmt(rtc.tzSecondsWestOfGmt);
                        mLink.getCoder().setDstMinutes(rtc.dstMinutes);
                    }
                    if (listener != null)
                        return listener.onReceive(status, response);
                    else
                        return true;
                }
            }));
        }
        return true;
    }

    @Override
    public boolean setBleConnectionParameters(int min, int max, int latency,
                                              ObjectListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "setBleConnectionParameters called");
        if (getMode() == Mode.QUERY)
        {
            return false;
        }

        // TODO make an actual request
        return false;
    }

    @Override
    public boolean setPowerMode(int mode, HardwareListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "setPowerMode called");
        if (getMode() == Mode.QUERY)
        {
            return false;
        }

        // TODO make an actual request
        return false;
    }

    /**
     * Reads a setting by sending Cmd_Settings_Get with a bundle holding the single key BLE_ADDRESS
     * mapped to null. getCosmeticDetails and getStringSetting follow the same shape with
     * BAND_COLOR and the given key.
     */
    @Override
    public boolean getHardwareAddress(HardwareListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getHardwareAddress called");
        if(getMode() != Mode.QUERY)
        {
            BundleData data = new BundleData("DeviceManagementService$getHardwareAddress");
            data.data.putString("BLE_ADDRESS", null);
            sendRequest(new NikeRequest("Cmd_Settings_Get", data, listener));
        }
        return true;
    }

    @Override
    public boolean getCosmeticDetails(HardwareListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getCosmeticDetails called");
        if(getMode() != Mode.QUERY)
        {
            BundleData data = new BundleData("DeviceManagementService$getCosmeticDetails");
            data.data.putString("BAND_COLOR", null);
            sendRequest(new NikeRequest("Cmd_Settings_Get", data, listener));
        }
        return true;
    }

    /**
     * Unlike the other reads, this path has no QUERY check, so the request is sent in every mode.
     */
    @Override
    public boolean getSerialNumber(StringListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getSerialNumber called");
        return getStringSetting("SERIAL_NUMBER", listener);
    }

    /**
     * Builds the one-key Cmd_Settings_Get request for any key. The reply goes to a
     * BundleDataWrapperListener built from that key and the caller's StringListener, rather than
     * to the caller's listener directly. Always returns true.
     */
    private boolean getStringSetting(String key, StringListener listener)
    {
        BundleDataWrapperListener wrapper = new BundleDataWrapperListener(key, listener);
        BundleData data = new BundleData("getStringSetting");
        data.data.putString(key, null);
        sendRequest(new NikeRequest("Cmd_Settings_Get", data, wrapper));
        return true;
    }
}
