/*
 * Holds the provider authority, the base content URI built from it, the path names appended to
 * that base, and the method strings that the provider's call dispatches on.
 */
package com.jalsalix.social.data;

import android.net.Uri;

public class SocialContract
{
	public static final String AUTHORITY = "com.jalsalix.social";
	public static final Uri BASE_URI = Uri.parse("content://"+AUTHORITY);
	
	public static class Paths
	{
		public static final String PATH_NOTIFICATIONS = "notifications";
		
		public static final String PATH_FRIEND_NOTIFICATIONS = "friend_notifications";
		
		public static final String PATH_FRIENDS = "friends";
	}
	
	public static class Method
	{
		public static final String WIPE = "com.jalsalix.social.method.wipe";
	}

	public static class SocialNetworksMethod
	{
		public static final String ID_LOOKUP = "com.jalsalix.social.socialnetworks.method.id_lookup";
		/**
		 * Used as a call method name matched by string equality; the provider runs its own query
		 * text.
		 */
		public static final String IS_LINKED = "SELECT linked FROM social_networks WHERE network_id = ? ;";
		public static final String IS_DIRTY = "SELECT dirty FROM social_networks WHERE network_id = ? ;";
	}
}
