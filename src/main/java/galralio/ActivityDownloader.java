/*
 * Downloads activity and session records and activity samples through a Volley request queue, then
 * stores the parsed rows in the local content provider. Each entry point pairs a JsonObjectRequest
 * with a RequestFuture, adds the request to the queue from VolleyProvider, and then blocks on
 * future.get() in processResponse or downloadSamplesForRange. Parsed rows go to
 * ActivityContract.ACTIVITIES_URI, with an update by msp_uuid when an insert returns null. Unknown
 * custom tags become session-type rows. Request and parse failures caught here are counted in the
 * SyncResult stats and reported as a false return; InterruptedException propagates to callers.
 */
package galralio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.Time;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.SessionType;
import com.jalsalix.fuel.data.SyncStatsContract;
import com.jalsalix.profile.data.ProfileStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class for downloading activities associated with a user of the GalraLio.
 * It consists mainly of a variety of methods for downloading various information about activities.
 * 
 */
public class ActivityDownloader {
	
	public static final String TAG = ActivityDownloader.class.getSimpleName();
		
	/**
	 * Download activities from the hi-res fuel epoch until the end of today.
	 */
	public static boolean downloadActivitiesSinceLastSync(Context context, String upmId, SyncResult syncResult) throws InterruptedException {
		// The range starts at the stored hi-res epoch in milliseconds. toMillis(true) computes
		// each instant without relying on the Time's DST flag.
		long startTime = ProfileStore.getHiResFuelEpoch(context);

		long endTime = TimeUtils.endOfToday().toMillis(true);
								
		Logger.debug(TAG, "downloadActivityAfterHiResEpoch");
		// Both range entry points share requestAllActivities, which parses the reply as an
		// activities response rather than a sessions response.
		return requestAllActivities(context, upmId, syncResult, startTime, endTime);
	}
	
	public static boolean downloadActivitiesInRange(Context context, String upmId, SyncResult syncResult, long startTime, long endTime) throws InterruptedException {
		Logger.debug(TAG, "downloadActivityBeforeHiResEpoch");
		return requestAllActivities(context, upmId, syncResult, startTime, endTime);
	}
	
	/**
	 * Sends one "all_day" request covering the whole span, with no 14-day splitting as in
	 * downloadSessionsBetween, and blocks until processResponse has parsed and stored the reply.
	 */
	private static boolean requestAllActivities(Context context, String upmId, SyncResult syncResult, long startTime, long endTime) throws InterruptedException {
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
				
		JsonObjectRequest request = ActivityRequests.createActivityRangeRequest("all_day", 
				startTime, 
				endTime, 
				upmId, 
				"YOUR_APP_ID", 
				"api.activity.example", 
				future, future);
		// Volley retry policy: 10 000 ms initial timeout and one retry. With a backoff multiplier
		// of 1.0 the retry's timeout becomes 10 000 + 10 000 × 1.0 = 20 000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
		Logger.debug(TAG, "Requesting all activities");
		
		// Adding the request to the queue starts it. The future serves as both success and error
		// listener, so it completes either way and processResponse can wait on it.
		VolleyProvider.getRequestQueue(context).add(request);
		return processResponse(context, syncResult, future, false);
	}
	
	/**
	 * Attempts to download any activities that have changed.
	 */
	public static boolean downloadUpdatedSessions(Context context, String upmId, SyncResult syncResult, long last_activity_epoch_id) throws InterruptedException {
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		
		// Asks for sessions changed since last_activity_epoch_id. The true flag below routes the
		// reply through the sessions parser.
		JsonObjectRequest request = SyncRequestFactory.createIdRequest(upmId,
				"YOUR_APP_ID",
				"api.activity.example",
				last_activity_epoch_id,
				future, future);
		
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
		Logger.debug(TAG, "Requesting updated sessions: " + request.getUrl());
		
		VolleyProvider.getRequestQueue(context).add(request);
		return processResponse(context, syncResult, future, true);
	}
		
	/**
	 * Requests sessions between the given times.  If more than 14 days apart it will split the download into multiple requests.
	 * 
	 * @return boolean indicated success or failure
	 */
	public static boolean downloadSessionsBetween(Context context, String upmId, SyncResult syncResult, Time startTime, Time endTime) throws InterruptedException {
		Time requestTime = new Time(endTime);
		requestTime.monthDay = requestTime.monthDay - 14;
		requestTime.normalize(true);
		
		Logger.debug(TAG, "Downloading sessions between " + startTime.format3339(false) + " and " + endTime.format3339(false));
		boolean success = true;
		// buildSessionRequests queues every chunk before the first wait. This loop then blocks on
		// each chunk in turn, newest range first.
		Deque<RequestFuture<JSONObject>> deque = buildSessionRequests(context, upmId, startTime, endTime);
		
		while (!deque.isEmpty()) {
			// processResponse is evaluated before the &&, so a failed chunk never stops later
			// chunks from being stored and counted. An empty range yields no requests and returns
			// true.
			boolean requestSuccess = processResponse(context, syncResult, deque.pop(), true);
			success = success && requestSuccess;
		}
				
		return success;
	}
	
