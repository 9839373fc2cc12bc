/*
 * Creates and migrates the SQLite file behind the social content provider. onConfigure runs on
 * each open and turns on write-ahead logging and foreign keys before onCreate or onUpgrade touch
 * the schema. A fresh install builds friends, notifications and social_networks in one pass in
 * onCreate. An older file is brought forward in onUpgrade by version-gated steps, each adding what
 * that version lacked. Table names and the schema version live in the nested constants class,
 * which the provider reads when it builds the helper.
 */
package com.jalsalix.social.data;

import static com.jalsalix.social.data.SocialNetworksContract.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import galralio.Logger;

public class SocialDbHelper extends SQLiteOpenHelper
{
	private static final String TAG = SocialDbHelper.class.getSimpleName();
	
	public SocialDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Logger.info(TAG, "Creating social tables");
		// upmid and screen_name are TEXT, so a number-like one is kept as written. Duplicates on
		// either column are dropped by ON CONFLICT IGNORE, and the insert then reports -1.
		db.execSQL
		(
			"CREATE TABLE "+SocialDbConstants.TABLE_FRIENDS+" ("+
				FriendsContract.FRIENDS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				FriendsContract.FRIENDS_UPMID + " TEXT NOT NULL UNIQUE COLLATE NOCASE," +
				FriendsContract.FRIENDS_IS_ME + " BOOLEAN NOT NULL DEFAULT FALSE, " +
				FriendsContract.FRIENDS_SCREEN_NAME + " TEXT NOT NULL UNIQUE COLLATE NOCASE," +
				FriendsContract.FRIENDS_FIRST_NAME + " TEXT," +
				FriendsContract.FRIENDS_LAST_NAME + " TEXT," +
				FriendsContract.FRIENDS_PROFILE_PICTURE_URI + " TEXT," +
				FriendsContract.FRIENDS_APPS_USED_BITMASK + " INTEGER NOT NULL DEFAULT 0," +
				FriendsContract.FRIENDS_STATUS + " INTEGER NOT NULL DEFAULT 0," +
				FriendsContract.FRIENDS_TOTALS_UPDATED_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0," +
				FriendsContract.FRIENDS_LAST_ACTIVITY_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0," +
				FriendsContract.FRIENDS_FUEL_THIS_WEEK + " INTEGER NOT NULL DEFAULT 0," +
				FriendsContract.FRIENDS_FUEL_LAST_WEEK + " INTEGER NOT NULL DEFAULT 0," +
				FriendsContract.FRIENDS_FUEL_TODAY + " INTEGER NOT NULL DEFAULT 0," +
				FriendsContract.FRIENDS_FUEL_YESTERDAY + " INTEGER NOT NULL DEFAULT 0, " +
				FriendsContract.FRIENDS_DIRTY + " BOOLEAN NOT NULL DEFAULT 0, " +
				"CONSTRAINT friend_upmid_unique UNIQUE ("+FriendsContract.FRIENDS_UPMID+") ON CONFLICT IGNORE, " +
				"CONSTRAINT friend_screen_name_unique UNIQUE ("+FriendsContract.FRIENDS_SCREEN_NAME+") ON CONFLICT IGNORE" +
			");"
		);
		// Each notification must point at an existing friend row, which is enforced because
		// foreign keys are on. The timestamp column is plainly UNIQUE with no conflict clause, so
		// a duplicate timestamp makes the insert fail, while a duplicate uuid is silently skipped.
		db.execSQL
		(
			"CREATE TABLE "+SocialDbConstants.TABLE_NOTIFICATIONS+" ("+
				NotificationsContract.NOTIFICATIONS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				NotificationsContract.NOTIFICATIONS_FRIEND_ID + " INTEGER NOT NULL REFERENCES "+SocialDbConstants.TABLE_FRIENDS+"("+FriendsContract.FRIENDS_ID+"), " +
				NotificationsContract.NOTIFICATIONS_UUID + " TEXT NOT NULL, " +
				NotificationsContract.NOTIFICATIONS_EVENT_TYPE+" TEXT NOT NULL, " +
				NotificationsContract.NOTIFICATIONS_UTC_MILLIS+" INTEGER NOT NULL UNIQUE," +
				NotificationsContract.NOTIFICATIONS_STATUS + " INTEGER NOT NULL DEFAULT 0, " +
				NotificationsContract.NOTIFICATIONS_LOCALIZED_TITLE + " TEXT, " +
				NotificationsContract.NOTIFICATIONS_LOCALIZED_BODY + " TEXT, " +
				NotificationsContract.NOTIFICATIONS_DELETED + " BOOLEAN NOT NULL DEFAULT 0, " +
				NotificationsContract.NOTIFICATIONS_DIRTY + " BOOLEAN NOT NULL DEFAULT 0, " +
				"CONSTRAINT notification_uuid_unique UNIQUE ("+NotificationsContract.NOTIFICATIONS_UUID+") ON CONFLICT IGNORE" +
			");"
		);
		// network_id is unique with ON CONFLICT IGNORE, so inserting a known network adds nothing,
		// and SocialNetworksContract.insertNetwork then falls back to updating the existing row.
		db.execSQL(
				"CREATE TABLE " + SocialDbConstants.TABLE_SOCIAL_NETWORKS + " ("+
						SOCIAL_NETWORKS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
						SOCIAL_NETWORKS_ACCESS_TOKEN + " TEXT, "+
						SOCIAL_NETWORKS_NETWORK_ID + " TEXT NOT NULL, "+
						SOCIAL_NETWORKS_USER_ID + " TEXT NOT NULL, "+
						SOCIAL_NETWORKS_EMAIL + " TEXT, "+
						SOCIAL_NETWORKS_ICON_URL + " TEXT, "+
						SOCIAL_NETWORKS_LINKED + " BOOLEAN NOT NULL DEFAULT FALSE, "+
						SOCIAL_NETWORKS_LOCALE + " TEXT, "+
						SOCIAL_NETWORKS_SCREEN_NAME + " TEXT, "+
						SOCIAL_NETWORKS_SECRET + " TEXT, "+
						SOCIAL_NETWORKS_SORT_ORDER + " INTEGER, "+
						SOCIAL_NETWORKS_TOKEN_EXPIRATION + " TEXT, "+
						SOCIAL_NETWORKS_DIRTY + " BOOLEAN NOT NULL DEFAULT FALSE, " +
						"CONSTRAINT social_network_id_unique UNIQUE ("+SOCIAL_NETWORKS_NETWORK_ID+") ON CONFLICT IGNORE" +
						");");
	}
	
	/**
	 * Each step tests the starting version, so every step that applies runs, in order. Example:
	 * oldVersion 1 creates notifications, adds the friends dirty column and creates
	 * social_networks. oldVersion 3 only creates social_networks. oldVersion 4 does nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion == 1)
		{
			db.execSQL
			(
				"CREATE TABLE "+SocialDbConstants.TABLE_NOTIFICATIONS+" ("+
					NotificationsContract.NOTIFICATIONS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					NotificationsContract.NOTIFICATIONS_FRIEND_ID + " INTEGER NOT NULL REFERENCES "+SocialDbConstants.TABLE_FRIENDS+"("+FriendsContract.FRIENDS_ID+"), " +
					NotificationsContract.NOTIFICATIONS_UUID + " TEXT NOT NULL, " +
					NotificationsContract.NOTIFICATIONS_EVENT_TYPE+" TEXT NOT NULL, " +
					NotificationsContract.NOTIFICATIONS_UTC_MILLIS+" INTEGER NOT NULL UNIQUE," +
					NotificationsContract.NOTIFICATIONS_STATUS + " INTEGER NOT NULL DEFAULT 0, " +
					NotificationsContract.NOTIFICATIONS_LOCALIZED_TITLE + " TEXT, " +
					NotificationsContract.NOTIFICATIONS_LOCALIZED_BODY + " TEXT, " +
					NotificationsContract.NOTIFICATIONS_DELETED + " BOOLEAN NOT NULL DEFAULT FALSE, " +
					NotificationsContract.NOTIFICATIONS_DIRTY + " BOOLEAN NOT NULL DEFAULT FALSE, " +
					"CONSTRAINT notification_uuid_unique UNIQUE ("+NotificationsContract.NOTIFICATIONS_UUID+") ON CONFLICT IGNORE" +
				");"
			);
		}
		
		// Version 1 and 2 friends tables lack the dirty column; the default 0 fills it for
		// existing rows so the NOT NULL constraint holds.
		if (oldVersion == 1 || oldVersion == 2)
		{
			db.execSQL("ALTER TABLE " + SocialDbConstants.TABLE_FRIENDS + " ADD COLUMN " + FriendsContract.FRIENDS_DIRTY + " BOOLEAN NOT NULL DEFAULT 0;");
		}

		// Callers address columns by name, so the column order here need not match onCreate.
		if (oldVersion < 4) {
			db.execSQL("CREATE TABLE " + SocialDbConstants.TABLE_SOCIAL_NETWORKS + " ("+
					SOCIAL_NETWORKS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
					SOCIAL_NETWORKS_ACCESS_TOKEN + " TEXT, "+
					SOCIAL_NETWORKS_EMAIL + " TEXT, "+
					SOCIAL_NETWORKS_NETWORK_ID + " TEXT NOT NULL, "+
					SOCIAL_NETWORKS_ICON_URL + " TEXT, "+
					SOCIAL_NETWORKS_LINKED + " BOOLEAN NOT NULL DEFAULT FALSE, "+
					SOCIAL_NETWORKS_LOCALE + " TEXT, "+
					SOCIAL_NETWORKS_SCREEN_NAME + " TEXT, "+
					SOCIAL_NETWORKS_SECRET + " TEXT, "+
					SOCIAL_NETWORKS_SORT_ORDER + " INTEGER, "+
					SOCIAL_NETWORKS_TOKEN_EXPIRATION + " TEXT, "+
					SOCIAL_NETWORKS_DIRTY + " BOOLEAN NOT NULL DEFAULT FALSE, " +
					SOCIAL_NETWORKS_USER_ID + " TEXT NOT NULL, " +
					"CONSTRAINT external_network_id_unique UNIQUE ("+SOCIAL_NETWORKS_NETWORK_ID+") ON CONFLICT IGNORE" +
					");");
		}
	}
	/**
	 * Runs each time a connection opens, before schema work. Foreign keys are off by default in
	 * SQLite; without this call, notifications.friend_id would go unchecked and the table order of
	 * the provider's wipe would not matter.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db)
	{
		super.onConfigure(db);
		db.enableWriteAheadLogging();
		db.setForeignKeyConstraintsEnabled(true);
	}
	
	/**
	 * Constants related to the database itself
	 */
	public static class SocialDbConstants
	{
		public static final String DATABASE_NAME = "social.db";
		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as
		 * oldVersion, so a matching step must be added there.
		 */
		public static final int DATABASE_VERSION = 4;
		public static final String TABLE_NOTIFICATIONS = "notifications";
		public static final String TABLE_FRIENDS = "friends";
		public static final String TABLE_SOCIAL_NETWORKS = "social_networks";
	}
}
