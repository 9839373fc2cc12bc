/*
 * Serves the social SQLite database to the app as a content provider. A static UriMatcher maps
 * each path to a code. query, getType, insert, update and delete switch on that code and throw
 * IllegalArgumentException for any code they do not handle. Writes call notifyChange on a related
 * URI, so cursors that query registered with setNotificationUri reload. call offers operations
 * outside the URI routes: a transactional wipe of all three tables, and single-value lookups on
 * social_networks keyed by network_id, each answering with a Bundle or null.
 */
package com.jalsalix.social.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;

import com.jalsalix.social.data.SocialDbHelper.SocialDbConstants;

import galralio.Logger;

public class SocialProvider extends ContentProvider
{
	private static final String TAG = SocialProvider.class.getSimpleName();
	
	/**
	 * Codes: 101/102 are notifications, 201 is notifications joined with friends, 300/301/302 are
	 * social networks (302 only dirty rows) and 701/702 are friends. # matches a numeric segment
	 * only, so social_networks/dirty never reaches 301.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		URI_MATCHER.addURI(SocialContract.AUTHORITY, "notifications", 101);
		URI_MATCHER.addURI(SocialContract.AUTHORITY, "notifications/#", 102);
		URI_MATCHER.addURI(SocialContract.AUTHORITY, "friend_notifications", 201);
		URI_MATCHER.addURI(SocialContract.AUTHORITY, "/friends/#", 702);
		URI_MATCHER.addURI(SocialContract.AUTHORITY, "/friends", 701);
		URI_MATCHER.addURI(SocialContract.AUTHORITY, "/social_networks", 300);
		URI_MATCHER.addURI(SocialContract.AUTHORITY, "/social_networks/#", 301);
		URI_MATCHER.addURI(SocialContract.AUTHORITY, "/social_networks/dirty", 302);
	}
	
	private SocialDbHelper dbHelper;
	private ContentResolver contentResolver;

	@Override
	public boolean onCreate()
	{
		// Only builds the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		dbHelper = new SocialDbHelper(getContext(), SocialDbConstants.DATABASE_NAME, null, SocialDbConstants.DATABASE_VERSION);
		contentResolver = getContext().getContentResolver();
		return true;
	}
	
	/**
	 * Returns null when no database is available. Item routes add an id condition with
	 * appendWhere, which the builder combines with any caller selection by AND.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor result = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if(db != null)
		{
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			Logger.debug(TAG, uri.toString());
			switch(URI_MATCHER.match(uri))
			{
			case 701:
				builder.setTables(SocialDbConstants.TABLE_FRIENDS);
				result = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				if(result != null)
				{
					result.setNotificationUri(contentResolver, FriendsContract.CONTENT_URI);
				}
				break;
			// Item cursors watch the whole friends URI, so a change to any friend reloads them,
			// not only a change to this row.
			case 702:
				builder.setTables(SocialDbConstants.TABLE_FRIENDS);
				builder.appendWhere(FriendsContract.FRIENDS_ID+" = "+FriendsContract.getFriendId(uri));
				result = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				if(result != null)
				{
					result.setNotificationUri(contentResolver, FriendsContract.CONTENT_URI);
				}
				break;
			case 101:
				builder.setTables(SocialDbConstants.TABLE_NOTIFICATIONS);
				result = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				if(result != null)
				{
					result.setNotificationUri(contentResolver, NotificationsContract.NOTIFICATIONS_URI);
				}
				break;
			case 102:
				builder.setTables(SocialDbConstants.TABLE_NOTIFICATIONS);
				builder.appendWhere(NotificationsContract.NOTIFICATIONS_ID+" = "+NotificationsContract.getNotificationId(uri));
				result = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				if(result != null)
				{
					result.setNotificationUri(contentResolver, NotificationsContract.NOTIFICATIONS_URI);
				}
				break;
			// Joins each notification to its friend row. Both tables have an _id column, so
			// callers must qualify _id in a projection or selection to avoid an ambiguous-column
			// error. The cursor watches the plain notifications URI, so writes that notify it
			// reload this join too.
			case 201:
				builder.setTables(SocialDbConstants.TABLE_NOTIFICATIONS+" JOIN "+SocialDbConstants.TABLE_FRIENDS+ " ON("+
						SocialDbConstants.TABLE_NOTIFICATIONS+ "." + NotificationsContract.NOTIFICATIONS_FRIEND_ID+
						" = " 			+	SocialDbConstants.TABLE_FRIENDS+"."+FriendsContract.FRIENDS_ID+")");
				result = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				if(result != null)
				{
					result.setNotificationUri(contentResolver, NotificationsContract.NOTIFICATIONS_URI);
				}
				break;
			case 300:
				builder.setTables(SocialDbConstants.TABLE_SOCIAL_NETWORKS);
				result = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				if(result != null)
				{
					result.setNotificationUri(contentResolver, SocialNetworksContract.SOCIAL_NETWORKS_URI);
				}
				break;
			case 301:
				builder.setTables(SocialDbConstants.TABLE_SOCIAL_NETWORKS);
				builder.appendWhere(SocialNetworksContract.SOCIAL_NETWORKS_ID+" = "+SocialNetworksContract.getSocialNetworkId(uri));
				result = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				if(result != null)
				{
					result.setNotificationUri(contentResolver, SocialNetworksContract.SOCIAL_NETWORKS_URI);
				}
				break;
			// Keeps only rows with dirty = 1; booleans put through ContentValues are stored as 1
			// or 0, so rows flagged true match.
			case 302:
				builder.setTables(SocialDbConstants.TABLE_SOCIAL_NETWORKS);
				builder.appendWhere(SocialNetworksContract.SOCIAL_NETWORKS_DIRTY + " = 1");
				result = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
				if(result != null)
				{
					result.setNotificationUri(contentResolver, SocialNetworksContract.SOCIAL_NETWORKS_URI);
				}
				break;
			default:
				throw new IllegalArgumentException("Invalid Query URI: "+uri);
			}
		}
		return result;
	}
	
	/**
	 * The joined friend_notifications route has no case here and so throws.
	 */
	@Override
	public String getType(Uri uri)
	{
		String type = null;
		switch(URI_MATCHER.match(uri))
		{
		case 701:
			type = FriendsContract.CONTENT_DIR_TYPE;
			break;
		case 702:
			type = FriendsContract.CONTENT_ITEM_TYPE;
			break;
		case 101:
			type = NotificationsContract.CONTENT_DIR_TYPE;
			break;
		case 102:
			type = NotificationsContract.CONTENT_ITEM_TYPE;
			break;
		case 300:
			type = SocialNetworksContract.CONTENT_DIR_TYPE;
			break;
		case 301:
			type = SocialNetworksContract.CONTENT_ITEM_TYPE;
			break;
		case 302:
			type = SocialNetworksContract.CONTENT_DIR_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Invalid URI: "+uri);
		}
		return type;
	}
	