	/**
	 * Walks backwards from endTime in 14-day steps, queuing one request per chunk. endTime is
	 * moved in place, so the caller's Time object ends at or before startTime.
	 */
	static Deque<RequestFuture<JSONObject>> buildSessionRequests(Context context, String upmId, Time startTime, Time endTime) {

		// Move the end time back 14 days per request until the start time is reached.
		
		Deque<RequestFuture<JSONObject>> sessionRequests = new ArrayDeque<RequestFuture<JSONObject>>();
		
		// Example: start 1 Jan, end 31 Jan gives [17 Jan, 31 Jan], then [3 Jan, 17 Jan]. The end
		// then moves to 20 Dec, before the start, so the last chunk is clamped to [1 Jan, 3 Jan]
		// and the loop stops. Adjacent chunks share their boundary instant.
		while (startTime.before(endTime)) {
			
			long endRequestTime = endTime.toMillis(true);
			long startRequestTime;
			
			// monthDay may go to zero or below; normalize(true) rolls it into the previous month
			// or year.
			endTime.monthDay = endTime.monthDay - 14;		
			endTime.normalize(true);
			
			// Clamps the oldest chunk so no request reaches before startTime.
			if (endTime.before(startTime)) {
				startRequestTime = startTime.toMillis(true);
			} else {
				startRequestTime = endTime.toMillis(true);
			}
			
			RequestFuture<JSONObject> future = createSessionRequest(context, upmId, startRequestTime, endRequestTime);	
			// add appends at the tail and pop takes from the head, so chunks are processed in the
			// order built, newest first.
			sessionRequests.add(future);
		}
		
		return sessionRequests;
	}
	
	
	/**
	 * Builds and queues a device query for one chunk and returns its future. The request is
	 * already in flight when this returns.
	 */
	private static RequestFuture<JSONObject> createSessionRequest(Context context, String upmId, long startRequestTime, long endRequestTime) {

		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		JsonObjectRequest request = SyncRequestFactory.createDeviceQueryRequest(upmId, 
														"YOUR_APP_ID", 
														"api.activity.example", 														
														null, null, startRequestTime, endRequestTime, 
														null, future, future);
		
		Logger.debug(TAG, "Downloading sessions: " + request.getUrl());
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
		
		VolleyProvider.getRequestQueue(context).add(request);
		
		return future;
	}
	
	
	/**
	 * Processes the Activity response and stores the parsed activities.
	 * 
	 * We also need to parse the custom tags in order to add these to the system.
	 * 
	 * @param future - Future to wait for the response
	 * @return - true if activities were found and stored, false otherwise
	 */
	private static boolean processResponse(Context context, SyncResult syncResult, RequestFuture<JSONObject> future, boolean jsonObject) throws InterruptedException {
		
		try {
			// Blocks the calling thread until Volley delivers the reply or an error. A Volley
			// failure surfaces here as an ExecutionException.
			JSONObject queryResponse = future.get();
			
			if (queryResponse != null) {
				List<ContentValues> activities = new ArrayList<ContentValues>();
				List<ContentValues> goals = new ArrayList<ContentValues>();
				Set<String> customTags = new HashSet<String>();

				// true selects the sessions parser, used by the updated-session and chunked
				// downloads. false selects the activities parser, used by the range requests.
				if (jsonObject) {
					ActivityParser.parseSessionsResponse(activities, goals, customTags, queryResponse);
				} else {
					ActivityParser.parseActivitiesResponse(activities, goals, customTags, queryResponse);
				}
								
				// A reply with no parsed rows returns false without touching the stats, so false
				// covers both empty and failed results.
				if (activities.size() != 0) {					
					ContentResolver resolver = context.getContentResolver();
					insertActivities(activities, resolver);
				
					// Custom tags are stored only when at least one activity was parsed from the
					// same reply.
					if (!customTags.isEmpty()) {
						insertCustomTags(context, customTags, resolver);
					}	
					return true;
				} else {
					Logger.debug(TAG, "No session/activities found from this response");
					return false;
				}
			} else {
				Logger.warn(TAG, "Null response back from volley request");
				// A null reply is counted as an I/O error and falls through to return false.
				syncResult.stats.numIoExceptions += 1;
			}
		
		} catch (ExecutionException e) {
			Logger.error(TAG, "ExecutionException while parsing ActivityDownloader response", e);
			syncResult.stats.numIoExceptions += 1;
		} catch (JSONException e) {
			Logger.error(TAG, "JSONException while parsing ActivityDownloader response", e);
			// Malformed JSON and unsupported activities both count as parse errors rather than I/O
			// errors.
			syncResult.stats.numParseExceptions += 1;
		} catch (IllegalArgumentException e) {
			Logger.error(TAG, "Unsupported activity in ActivityDownloader response", e);
			syncResult.stats.numParseExceptions += 1;
		}
		
		return false;
	}

	
	/**
	 * Only fresh inserts count toward inserted. For example, "Only inserted 2 sessions" for 5 rows
	 * means 3 rows took the update path.
	 */
	private static void insertActivities(List<ContentValues> activities, ContentResolver resolver) {
		int inserted = 0;
		String count_postfix = " activities";
		if (activities.size() > 0) {
			// The log label comes from the first row only; type 1 selects "sessions".
			if (activities.get(0).getAsInteger("type") == 1) {
				count_postfix = " sessions";
			} else {
				count_postfix = " activities";
			}
		}

		Logger.debug(TAG, "Trying to insert/update " + activities.size() + count_postfix);
		for (ContentValues activity : activities)  {
			Uri result = resolver.insert(ActivityContract.ACTIVITIES_URI, activity);
			if (result != null) {
				inserted++;
			} else {
				String msp_uuid = activity.getAsString("msp_uuid");
				Integer type = activity.getAsInteger("type");

				// Rows with type 1 or no type are updated only when the local copy isn't marked
				// deleted, so an offline deletion isn't overwritten. Other types update
				// unconditionally.
				if (type == null || type == 1) {
					if (!isActivityDeleted(resolver, msp_uuid)) {
						resolver.update(ActivityContract.ACTIVITIES_URI, activity, "msp_uuid = ?", new String[] { msp_uuid });	
					}
				} else {
					resolver.update(ActivityContract.ACTIVITIES_URI, activity, "msp_uuid = ?", new String[] { msp_uuid });
				}
			}
		}
		
		if (inserted != activities.size()) {
			Logger.debug(TAG, "Only inserted " + inserted + count_postfix);
		} else {
			Logger.debug(TAG, "Inserted " + inserted + count_postfix);
		}
	}
	
