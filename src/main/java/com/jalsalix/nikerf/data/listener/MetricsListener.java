/*
 * Accepts untyped notification data. For an ActivityUpdate received with status 0, it builds a
 * SessionRecord from the FUEL, STEPS and CALORIES values and returns the result of the abstract
 * SessionRecord overload. Other notification types with status 0 return false. A non-zero status
 * or a null notification is logged and returns true.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.data.NikeData;
import com.jalsalix.nikerf.data.Notification;
import com.jalsalix.nikerf.data.SessionRecord;
import com.jalsalix.nikerf.util.LogManager;

public abstract class MetricsListener implements UntypedListener
{
    private static final String ZONE = "LogicalLink";
    private static final String TAG = "MetricsListener";

    @Override
    public boolean onReceive(int status, NikeData data)
    {
        // An unchecked cast: data that is not a Notification throws ClassCastException here, while
        // null passes through to the error branch.
        return this.onReceive(status, (Notification)data);
    }

    public boolean onReceive(int status, Notification notification)
    {
        // Starts at true so the error path reports the notification as consumed.
        boolean rval = true;

        if ((status == 0) && (notification != null))
        {

            rval = false;
            if (notification.notificationType == NikeConstants.NotificationType.ActivityUpdate)
            {
                SessionRecord sessRecord = new SessionRecord("MetricsListener$onReceive");
                sessRecord.fuel = notification.data.getInt("FUEL");
                sessRecord.steps = notification.data.getInt("STEPS");
                sessRecord.calories = notification.data.getInt("CALORIES");

                rval = this.onReceive(status, sessRecord);
            }
        }
        else
        {
            LogManager.logE(ZONE, TAG, "Bad notification received in MetricsListener, status=" + status + " notification=" + notification);
        }

        return rval;
    }

    public abstract boolean onReceive(int status, SessionRecord data);
}