	/**
	 * SQLiteDatabase.insert returns -1 when a constraint or ignored conflict keeps the row out. A
	 * row id above 0 is therefore required to build the item URI; otherwise the caller gets null.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri result = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null)
		{
			long rowId;
			switch(URI_MATCHER.match(uri))
			{
			case 701:
				rowId = db.insert(SocialDbConstants.TABLE_FRIENDS, null, values);
				result = (rowId > 0 ? FriendsContract.friendUri(rowId) : null);
				// Friends and notifications notify even when nothing was inserted; social networks
				// below notify only on success.
				contentResolver.notifyChange(FriendsContract.CONTENT_URI, null, false); //no need to sync
				break;
			case 101:
				rowId = db.insert(SocialDbConstants.TABLE_NOTIFICATIONS, null, values);
				result = (rowId > 0 ? NotificationsContract.notificationUri(rowId) : null);
				contentResolver.notifyChange(NotificationsContract.NOTIFICATIONS_URI, null, false); //no need to sync
				break;
			case 300:
				rowId = db.insert(SocialDbConstants.TABLE_SOCIAL_NETWORKS, null, values);
				if(rowId > 0)
				{
					result = SocialNetworksContract.socialNetworkUri(rowId);
					contentResolver.notifyChange(uri, null, false); //no need to sync
				}
				else
				{
					result = null;
				}
				break;
			default:
				throw new IllegalArgumentException("Invalid Insert URI: "+uri);
			}
		}
		return result;
	}
	
	/**
	 * Only a single-notification URI is accepted, and the row is not removed but marked deleted
	 * and dirty. The row stays until the wipe clears the table, and queries must filter on deleted
	 * themselves. Returns -1 when the database cannot be opened, and the updated row count
	 * otherwise.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db == null)
		{
			Logger.error(TAG, "Could not open database");
			return -1;
		}
		switch(URI_MATCHER.match(uri))
		{
			case 102:
				// Update as dirty and deleted
				ContentValues uvalues = new ContentValues();
				uvalues.put(NotificationsContract.NOTIFICATIONS_DELETED, true);
				uvalues.put(NotificationsContract.NOTIFICATIONS_DIRTY, true);
				result = db.update(SocialDbConstants.TABLE_NOTIFICATIONS, uvalues, 
						NotificationsContract.NOTIFICATIONS_ID + " = ?", 
						new String [] {Integer.toString(NotificationsContract.getNotificationId(uri))}); 
				
				// Notifying the item, the list and the friend notifications URI reaches observers
				// registered on any of the three.
				if (result > 0)
				{
					contentResolver.notifyChange(uri, null, false); //no need to sync
					contentResolver.notifyChange(NotificationsContract.NOTIFICATIONS_URI, null, false); //no need to sync
					contentResolver.notifyChange(NotificationsContract.FRIEND_NOTIFICATIONS_URI, null, false); //no need to sync
				}
				return result;
			default:
				throw new IllegalArgumentException("Invalid Delete URI: "+uri);
		}
	}
	
	/**
	 * Returns 0 when no database is available. Collection routes pass the caller's selection
	 * through unchanged, so a null selection updates every row of the table. Item routes ignore
	 * the caller's selection and match only on _id.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int result = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db == null)
		{
			return 0;
		}
		switch(URI_MATCHER.match(uri))
		{
			case 701:
				result = db.update(SocialDbConstants.TABLE_FRIENDS, values, selection, selectionArgs);
				if(result > 0)
				{
					contentResolver.notifyChange(uri, null, false); //no need to sync
				}
				break;
			case 702:
				result = db.update(SocialDbConstants.TABLE_FRIENDS, values, FriendsContract.FRIENDS_ID+" = ?", 
						new String [] {Integer.toString(FriendsContract.getFriendId(uri))});
				if(result > 0)
				{
					contentResolver.notifyChange(FriendsContract.CONTENT_URI, null, false); //no need to sync
				}
				break;
				
			case 101:
				result = db.update(SocialDbConstants.TABLE_NOTIFICATIONS, values, selection, selectionArgs);
				if(result > 0)
				{
					contentResolver.notifyChange(uri, null, false); //no need to sync
				}
				break;
			case 102:
				result = db.update(SocialDbConstants.TABLE_NOTIFICATIONS, values, NotificationsContract.NOTIFICATIONS_ID + " = ?", 
						new String [] {Integer.toString(NotificationsContract.getNotificationId(uri))});
				if(result > 0)
				{
					// Cursors registered on the notifications URI are refreshed by this notify.
					contentResolver.notifyChange(NotificationsContract.NOTIFICATIONS_URI, null, false); //no need to sync
				}
				break;
			// Social networks have no collection or dirty route for update; callers change one row
			// at a time by _id.
			case 301:
				result = db.update(SocialDbConstants.TABLE_SOCIAL_NETWORKS, values, SocialNetworksContract.SOCIAL_NETWORKS_ID + " = ?", 
						new String [] {Integer.toString(SocialNetworksContract.getSocialNetworkId(uri))});
				if(result > 0)
				{
					contentResolver.notifyChange(uri, null, false); //no need to sync
				}
				break;
			default:
				throw new IllegalArgumentException("Invalid Update URI: "+uri);
		}
		
		return result;
	}
	
	/**
	 * Dispatches on the method string alone; arg is not used, and an unknown method yields null.
	 * The lookups read network_id from extras.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		Bundle result = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if(db != null)
		{
			if(method.equals(SocialContract.Method.WIPE))
			{
				result = wipeDatabase(db);
			}
			else if(method.equals(SocialContract.SocialNetworksMethod.ID_LOOKUP))
			{
				result = findNetworkId(extras, db);
			}
			else if(method.equals(SocialContract.SocialNetworksMethod.IS_LINKED)) {
				result = isNetworkLinked(extras, db);
			}
			else if(method.equals(SocialContract.SocialNetworksMethod.IS_DIRTY)) {
				result = isNetworkDirty(extras, db);
			}
		}
		return result;
	}
	
	/**
	 * Runs the three deletes in one transaction, so either every table is emptied or none is.
	 * Notifications go first because foreign keys are on, and their friend_id references would
	 * otherwise block deleting friends.
	 */
	private Bundle wipeDatabase(SQLiteDatabase db)
	{
		db.beginTransaction();
		try
		{
			db.delete(SocialDbConstants.TABLE_NOTIFICATIONS, null, null);
			db.delete(SocialDbConstants.TABLE_FRIENDS, null, null);
			db.delete(SocialDbConstants.TABLE_SOCIAL_NETWORKS, null, null);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		
		return null;
		
	}
	
	/**
	 * simpleQueryForLong returns the first column of the first row, which is _id; the other
	 * selected columns are never read. With no matching row it throws SQLiteDoneException, which
	 * is caught so null is returned, and the statement is closed either way.
	 */
	private Bundle findNetworkId(Bundle params, SQLiteDatabase db)
	{
		long networkId;
		Bundle result = null;
		String query = "SELECT _id, linked, network_id, token_expiration, secret, dirty FROM social_networks WHERE network_id = ? ;"; 
		SQLiteStatement statement = db.compileStatement(
				query);
		statement.bindString(1, params.getString("network_id"));
		try
		{
			networkId = statement.simpleQueryForLong();
			result = new Bundle();
			result.putLong("_id", networkId);
		}
		catch(SQLiteDoneException e)
		{
			//ignore, result is set to null
		}
		finally
		{
			statement.close();
		}
		
		return result;
	}
	
	/**
	 * Maps a stored 1 to true and any other value to false. A missing row gives null, which
	 * SocialNetworksContract.isLinked turns into false.
	 */
	private Bundle isNetworkLinked(Bundle params, SQLiteDatabase db)
	{
		long linked;
		Bundle result = null;
		final String query = "SELECT linked FROM social_networks WHERE network_id = ? ;";
		SQLiteStatement statement = db.compileStatement(query);
		statement.bindString(1, params.getString("network_id"));
		try
		{
			linked = statement.simpleQueryForLong();
			result = new Bundle();
			result.putBoolean("linked", (linked == 1 ? true : false));
		}
		catch(SQLiteDoneException e)
		{
			//ignore, result is set to null
		}
		finally
		{
			statement.close();
		}
		
		return result;
	}

	/**
	 * Mirrors isNetworkLinked for the dirty column, putting the answer under the dirty key.
	 */
	private Bundle isNetworkDirty(Bundle params, SQLiteDatabase db)
	{
		long dirty;
		Bundle result = null;
		final String query = "SELECT dirty FROM social_networks WHERE network_id = ? ;";
		SQLiteStatement statement = db.compileStatement(query);
		statement.bindString(1, params.getString("network_id"));
		try
		{
			dirty = statement.simpleQueryForLong();
			result = new Bundle();
			result.putBoolean("dirty", (dirty == 1 ? true : false));
		}
		catch(SQLiteDoneException e)
		{
			//ignore, result is set to null
		}
		finally
		{
			statement.close();
		}

		return result;
	}
}
