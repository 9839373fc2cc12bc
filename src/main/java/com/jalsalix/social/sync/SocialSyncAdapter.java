/*
 * Runs the social sync for one account. It opens a sync-stat row and fetches an auth token. With
 * the link-only extra set, it refreshes only the stored social-network link state. Otherwise it
 * uploads dirty friends and notifications and, unless the upload extra is set, downloads friends,
 * fuel stats and invites, throttled to once per five minutes unless the override extra set by
 * requestSocialSync is present. It closes the stat row with a success or error status and sets
 * tooManyRetries from past failures.
 */
package com.jalsalix.social.sync;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.fuel.data.SyncStatsContract;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.SocialNetworksContract;

import galralio.FriendDownloader;
import galralio.FriendInviteSyncer;
import galralio.FriendUploader;
import galralio.FuelStatsSyncer;
import galralio.Logger;
import galralio.NotificationUploader;
import galralio.ObjectParseRequest;
import galralio.ObjectRequestFactory;
import galralio.UserProfile;
import galralio.VolleyProvider;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

public class SocialSyncAdapter extends AbstractThreadedSyncAdapter {

	public static final String LOG_TAG = SocialSyncAdapter.class
			.getSimpleName();

	public SocialSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {

		Logger.info(LOG_TAG, "Entering onPerformSync");

		ContentResolver cr = getContext().getContentResolver();
		// The stat row is inserted before any work so the same Uri can be stamped with an end time
		// and status once the sync finishes.
		Uri syncStatUri = SyncStatsContract.insertSyncStat(cr, account.name,
				4);
		String accessToken = null;
		Context context = getContext();
		try {
			accessToken = AccountTokens.getAuthToken(context, true);
		} catch (IOException e) {
			Logger.error(LOG_TAG, "IOException while fetching accessToken", e);

			syncResult.stats.numIoExceptions++;
		} catch (AuthenticatorException e) {
			Logger.error(LOG_TAG, "AuthenticatorException while fetching accessToken",
					e);
			syncResult.stats.numAuthExceptions++;
		}

		if (accessToken == null) {
			Logger.warn(LOG_TAG, "Cannot sync because AccountUtils.getAuthToken()"
					+ " didn't return a token");
			// An auth exception is added only when no IO exception was recorded, so a network
			// failure is not also reported as an auth failure, while a plain null token still
			// counts as one.
			if (syncResult.stats.numIoExceptions == 0) {
				syncResult.stats.numAuthExceptions++;
			}
		} else {
			try {
				// A missing extra reads as false, so a sync request without extras takes the full
				// upload-and-download branch.
				boolean socialMediaLinkOnly = extras
						.getBoolean("com.jalsalix.sync.social.sync_down_link_info_only");
				if (socialMediaLinkOnly) {
					downloadSocialNetworks(context, accessToken, syncResult);
				} else {
					// Uploads run every time this branch is taken, even when the download below is
					// skipped by the upload extra or the throttle.
					Logger.info(LOG_TAG, "Uploading dirty friends");
					FriendUploader.uploadDirtyFriends(context, accessToken,
							syncResult);
					Logger.info(LOG_TAG, "Uploading read notifications");
					NotificationUploader.uploadDirtyNotifications(context,
							accessToken, syncResult,
							0);
					Logger.info(LOG_TAG, "Uploading deleted notifications");
					NotificationUploader.uploadDirtyNotifications(context,
							accessToken, syncResult,
							1);

					boolean uploadOnly = (extras.getBoolean("upload"));
					if (!uploadOnly) {
						boolean syncOverride = extras.getBoolean("com.jalsalix.sync.social.override_download_throttle");
						if (syncOverride) {
							downloadSocialData(syncResult, accessToken, context);
						} else {
							// Example: a last start 200000 ms ago gives 200000, which is not above
							// 300000, so the download is skipped; Math.abs makes a stored time in
							// the future count as recent as well.
							long serverTime = SyncStatsContract
									.getLastSyncStartTime(
											context.getContentResolver(),
											account.name,
											4,
											1);

							// throttle downloads to one per five minutes
							if (Math.abs(System.currentTimeMillis() - serverTime) > 300000L) {
								downloadSocialData(syncResult, accessToken,
										context);
							} else {
								Logger.info(LOG_TAG, "Requested social download"
										+ " is too soon since " + serverTime);
							}
						}

					}	
				}
			} catch (InterruptedException ie) {
				// An interrupt during a blocking call is counted as an IO exception, and the
				// method still falls through to close the stat row.
				syncResult.stats.numIoExceptions++;
				Logger.warn(LOG_TAG, "Interrupted.");
			}
		}
		// Reached on every normal return, including the no-token case, so the opened stat row
		// always gets an end time; any error counted in syncResult marks it failed.
		SyncStatsContract.updateSyncStat(getContext().getContentResolver(),
				syncStatUri, System.currentTimeMillis(),
				syncResult.hasError() ? 2
						: 1);

		// Tells the framework to stop retrying when the stats table shows repeated failures for
		// this account.
		syncResult.tooManyRetries = SyncStatsContract
				.hasRepeatedSyncFailures(getContext().getContentResolver(),
						account.name, 4);

		Logger.info(LOG_TAG, "Exiting onPerformSync");
	}