	/**
	 * Adds a session-type row with custom_name for each tag that matches no localized built-in
	 * session type name. Tags arrive in a Set, so each distinct name is inserted at most once per
	 * reply.
	 */
	private static void insertCustomTags(Context context, Set<String> customTags, ContentResolver resolver) {
		Resources res = context.getResources();
		
		for (String customTag : customTags) {
			String found = SessionType.getKeyForLocalizedName(res, customTag);
			if (found == null) {
				ContentValues values = new ContentValues();
				values.put("custom_name", customTag);
				resolver.insert(SessionType.SESSION_TYPES_URI, values);
				Logger.debug(TAG, "Inserting custom tag: " + customTag);
			}
		}
	}
	
	/**
	 * Queries the local store to check whether or not the given activity has been deleted offline.
	 * 
	 * @param resolver - ContentResolver
	 * @param activityId - String the MSP UUID from the API
	 * @returns boolean - true if it has been deleted
	 */
	private static boolean isActivityDeleted(ContentResolver resolver, String activityId) {
		boolean isDeleted = false;

		// Returns false when no row matches the UUID, the query gives no cursor, or the cursor
		// lacks exactly one row and one column. An unknown state is therefore treated as not
		// deleted.
		Uri selectedActivity = ActivityContract.getActivityUriByUuid(resolver, activityId);
		if (selectedActivity != null) {
			Cursor activityCursor = resolver.query(selectedActivity, new String[] { "deleted" }, null, null, null);
			if (activityCursor != null) {
				try {
					// Check that we can access the correct information and that there aren't too many columns
					if (activityCursor.getColumnCount() == 1 && activityCursor.getCount() == 1) {
						activityCursor.moveToFirst();
						// Value will be 1 if it has been deleted offline.
						isDeleted = 1 == activityCursor.getInt(0);
					} else {
						Logger.warn (TAG, "Unable to test deleted state for activityID: " + activityId);
					}
				} finally {
					// Closing in finally releases the cursor on every path, including the warning
					// branch.
					activityCursor.close();
				}
			}
		}
		
		return isDeleted;
	}
	

