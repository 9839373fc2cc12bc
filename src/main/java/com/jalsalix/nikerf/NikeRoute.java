package com.jalsalix.nikerf;

import com.jalsalix.nikerf.data.NikeData;
import com.jalsalix.nikerf.data.listener.DataListener;
import com.jalsalix.nikerf.services.NikeService;

/**
 * A NikeRoute can be used to define actions upon receipt of certain NikeService
 * callbacks.
 * 
 */
public class NikeRoute {

    /**
     * NotificationType determines how the data represented by the callback will
     * be interpreted.
     */
    private NikeConstants.NotificationType mType;

    /** The NotificationAction to take upon receiving the response */
    private NikeService.NotificationAction mAction;

    /** The listener object that will act on the callback */
    private DataListener<? extends NikeData> mListener;

    /**
     * Type, action and listener stay null until the setters are called.
     */
    public NikeRoute() {
    }

    public NikeRoute(
            NikeConstants.NotificationType type, 
            NikeService.NotificationAction action,
            DataListener<? extends NikeData> listener) 
    {
        mType = type;
        mAction = action;
        mListener = listener;
    }

    /**
     * NikeNotificationRouter files a route under the type it has when added. Changing it later
     * does not move the route.
     */
    public NikeConstants.NotificationType getNotificationType() {
        return mType;
    }

    public void setNotificationType(NikeConstants.NotificationType type) {
        mType = type;
    }

    public DataListener<? extends NikeData> getListener() {
        return mListener;
    }

    public void setListener(DataListener<? extends NikeData> listener) {
        mListener = listener;
    }

    public NikeService.NotificationAction getNotificationAction() {
        return mAction;
    }

    public void setNotificationAction(NikeService.NotificationAction action) {
        mAction = action;
    }
}
