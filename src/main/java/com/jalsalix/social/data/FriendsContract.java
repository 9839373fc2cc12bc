/*
 * Describes the friends table to callers of the content provider: its collection URI, item MIME
 * types and column names. friendUri builds an item URI from a row id, getFriendId reads that id
 * back from the path, and lookupFriendIdByUpmid queries the provider through a ContentResolver to
 * map an upmid to a row id.
 */
package com.jalsalix.social.data;

import java.util.List;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class FriendsContract
{
	public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.nike.social.friends";
	
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nike.social.friends";
	
	public static final Uri CONTENT_URI = SocialContract.BASE_URI.buildUpon().appendPath(SocialContract.Paths.PATH_FRIENDS).build();
	
	public static final String FRIENDS_ID = "_id";
	
	public static final String FRIENDS_UPMID = "upmid";
	
	public static final String FRIENDS_SCREEN_NAME = "screen_name";
	
	public static final String FRIENDS_IS_ME = "is_me";
	
	public static final String FRIENDS_FIRST_NAME = "first_name";
	
	public static final String FRIENDS_LAST_NAME = "last_name";
	
	public static final String FRIENDS_PROFILE_PICTURE_URI = "profile_picture_uri";
	
	public static final String FRIENDS_APPS_USED_BITMASK = "apps_used_bitmask";
	
	public static final String FRIENDS_STATUS = "friend_status";
	
	public static final String FRIENDS_TOTALS_UPDATED_TIMESTAMP = "totals_updated_timestamp";
	
	public static final String FRIENDS_FUEL_THIS_WEEK = "fuel_this_week";

	public static final String FRIENDS_FUEL_TODAY = "fuel_today";
	
	public static final String FRIENDS_FUEL_LAST_WEEK = "fuel_last_week";
	
	public static final String FRIENDS_FUEL_YESTERDAY = "fuel_yesterday";
	
	public static final String FRIENDS_LAST_ACTIVITY_TIMESTAMP = "last_activity_timestamp";
	
	public static final String FRIENDS_DIRTY = "friend_dirty";
	
	public static Uri friendUri(long friendId)
	{
		return CONTENT_URI.buildUpon().appendPath(Long.toString(friendId)).build();
	}
	
	/**
	 * An item URI has the path segments [friends, id], so index 1 is the id. A collection URI has
	 * only one segment, so get(1) throws.
	 */
	public static int getFriendId(Uri uri)
	{
		List<String> paths = uri.getPathSegments();
		return Integer.parseInt(paths.get(1));
	}
	
	/**
	 * Returns -1 when the cursor is null or no row matches. The upmid column is declared COLLATE
	 * NOCASE and UNIQUE, so the match ignores letter case and at most one row can match.
	 */
	public static int lookupFriendIdByUpmid(ContentResolver resolver, String upmid)
	{
		int friendId = -1;
		Cursor cursor = resolver.query(CONTENT_URI, new String[] { FRIENDS_ID }, FRIENDS_UPMID + " = ?", new String[] { upmid }, null);
		if(cursor != null)
		{
			if (cursor.moveToFirst())
			{
				friendId = cursor.getInt(cursor.getColumnIndex(FRIENDS_ID));
			}
			cursor.close();
		}
		return friendId;
	}
}