	/**
	 * Downloads the monthly summaries between <code>searchFromTime</code> and
	 * <code>searchUpToTime</code> and then the activity samples of every day that differs
	 * from the local data.
	 *
	 * @param searchUpToTime a {@link Time} represents the latest possible time to
	 *                       search.
	 */
	public static boolean downloadSamplesForRange(Context context,
												  String mAccessToken,
												  SyncResult syncResult,
												  Time searchFromTime,
												  Time searchUpToTime,
												  long syncLastUpdateTime,
												  int resolution
	) throws InterruptedException {
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		// Monthly summary request with dates formatted "%d%m%y" and "month" granularity.
		// syncLastUpdateTime is passed along with it.
		JsonObjectRequest request = ActivityRequests.createActivityRequest(
				searchFromTime.format("%d%m%y"),
				searchUpToTime.format("%d%m%y"),
				"month",
				null,
				syncLastUpdateTime,
				mAccessToken,
				"your-app-id",
				"api.service.example",
				future,
				future);

		Logger.debug(TAG, request.getUrl());
		// 60 000 ms initial timeout, one retry, and Volley's default backoff multiplier.
		request.setRetryPolicy(
				new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		VolleyProvider.getRequestQueue(context).add(request);
		try {
			JSONObject monthData = future.get();
			// A null result from the parser skips the daily phase and makes the method return
			// false.
			Deque<RequestFuture<JSONObject>> downloads =
					MonthlySummaryParser.parseMonthlyResponse(monthData,
							context,
							mAccessToken,
							resolution,
							syncResult);
			if (downloads != null) {
				boolean allSuccessful = true;
				while (!downloads.isEmpty()) {
					JSONObject dayData;
					// A failed day is counted as an I/O error and skipped, so the remaining days
					// are still stored.
					try {
						dayData = downloads.pop().get();
					} catch (ExecutionException e) {
						Logger.error(TAG, "Execution exception while fetching daily samples", e);
						syncResult.stats.numIoExceptions++;
						allSuccessful = false;
						continue;
					}
					// syncDailyActivity sits left of the &&, so every day is synced even after an
					// earlier one failed.
					allSuccessful = ActivitySampleParser.syncDailyActivity(
							dayData, context.getContentResolver(), syncResult) &&
							allSuccessful;
				}
				return allSuccessful;
			}
		} catch (ExecutionException e) {
			// A failed monthly request counts as one I/O error and returns false without any daily
			// downloads.
			Logger.error(TAG, "Execution exception while fetching monthly summary", e);
			syncResult.stats.numIoExceptions++;
		}
		return false;
	}

	public static boolean downloadHighResSamples(String accountName,
												 Context context,
												 String mAccessToken,
												 SyncResult syncResult) throws InterruptedException {

		// The last recorded sync start time becomes syncLastUpdateTime for the monthly request.
		long syncLastUpdateTime =
				SyncStatsContract.getLastSyncStartTime(context.getContentResolver(),
						accountName, 0, 1);

		// elapsedRealtime is monotonic, so the logged elapsed milliseconds are unaffected by
		// wall-clock changes.
		long start = SystemClock.elapsedRealtime();

		// The range runs from the hi-res epoch, read into a UTC Time, to the current UTC time, at
		// resolution 1440.
		Time hiResBeginningTime = new Time("UTC");
		hiResBeginningTime.set(ProfileStore.getHiResFuelEpoch(context));

		boolean success = downloadSamplesForRange(
				context, mAccessToken, syncResult, hiResBeginningTime, TimeUtils.nowUtc(),
				syncLastUpdateTime, 1440);
		Logger.debug(TAG, "Total Activity Sample high res download elapse: " +
				(SystemClock.elapsedRealtime() - start));
		return success;
	}

	/**
	 * Downloads low resolution samples for the given range.
	 */
	public static boolean downloadLowResSamples(
			Context context,
			String mAccessToken,
			SyncResult syncResult,
			Time searchFromTime,
			Time searchUpToTime) throws InterruptedException {
		long start = SystemClock.elapsedRealtime();

		// Low-res downloads pass 0L as the last update time and resolution 96.
		boolean success = downloadSamplesForRange(
				context, mAccessToken, syncResult, searchFromTime, searchUpToTime, 0L,
				96);

		Logger.debug(TAG, "Total Activity Sample low res download elapse: " +
				(SystemClock.elapsedRealtime() - start));
		return success;
	}
}
