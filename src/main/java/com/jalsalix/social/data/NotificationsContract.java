/*
 * Describes the notifications table to provider callers. It holds two collection URIs: one for
 * notification rows alone, and one that the provider serves as notifications joined with their
 * friend rows. It also holds the item MIME types and column names. notificationUri and
 * getNotificationId build and parse item URIs of the form notifications/<id>.
 */
package com.jalsalix.social.data;

import java.util.List;

import android.net.Uri;

public class NotificationsContract
{
	public static final Uri NOTIFICATIONS_URI = SocialContract.BASE_URI.buildUpon().appendPath(SocialContract.Paths.PATH_NOTIFICATIONS).build();
	/**
	 * Only the provider's query accepts this URI; it has no insert, update or delete route for it.
	 */
	public static final Uri FRIEND_NOTIFICATIONS_URI = SocialContract.BASE_URI.buildUpon().appendPath(SocialContract.Paths.PATH_FRIEND_NOTIFICATIONS).build();
	
	public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.nike.social.notifications";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nike.social.notifications";
	
	public static final String NOTIFICATIONS_ID = "_id";
	public static final String NOTIFICATIONS_FRIEND_ID = "friend_id";
	public static final String NOTIFICATIONS_UUID = "notification_uuid";
	public static final String NOTIFICATIONS_EVENT_TYPE = "event_type";
	public static final String NOTIFICATIONS_UTC_MILLIS = "created_utc_millis";
	public static final String NOTIFICATIONS_STATUS = "notification_status";
	public static final String NOTIFICATIONS_LOCALIZED_TITLE = "localized_title";
	public static final String NOTIFICATIONS_LOCALIZED_BODY = "localized_body";
	public static final String NOTIFICATIONS_DELETED = "deleted";
	public static final String NOTIFICATIONS_DIRTY = "dirty";

	public static Uri notificationUri(long notificationId)
	{
		return NOTIFICATIONS_URI.buildUpon().appendPath(Long.toString(notificationId)).build();
	}

	/**
	 * Reads path segment 1 as an int, for example 42 from notifications/42.
	 */
	public static int getNotificationId(Uri uri)
	{
		List<String> paths = uri.getPathSegments();
		return Integer.parseInt(paths.get(1));
	}
}