	/**
	 * Runs the three downloads in a fixed order; an InterruptedException from any of them skips
	 * the rest.
	 */
	private void downloadSocialData(SyncResult syncResult, String accessToken,
			Context context) throws InterruptedException {
		Logger.info(LOG_TAG, "Downloading friends");
		FriendDownloader.downloadFriends(context, accessToken, syncResult);
		Logger.info(LOG_TAG, "Downloading leaderboards");
		FuelStatsSyncer.syncFuelStats(context, accessToken, syncResult);
		Logger.info(LOG_TAG, "Downloading notifications");
		FriendInviteSyncer.syncFriendInvites(context, accessToken, syncResult);
	}

	/**
	 * Requests a manual, expedited sync with the throttle override set, so the next run downloads
	 * at once regardless of the five-minute window.
	 */
	public static void requestSocialSync(Context context) {
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		extras.putBoolean("com.jalsalix.sync.social.override_download_throttle", true);
		ContentResolver.requestSync(ProfileStore.getAccount(context),
				"com.jalsalix.social", extras);
	}


	/**
	 * Records the ids of dirty rows first, then blocks on the user summary request and stores the
	 * Facebook link flag as a clean row. It inserts first and updates the existing row only when
	 * the insert returns null and that row is not dirty, so local changes that have not been
	 * uploaded are not overwritten.
	 */
	private void downloadSocialNetworks(Context context, String accessToken,
			SyncResult syncResult) throws InterruptedException {
		Logger.info(LOG_TAG, "Download social network data ");
		ContentResolver cr = context.getContentResolver();
		Cursor dirty = cr.query(
				SocialNetworksContract.dirtyUri(),
				SocialNetworksContract.PROJECTION,
				null,
				null,
				null);
		Set<String> dirtyNetworks = new HashSet<String>();
		// A null cursor ends the method without touching syncResult, so this sync is not counted
		// as an error.
		if (dirty == null) {
			Logger.warn(LOG_TAG, "Cursor is null when retrieving dirty social networks");
            return;
        }
		while (dirty.moveToNext()) {
			dirtyNetworks.add(dirty.getString(dirty.getColumnIndexOrThrow(BaseColumns._ID)));
		}
		dirty.close();
		Logger.info(LOG_TAG, "Number of dirty social networks from DB:  " + dirtyNetworks.size());


		// The future serves as both the success and the error listener, so get() blocks this sync
		// thread until a response arrives or throws ExecutionException wrapping the request error.
		RequestFuture<UserProfile> resultFuture = RequestFuture.newFuture();

		ObjectParseRequest userProfileRequest = ObjectRequestFactory
				.createSummaryRequest(accessToken, "YOUR_APP_ID",
						"api.example", TimeZone.getDefault().getID(),
						resultFuture, resultFuture);

		VolleyProvider.getRequestQueue(context)
				.add(userProfileRequest);
		try {
			UserProfile response = resultFuture.get();
			if (response != null) {
				Logger.info(LOG_TAG, "Snapshot is facebook linked = " + response.facebookLinked);
				// Update social network table with social network data
				String socialNetworkId = "facebook";
				cr = context.getContentResolver();
				ContentValues values = new ContentValues();
				values.put("network_id", socialNetworkId);
				values.put("linked", response.facebookLinked);
				// downloaded data is stored as clean
				values.put("dirty", false);
				values.put("user_id", "");

				Uri returnUri = cr.insert(SocialNetworksContract.SOCIAL_NETWORKS_URI, values);
				if (returnUri == null) {
					// Insert returned no row, so update the existing one unless it is dirty
					long socialNetworkRowId = SocialNetworksContract.lookupNetworkId(context.getContentResolver(), socialNetworkId );
	 				// The row id is turned into a string because the dirty set holds _ID values
	 				// read as strings.
	 				if (dirtyNetworks.contains(String.valueOf(socialNetworkRowId))) {
						Logger.info(LOG_TAG, "Social network is dirty so discard downloaded data for " + socialNetworkId);
					} else {
						int updateCount = cr.update(SocialNetworksContract.socialNetworkUri(socialNetworkRowId), values, null, null);
						// A failed update is only logged and is not added to syncResult.
						if (updateCount < 1) {
							Logger.warn(LOG_TAG, "Failed to update and insert into DB " + socialNetworkId);
						} else {
							Logger.info(LOG_TAG, "Updated social network in DB "  + socialNetworkId + " linked = " + values.getAsString("linked"));
						}
					}

				} else {
					Logger.info(LOG_TAG, "Inserted social network in DB "  + socialNetworkId + " linked = " + values.getAsString("linked"));
				}

			}

		} catch (ExecutionException e) {
			Logger.error(LOG_TAG, "ExecutionException while downloading user social network info", e);
			// A failed request counts as an IO exception, so the stat row is closed with error
			// status.
			syncResult.stats.numIoExceptions++;
		}

	}
}
