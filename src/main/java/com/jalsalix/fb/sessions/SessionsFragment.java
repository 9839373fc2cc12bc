/*
 * Shows the sessions of one session type, or of untagged sessions when the type is null,
 * optionally limited to an idealized_timestamp range. The factory methods store the type, range
 * and header flag in the arguments; onCreate reads the type and range, and onCreateView builds the
 * ListView and its SessionsAdapter. Each onResume sets the title and restarts the loader,
 * onCreateLoader builds the matching query, and onLoadFinished hands the cursor to the adapter.
 * Clicks from the adapter open the session detail in the hosting SessionsActivity.
 */
package com.jalsalix.fb.sessions;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.sessions.SessionsAdapter.OnSessionClickListener;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.SessionType;

import galralio.Logger;
import galralio.TimeUtils;

public class SessionsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, OnSessionClickListener {

	private static final String TAG = SessionsFragment.class.toString();

	private final int loaderId = 0;

	private SessionsAdapter adapter;

	private String sessionType;

	private boolean hasIdealizedRange;
	private long rangeStart;
	private long rangeEnd;

	public static SessionsFragment newInstance(String sessionType) {
		SessionsFragment f = new SessionsFragment();
		Bundle args = new Bundle();
		args.putString("SESSION_TYPE_TAG",
				sessionType);
		f.setArguments(args);
		return f;
	}

	public static SessionsFragment newInstanceForMonth(String sessionType,
			int month, int year) {
		Time time = new Time();
		time.month = month;
		time.year = year;

		// The start is read before endOfMonth changes the same Time, so the two calls must stay in
		// this order.
		TimeUtils.toUtc(time);
		TimeUtils.startOfMonth(time);
		long start = time.toMillis(false);
		TimeUtils.endOfMonth(time);
		long end = time.toMillis(false);

		// Headers are turned off because a single-month range yields at most one section.
		SessionsFragment range = newInstanceForRange(sessionType, start, end);
		range.getArguments().putBoolean(
				"SECTION_HEADERS_VISIBLE_TAG",
				false);
		return range;
	}

	public static SessionsFragment newInstanceForRange(String sessionType,
			long startMillis, long endMillis) {
		SessionsFragment f = new SessionsFragment();
		Bundle args = new Bundle();
		args.putString("SESSION_TYPE_TAG",
				sessionType);
		args.putLong("IDEALIZED_RANGE_START_TAG",
				startMillis);
		args.putLong("IDEALIZED_RANGE_END_TAG",
				endMillis);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sessionType = getArguments().getString(
				"SESSION_TYPE_TAG");

		if (getArguments().containsKey(
				"IDEALIZED_RANGE_START_TAG")) {
			hasIdealizedRange = true;
			rangeStart = getArguments().getLong(
					"IDEALIZED_RANGE_START_TAG");
			if (getArguments().containsKey(
					"IDEALIZED_RANGE_END_TAG")) {
				rangeEnd = getArguments().getLong(
						"IDEALIZED_RANGE_END_TAG");
			} else
				rangeEnd = Long.MAX_VALUE;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		String title = SessionType.getLocalizedNameOrDefault(getResources(),
				sessionType, sessionType);
		title = title == null ? getResources().getString(
				R.string.session_type_untagged) : title;

		getActivity().setTitle(title);
		// Restarting rather than only initializing the loader queries the data again on every
		// resume.
		getLoaderManager().restartLoader(loaderId, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setBackgroundColor(getResources().getColor(
				R.color.background_gray_light));
		list.setSelector(android.R.color.transparent);

		// The adapter is created here, before onResume starts the loader, so it already exists
		// when onLoadFinished delivers a cursor.
		adapter = new SessionsAdapter(getActivity());
		adapter.setOnSessionClickListener(this);
		adapter.setSessionTypeTag(sessionType);

		// Section headers stay visible, which is the adapter's default, unless the arguments state
		// otherwise.
		if (getArguments() != null
				&& getArguments()
						.containsKey(
								"SECTION_HEADERS_VISIBLE_TAG"))
			adapter.setSectionHeadersVisible(getArguments().getBoolean(
					"SECTION_HEADERS_VISIBLE_TAG"));

		list.setAdapter(adapter);

		return list;
	}

	private Drawable getListDivider() {
		int[] attrs = new int[] { android.R.attr.listDivider };
		TypedArray ta = getActivity().getApplicationContext()
				.obtainStyledAttributes(attrs);
		Drawable divider = ta.getDrawable(0);
		// The TypedArray is recycled after the drawable has been taken out of it.
		ta.recycle();
		return divider;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		if (hasIdealizedRange) {
			Logger.debug(TAG,
					String.format("Querying range: %d - %d", rangeStart,
							rangeEnd));

			// A null type is matched with IS NULL, because "= ?" never matches NULL in SQL.
			// BETWEEN includes both ends of the range.
			if (sessionType == null) {
				return new CursorLoader(
						getActivity(),
						ActivityContract.ACTIVITIES_URI,
						new String[] {
								"_id",
								"fuel",
								"idealized_timestamp",
								"duration",
								"gmt_timestamp", },
						"session_type_tag IS NULL AND type = ? AND deleted = 0 AND idealized_timestamp BETWEEN ? AND ?",
						new String[] { Integer
								.toString(1),
								Long.toString(rangeStart),
								Long.toString(rangeEnd), },
						"idealized_timestamp DESC");
			} else {
				return new CursorLoader(
						getActivity(),
						ActivityContract.ACTIVITIES_URI,
						new String[] {
								"_id",
								"fuel",
								"idealized_timestamp",
								"duration",
								"gmt_timestamp", },
						"session_type_tag = ? AND type = ? AND deleted = 0 AND idealized_timestamp BETWEEN ? AND ?",
						new String[] {
								sessionType,
								Integer.toString(1),
								Long.toString(rangeStart),
								Long.toString(rangeEnd), },
						"idealized_timestamp DESC");
			}
		}

		if (sessionType == null) {
			return new CursorLoader(
					getActivity(),
					ActivityContract.ACTIVITIES_URI,
					new String[] { "_id",
							"fuel",
							"idealized_timestamp",
							"duration",
							"gmt_timestamp", },
					"session_type_tag IS NULL AND type = ? AND deleted = 0",
					new String[] { Integer
							.toString(1), },
					"idealized_timestamp DESC");
		} else {
			return new CursorLoader(
					getActivity(),
					ActivityContract.ACTIVITIES_URI,
					new String[] { "_id",
							"fuel",
							"idealized_timestamp",
							"duration",
							"gmt_timestamp", },
					"session_type_tag = ? AND type = ? AND deleted = 0",
					new String[] {
							sessionType,
							Integer.toString(1), },
					"idealized_timestamp DESC");
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		bindCursor(loader, cursor);
	}

	public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
		// With no sessions the list shows only the stats view and the empty message, so the
		// divider is removed.
		if (cursor == null || cursor.getCount() == 0) {
			((ListView) getView()).setDivider(null);
		} else {
			((ListView) getView()).setDivider(getListDivider());
		}

		adapter.setSessionCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onStatClick(long sessionId) {
		// An id of 0 is ignored. The cast requires the host activity to be a SessionsActivity.
		if (sessionId != 0)
			((SessionsActivity) getActivity()).showSessionDetail(sessionId,
					sessionType);
	}
}
