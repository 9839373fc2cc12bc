package com.jalsalix.nikerf.services.impl;

import com.jalsalix.nikerf.CommunicationStateListener;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.NikeRoute;
import com.jalsalix.nikerf.data.listener.BatteryStateNotificationListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.base.GalralioService;
import com.jalsalix.nikerf.util.LogManager;

import galralio.NikeRfListeners;

/**
 * Notification Service
 */
public final class CopperheadNotificationService extends GalralioService {

    private static final String TAG = "NotificationService";
    private static final String ZONE = "Service";

    public CopperheadNotificationService(NikeLogicalLink link) {
        super(link);
    }

    @Override
    protected NikeService.NotificationAction defaultNotificationAction() {
        return NikeService.NotificationAction.HANDLE;
    }

    @Override
    public void onCommunicationStateChanged(CommunicationStateListener.CommunicationState state) { }

    /********************************************************* NOTIFICATIONS ***********************************************************/
    /**
     * Subscribes to notification from the device for battery state changes.
     *
     * @param listener the listener that is notified on battery state changes
     */    
    public void subscribeToBatteryState(BatteryStateNotificationListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "subscribeToBatteryState called");
        mLink.registerNotificationListener(new NikeRoute(NikeConstants.NotificationType.BatteryState, NikeService.NotificationAction.HANDLE, listener));
    }
    
    /**
     * Unsubscribe listener from notification from the device for battery state changes.
     *
     * @param listener the listener that is notified on battery state changes
     */    
    public void unsubscribeToBatteryState(BatteryStateNotificationListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "unsubscribeToBatteryState called");
        mLink.unregisterNotificationListener(new NikeRoute(NikeConstants.NotificationType.BatteryState, NikeService.NotificationAction.HANDLE, listener));
    }
    
    /**
     * Subscribes exclusively to notification from the device telling the app the device is disconnecting.
     *
     * @param listener the listener that is notified on device disconnecting notifications
     * @return always true
     */
    public boolean subscribeToDeviceDisconnecting(NikeRfListeners.ConfigListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "subscribeToDeviceDisconnecting called");
        mLink.registerNotificationListener(new NikeRoute(NikeConstants.NotificationType.Disconnect, NikeService.NotificationAction.HANDLE_EXCLUSIVE, listener));
        return true;
    }
    
    /**
     * Unsubscribes from notification from the device telling the app the device is disconnecting.
     *
     * @param listener the listener that is notified on device disconnecting notifications
     * @return always true
     */
    public boolean unsubscribeToDeviceDisconnecting(NikeRfListeners.ConfigListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "unsubscribeToDeviceDisconnecting called");
        mLink.unregisterNotificationListener(new NikeRoute(NikeConstants.NotificationType.Disconnect, NikeService.NotificationAction.HANDLE_EXCLUSIVE, listener));
        return true;
    }
    
    /**
     * Subscribes exclusively to notification from the device telling the app the link parameters were updated.
     *
     * @param listener the listener that is notified on link parameter updates
     * @return always true
     */    
    public boolean subscribeToLinkParametersUpdated(NikeRfListeners.LinkParametersListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "subscribeToLinkParametersUpdated called");
        mLink.registerNotificationListener(new NikeRoute(NikeConstants.NotificationType.LinkParamUpd, NikeService.NotificationAction.HANDLE_EXCLUSIVE, listener));
        return true;
    }
    
    /**
     * Unsubscribes from notification from the device telling the app the link parameters were updated.
     *
     * @param listener the listener that is notified on link parameter updates
     * @return always true
     */
    public boolean unsubscribeToLinkParametersUpdated(NikeRfListeners.LinkParametersListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "unsubscribeToLinkParametersUpdated called");
        mLink.unregisterNotificationListener(new NikeRoute(NikeConstants.NotificationType.LinkParamUpd, NikeService.NotificationAction.HANDLE_EXCLUSIVE, listener));
        return true;
    }    
}
