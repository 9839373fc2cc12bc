/*
 * Dispatches device notifications to the listeners registered in the inherited mRoutes map. For
 * the listed notification types, each route registered for that type is tried in order, and routes
 * marked NOT_HANDLED are skipped. The result is true if any listener returns true, and a
 * HANDLE_EXCLUSIVE route that consumes the notification stops the remaining routes. Any other type
 * is logged as a warning and reported as unhandled.
 */
package com.jalsalix.nikerf.galralio2kit;

import com.jalsalix.nikerf.NikeNotificationRouter;
import com.jalsalix.nikerf.NikeRoute;
import com.jalsalix.nikerf.data.Notification;
import com.jalsalix.nikerf.data.listener.DataListener;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.util.LogManager;

public class NikeGalraLio2NotificationRouter extends NikeNotificationRouter
{
	private static final String ZONE = "LogicalLink";
	private static final String TAG = "NikeFuelBand2NotificationRouter";

	public NikeGalraLio2NotificationRouter()
	{
	}

	@Override
	public boolean sendMessage(int status, Notification notification)
	{
		boolean rval = false;

		// The notification must be non-null; a null one throws NullPointerException when its type
		// is read.
		switch (notification.notificationType)
		{
			case ActivityUpdate:
			case EnvelopeClosed:
			case Disconnect:
			case MoveReminder:
			case SampleStoreUpdate:
			case SampleStoreUpdateComplete:
			case SessionUpdate:
			case BatteryState:
			case LinkParamUpd:
			case LinkParamAvail:
				rval = this.onNotification(status, notification);
				break;


			default:
				rval = this.onDefault(notification);
				break;
		}

		return rval;
	}

	private boolean onNotification(int status, Notification notification)
	{
		boolean rval = false;

		// A type with no registered routes returns false without calling anything.
		if (mRoutes.containsKey(notification.notificationType))
		{
			int handledCount = 0;

			for (NikeRoute route : mRoutes.get(notification.notificationType))
			{
				// Check for handling
				if (route.getNotificationAction() != NikeService.NotificationAction.NOT_HANDLED)
				{
					// Count listeners that consumed the notification; an exclusive route stops the search
					if ( ((DataListener<Notification>)route.getListener()).onReceive(status, notification))
					{
						handledCount++;
						// Example: with routes A (non-exclusive), B (HANDLE_EXCLUSIVE) and C, C is
						// never called if B returns true; if B returns false, C still runs.
						if (route.getNotificationAction() == NikeService.NotificationAction.HANDLE_EXCLUSIVE)
						{
							rval = true;
							break;
						}
					}
				}
			}

			// Consider handled if any of the routes handled the notification
			if (handledCount > 0)
			{
				rval = true;
			}
		}

		return rval;
	}


	private boolean onDefault(Notification data)
	{
		boolean rval = false;

		// Notification types that are not routed end up here
		LogManager.logW(ZONE, TAG, "Received unknown notification type.");

		return rval;
	}

}
