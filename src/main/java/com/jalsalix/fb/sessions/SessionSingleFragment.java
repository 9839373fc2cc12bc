/*
 * Shows one stored activity session: its fuel total, duration, intensity, type label, date title,
 * and a chart of fuel over the session's time window. onResume restarts the activity loader (id
 * 0), which queries the single non-deleted row for sessionId. bindCursor fills the views from that
 * row and switches the sleep styling when the tag changes. When the start, duration or end
 * changes, it sets the window and bar width and restarts the graph loader (id 1), whose aggregated
 * samples are bucketed into the chart. If the row is gone, a message to BackPressHandler backs the
 * user out.
 */
package com.jalsalix.fb.sessions;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.sessions.view.SessionSeriesView;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.BucketedCounts;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.fuel.data.SessionType;

import galralio.ActivityHelper;
import galralio.FontLoader;
import galralio.Logger;
import galralio.SampleLogger;
import galralio.TimeFormat;
import galralio.TimeUtils;

import java.security.InvalidParameterException;

/**
 * Displays a single session.
 */
public class SessionSingleFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
	private static final String TAG = SessionSingleFragment.class.getSimpleName();

	private static final int ACTIVITY_LOADER_ID = 0;
	private static final int GRAPH_LOADER_ID = 1;

	Button sessionTypeButton;
	TextView totalView;
	TextView sleepTotalView;
	TextView durationLabel;
	TextView intensityLabel;
	SessionSeriesView chart;

	private String dateTitle;
	private String sessionTypeTag;

	private long sessionId;

	/**
	 * The window starts at zero, so the first loaded row normally differs from it and triggers the
	 * graph load in bindCursor.
	 */
	long windowStart = 0;
	long windowEnd = 0;
	long windowDuration = 0;
	/**
	 * Bar width of the chart in milliseconds; bindCursor never sets it below 60000.
	 */
	long graphSpan = 60000;

	/**
	 * The back press is posted through a Handler instead of being called inside the loader
	 * callback, and BackPressHandler only acts while the fragment is added.
	 */
	private Handler handler = new BackPressHandler(this);

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		bindCursor(loader, (Cursor)data);
	}

	public static SessionSingleFragment newInstance(long session_id) {
		return newInstance(session_id, null);
	}

	public static SessionSingleFragment newInstance(long session_id, String sessionTag) {
		SessionSingleFragment sess = new SessionSingleFragment();
		Bundle args = new Bundle();
		args.putLong("SESSION_ID", session_id);
		// The tag may be null, as the single-argument newInstance passes.
		args.putString("SESSION_TYPE_TAG", sessionTag);
		sess.setArguments(args);
		return sess;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sessionId = getArguments().getLong("SESSION_ID");
		sessionTypeTag = getArguments().getString("SESSION_TYPE_TAG");
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
							 Bundle savedInstanceState) {
		View v = layoutInflater.inflate(R.layout.sessions_single_session_fragment, viewGroup, false);

		// a button at the top that opens the session
		Button sessionBannerButton = (Button)v.findViewById(R.id.session_banner_button);
		sessionBannerButton.setTypeface(FontLoader.getTypeface(getActivity()));
		sessionBannerButton.setOnClickListener(this);

		// A labeled button...
		sessionTypeButton = (Button)v.findViewById(R.id.session_type);
		sessionTypeButton.setTypeface(FontLoader.getTypeface(getActivity()));
		sessionTypeButton.setOnClickListener(this);

		totalView = (TextView)v.findViewById(R.id.session_total);
		sleepTotalView = (TextView)v.findViewById(R.id.session_sleep_total);
		durationLabel = (TextView)v.findViewById(R.id.session_duration_label);
		intensityLabel = (TextView)v.findViewById(R.id.session_intensity_label);

		chart = (SessionSeriesView)v.findViewById(R.id.session_chart);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restore the date title.
		setActionBarTitle(dateTitle);

		// Always restart the loader.
		applySleepStyle();
		// Restarting on every resume reloads the row, so a deleted or retagged session is noticed.
		getLoaderManager().restartLoader(0, null, this);
	}

	private void applySleepStyle() {
		// A sleep session is recognised by comparing the tag with the localized name for
		// "sleeping".
		if (SessionType.getLocalizedName(getResources(), "sleeping").equals(sessionTypeTag)) {
			getView().setBackground(getResources().getDrawable(R.drawable.sleep_session_bg));
			getView().findViewById(R.id.session_fuel_icon).setVisibility(View.GONE);
			getView().findViewById(R.id.session_total_hr_min_labels).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.session_sleep_summary_group).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.session_default_summary_group).setVisibility(View.GONE);
			chart.setCurveVisible(false);
		} else {
			getView().setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			getView().findViewById(R.id.session_fuel_icon).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.session_total_hr_min_labels).setVisibility(View.GONE);
			getView().findViewById(R.id.session_sleep_summary_group).setVisibility(View.GONE);
			getView().findViewById(R.id.session_default_summary_group).setVisibility(View.VISIBLE);
			chart.setCurveVisible(true);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
			case GRAPH_LOADER_ID:
				loader = new CursorLoader(getActivity(),
								FuelContract.aggregateSampleUri(windowStart, windowEnd, graphSpan),
								new String[] {
										"fuel",
										"idealized_timestamp"
								}, null, null, null);
				break;
			case ACTIVITY_LOADER_ID:
				loader = new CursorLoader(getActivity(),
								ActivityContract.ACTIVITIES_URI,
								new String[] {
										"_id",
										"fuel",
										"idealized_timestamp",
										"duration",
										"session_type_tag",
										"gmt_timestamp"
								},
								"_id IS ? AND deleted = 0",
								new String[] {
										Long.toString(sessionId)
								}, null);
				break;
			default:
				// Only ids 0 and 1 are supported.
				throw new InvalidParameterException("Invalid cursor id: " + id);
		}
		return loader;
	}

	public void bindCursor(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case GRAPH_LOADER_ID:
				SampleLogger.logSamples(TAG, data, true);
				// Buckets the fuel column by idealized_timestamp across the window, graphSpan
				// milliseconds per bucket.
				BucketedCounts bucketedCounts = new BucketedCounts(data, "fuel", "idealized_timestamp",
						windowStart, windowEnd, windowEnd, graphSpan);

				// hardcode the start and end into the graph
				if (bucketedCounts.startTime == 0 && bucketedCounts.endTime == 0) {
					bucketedCounts.startTime = windowStart;
					bucketedCounts.endTime = windowEnd;
				}

				chart.setData(bucketedCounts);
				chart.animate(true, 2500, 0);
				break;
			case ACTIVITY_LOADER_ID:
				if (data.getCount() == 0) {
					// this session has been deleted, back the user out of the view
					handler.sendEmptyMessage(0);
				} else {
					data.moveToFirst();
					String fuelAmount = ActivityHelper.formatFuel(data.getInt(data.getColumnIndex("fuel")));
					sleepTotalView.setText(getResources().getString(R.string.session_total_nikefuel, fuelAmount));
					String sessionTag = data.getString(data.getColumnIndex("session_type_tag"));

					if (sessionTag != sessionTypeTag) {
						sessionTypeTag = sessionTag;
						applySleepStyle();
					}

					if (sessionTag == null) {
						sessionTypeButton.setText(getResources().getString(R.string.session_type_untagged));
						totalView.setText(fuelAmount);
					}
					else {
						// For sleep sessions the headline total is the duration, not the fuel
						// amount.
						if (SessionType.getLocalizedName(getResources(), "sleeping").equals(sessionTypeTag)) {
							totalView.setText(formatDuration(data.getLong(data.getColumnIndex("duration")), true));
						} else {
							totalView.setText(fuelAmount);
						}
						String sessionLabel = SessionType.getLocalizedNameOrDefault(getResources(), sessionTag, sessionTag);
						sessionTypeButton.setText(sessionLabel);
						sessionTypeButton.setBackground(getResources().getDrawable(android.R.color.transparent));
					}

					durationLabel.setText(formatDuration(data.getLong(data.getColumnIndex("duration")), false));
					intensityLabel.setText(String.valueOf(Math.round(computeFuelRate(data.getInt(data.getColumnIndex("fuel")),
							data.getLong(data.getColumnIndex("duration"))))));
					dateTitle = TimeFormat.formatDate(getActivity(),
							TimeUtils.timeFromMillis(data.getLong(data.getColumnIndex("idealized_timestamp"))),
							data.getLong(data.getColumnIndexOrThrow("gmt_timestamp"))).toUpperCase();
					setActionBarTitle(dateTitle);

					// Start and end are truncated to the minute while the duration stays raw. A
					// start of 10:00:40 with 1,500,000 ms gives a window from 10:00:00 to
					// 10:25:00, since the end is computed from the truncated start.
					long startTime = TimeUtils.truncateToMinute(data.getLong(data.getColumnIndex("idealized_timestamp")));
					long newDuration = data.getLong(data.getColumnIndex("duration"));
					long endTime = TimeUtils.truncateToMinute(startTime + newDuration);

					// If the start, duration or end is different, recompute the graph span and restart the
					// loader.
					if (startTime != windowStart || newDuration != windowDuration || endTime != windowEnd) {
						windowStart = startTime;
						windowDuration = newDuration;
						windowEnd = endTime;

						// split the session into about sixty bars, each at least a minute long
						graphSpan = Math.round((float)windowDuration / (float)60 + 0.5f);
						if (graphSpan < 60000L) {
							graphSpan = 60000L;
						}
						// The graph loader must be restarted because onCreateLoader reads the
						// window fields only when the loader is created.
						getLoaderManager().restartLoader(1, null, this);
					}

					Time activityDate = new Time();
					activityDate.set(startTime);
					// A Time with no zone uses the device's default zone, so the tracked date is
					// local.
					Logger.trackEvent(getActivity().getApplicationContext(), "sessions", "n.activitydate", activityDate.format("%m/%d/%y"));
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * Minutes are taken modulo 60, hours are uncapped, and seconds are dropped. For example
	 * 5,430,000 ms gives 1 hour 30 minutes; withSpace picks which format string is used.
	 */
	private String formatDuration(long duration, boolean withSpace) {
		int minutes = (int)((duration/60000) % 60);
		int hours   = (int)(duration/3600000);
		return String.format(withSpace ?
				getString(R.string.duration_hours_minutes_simple) : getString(R.string.duration_hours_minutes), hours, minutes);
	}

	/**
	 * Returns fuel per minute, or the raw fuel for sessions under one minute. For example 300 fuel
	 * over 1,800,000 ms gives 300 / 1,800,000 × 60,000 = 10.
	 */
	private float computeFuelRate(int fuel, long duration) {
		if (duration < 60000L) {
			return fuel;
		}
		return (((float)fuel)/duration)*1000.0F*60.0F;
	}

	private void setActionBarTitle(String dateTitle) {
		this.getActivity().setTitle(dateTitle);
	}

	@Override
	public void onClick(View view) {
		// Both buttons open the session change screen, which requires that the fragment be hosted
		// by SessionsActivity.
		switch (view.getId()) {
			case R.id.session_type:
			case R.id.session_banner_button:
				SessionsActivity sessionsActivity = (SessionsActivity) getActivity();
				sessionsActivity.showSessionChange(sessionId);
				break;

		}
	}
}
