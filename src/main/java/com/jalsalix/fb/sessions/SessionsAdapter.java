/*
 * Shows a session history list whose position 0 is always an overview stats view, followed by rows
 * from a cursor that setSessionCursor builds by splitting the loaded sessions into month sections,
 * each optionally preceded by a one-row header cursor, and joining them in a MergeCursor. The same
 * pass fills the overview totals, averages and records. getItem copies the row at position minus
 * one into a fresh ContentValues, and getItemViewType picks the view kind from that result. Clicks
 * from session rows and from the overview both go through onStatClick to the single registered
 * listener.
 */
package com.jalsalix.fb.sessions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.sessions.view.SessionOverview;
import com.jalsalix.fb.sessions.view.SessionOverview.SessionOverviewData;
import com.jalsalix.fb.sessions.view.SessionOverviewView;
import com.jalsalix.fb.sessions.view.SingleSessionView;
import com.jalsalix.fb.sessions.view.SingleSessionView.SingleSessionCallback;

import galralio.ActivityHelper;
import galralio.TimeFormat;
import galralio.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SessionsAdapter extends BaseAdapter implements SingleSessionCallback, SessionOverview.OverviewCallback {

	private static final String TAG = SessionsAdapter.class.getSimpleName();

	/**
	 * These four values must stay within 0 to getViewTypeCount() - 1, because ListView recycles
	 * views by this index.
	 */
	private static final int VIEW_TYPE_OVERVIEW_STATS = 0;
	private static final int VIEW_TYPE_SECTION_HEADER = 1;
	private static final int VIEW_TYPE_SINGLE_SESSION = 2;
	private static final int VIEW_TYPE_EMPTY_HISTORY = 3;

	private final Context context;
	private final LayoutInflater inflater;

	private Cursor cursor;

	private SessionOverviewData stats;

	private OnSessionClickListener listener;

	private String sessionTypeTag;

	private boolean sectionHeadersVisible;

	public SessionsAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		sectionHeadersVisible = true;
	}

	public void setSectionHeadersVisible(boolean visible) {
		sectionHeadersVisible = visible;
	}

	public void setSessionTypeTag(String sessionTypeTag) {
		this.sessionTypeTag = sessionTypeTag;
	}

	@Override
	public int getCount() {

		// if the cursor is empty, show the stats header and the empty view item
		if (cursor == null || cursor.getCount() == 0) {
			return 2;
		}

		// add one for stats header
		return cursor.getCount() + 1;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return VIEW_TYPE_OVERVIEW_STATS;
		}

		ContentValues item = (ContentValues) getItem(position);

		if (item == null) {
			return VIEW_TYPE_EMPTY_HISTORY;
		}

		// Header rows carry only the three header columns, because the merged cursor reports the
		// column names of the sub-cursor that holds the current row.
		if (item.containsKey("SECTION_HEADER_TEXT"))
			return VIEW_TYPE_SECTION_HEADER;

		return VIEW_TYPE_SINGLE_SESSION;
	}

	@Override
	public Object getItem(int position) {
		if (position == 0 || cursor == null || cursor.getCount() == 0)
			return null;

		ContentValues contentValues = new ContentValues();
		// The shared cursor is repositioned on every call, and the offset of one skips the stats
		// view at position 0.
		cursor.moveToPosition(position - 1);
		DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
		return contentValues;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		int type = getItemViewType(position);

		switch (type) {
		case VIEW_TYPE_OVERVIEW_STATS:
			view = getOverviewView(position, convertView, parent);
			break;
		case VIEW_TYPE_SECTION_HEADER:
			view = getSectionHeaderView(position, convertView, parent);
			break;
		case VIEW_TYPE_SINGLE_SESSION:
			view = getSingleSessionView(position, convertView, parent);
			break;
		case VIEW_TYPE_EMPTY_HISTORY:
			view = getEmptyView(position, convertView, parent);
			break;
		}

		return view;
	}

	private View getOverviewView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// The type tag and callback are set only when the view is inflated, while the stats are
		// rebound on every call, because a recycled view keeps the first two.
		if (view == null) {
			view = inflater.inflate(R.layout.session_overview_view, parent, false);
			((SessionOverviewView)view).setSessionTypeTag(sessionTypeTag);
			((SessionOverviewView)view).setCallback(this);
		}

		((SessionOverviewView)view).setData(stats);
		return view;
	}

	private View getSectionHeaderView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = inflater.inflate(R.layout.sessions_list_section_header, parent, false);
			view.findViewById(R.id.session_list_section_header_details).setVisibility(View.VISIBLE);
		}

		// For a header row the item holds only the header keys written by
		// createSectionHeaderCursor, so these three lookups match its columns.
		ContentValues item = (ContentValues) getItem(position);
		((TextView)view.findViewById(R.id.sessions_list_section_header_text)).setText(item.getAsString("SECTION_HEADER_TEXT"));
		((TextView)view.findViewById(R.id.session_list_section_header_duration)).setText(TimeFormat.formatElapsedTime(item.getAsLong("TOTAL_DURATION_MILLIS")));
		((TextView)view.findViewById(R.id.session_list_section_header_fuel)).setText(ActivityHelper.formatFuel(item.getAsInteger("TOTAL_FUEL")));
		return view;
	}

	private View getSingleSessionView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = inflater.inflate(R.layout.sessions_single_session_row, parent, false);
			((SingleSessionView) view).setCheckBoxVisibility(View.GONE);
		}

		((SingleSessionView)view).setCallback(this);
		((SingleSessionView)view).bind((ContentValues) getItem(position));

		return view;
	}

	private View getEmptyView(int position, View convertView, ViewGroup parent) {
		TextView text = new TextView(context);
		text.setText(context.getString(R.string.session_empty_history));
		text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		text.setGravity(Gravity.CENTER);
		return text;
	}

	/**
	 * Expects a non-null cursor, since getCount() is read at once, and it must be sorted by
	 * idealized_timestamp so that each month's rows are contiguous. Example: March, March,
	 * February gives [March header, two March rows] then [February header, one row].
	 */
	public void setSessionCursor(Cursor cursor) {
		List<Cursor> cursors = new ArrayList<Cursor>();

		stats = new SessionOverviewData();
		// Starting at Long.MAX_VALUE lets the first session's duration always become the shortest.
		stats.shortestDuration = Long.MAX_VALUE;
		stats.sessionCount = cursor.getCount();


		if (cursor.getCount() == 0) {
			stats.shortestDuration = 0;

			this.cursor = cursor;
			notifyDataSetChanged();
		} else {
			// Placeholder only; it is replaced before any row is added, because the first row
			// always starts a section.
			MatrixCursor sectionCursor = new MatrixCursor(new String[] {});
			long sectionDuration = 0;
			int sectionFuel = 0;
			String sectionTitle = null;

			// -1 means no section has been opened yet, so the first month change does not emit an
			// empty section.
			int previousYear = -1;
			int previousMonth = -1;

			// One ContentValues is reused for every row; each row has the same columns, so every
			// key is overwritten.
			ContentValues contentValues = new ContentValues();
			cursor.moveToFirst();

			do {
				DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

				Time time = TimeUtils.timeFromMillis(contentValues.getAsLong("idealized_timestamp"));

				int currYear = time.year;
				int currMonth = time.month;

				// a new month starts a new section
				if (currMonth != previousMonth || currYear != previousYear) {

					// A month change closes the previous section, adding its header only when
					// headers are visible, and then its rows.
					if (previousMonth != -1) {
						if (sectionHeadersVisible)
							cursors.add(createSectionHeaderCursor(sectionTitle, sectionDuration, sectionFuel));
						cursors.add(sectionCursor);
					}

					// The title is only the month name, because the year is not included in this
					// format.
					sectionTitle = time.format("%B");
					previousYear = currYear;
					previousMonth = currMonth;
					sectionDuration = 0;
					sectionFuel = 0;

					sectionCursor = new MatrixCursor(cursor.getColumnNames());
				}

				sectionDuration += contentValues.getAsLong("duration");
				stats.startTime += contentValues.getAsLong("duration");
				sectionFuel += contentValues.getAsInteger("fuel");
				stats.totalFuel += contentValues.getAsInteger("fuel");

				float rate = calculateFuelRate(contentValues.getAsInteger("fuel"), contentValues.getAsLong("duration"));
				// The rate is compared unrounded against the stored rounded value, so a rate of
				// 30.4 after a stored 30 replaces it and is then stored as 30.
				if (rate > stats.mostIntense) {
					stats.mostIntense = Math.round(rate);
					stats.mostIntenseSession = contentValues.getAsInteger("_id");
				}

				if (contentValues.getAsInteger("fuel") > stats.mostNikefuel) {
					stats.mostNikefuel = contentValues.getAsInteger("fuel");
					stats.mostNikefuelSession = contentValues.getAsInteger("_id");
				}

				long dur = contentValues.getAsLong("duration");
				if (dur > stats.longestDuration) {
					stats.longestDuration = contentValues.getAsLong("duration");
					stats.longestSession = contentValues.getAsInteger("_id");
				}

				if (dur < stats.shortestDuration) {
					stats.shortestDuration = contentValues.getAsLong("duration");
					stats.shortestSession = contentValues.getAsInteger("_id");
				}

				addValuesRow(sectionCursor, contentValues);
			} while (cursor.moveToNext());

			// The last section is not closed inside the loop, so it is added here.
			if (sectionHeadersVisible)
				cursors.add(createSectionHeaderCursor(sectionTitle, sectionDuration, sectionFuel));
			cursors.add(sectionCursor);

			// sessionCount is at least one in this branch, so these divisions have a nonzero
			// divisor.
			stats.avgNikefuel = stats.totalFuel / stats.sessionCount;
			stats.avgDuration = stats.startTime / stats.sessionCount;
			stats.avgIntensity = calculateFuelRate(stats.totalFuel, stats.startTime);

			if (stats.shortestDuration == Long.MAX_VALUE)
				stats.shortestDuration = 0;

			this.cursor = new MergeCursor(cursors.toArray(new Cursor[] {}));
			notifyDataSetChanged();
		}
	}

	/**
	 * Values are copied in the target cursor's column order, so the row matches the columns passed
	 * to the MatrixCursor constructor.
	 */
	private void addValuesRow(MatrixCursor cursor, ContentValues values) {
		Object[] row = new Object[values.size()];

		for (int i = 0; i < cursor.getColumnCount(); i++) {
			row[i] = values.get(cursor.getColumnName(i));
		}

		cursor.addRow(row);
	}

	private Cursor createSectionHeaderCursor(String name, long duration, int fuel) {
		MatrixCursor cursor = new MatrixCursor(new String[] {
				"SECTION_HEADER_TEXT",
				"TOTAL_DURATION_MILLIS",
				"TOTAL_FUEL" });

		cursor.addRow(new Object[] { name, duration, fuel });

		return cursor;
	}

	// fuel per minute; sessions shorter than a minute count their whole fuel
	private float calculateFuelRate(int fuel, long duration) {
		// Example: 20 fuel over 45 seconds returns 20, while 300 fuel over 600000 ms gives 300 /
		// 600000 * 1000 * 60 = 30 per minute.
		if (duration < DateUtils.MINUTE_IN_MILLIS)
			return fuel;

		return ((float) fuel / duration) * DateUtils.SECOND_IN_MILLIS * 60;
	}

	public void setOnSessionClickListener(OnSessionClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSelectionChanged(long id, boolean selected) {
	}

	@Override
	public boolean isSelected(long id) {
		return false;
	}

	@Override
	public void onSessionClick(ContentValues values) {
		onStatClick(values.getAsInteger("_id"));
	}

	@Override
	public void onStatClick(long sessionId) {
		if (listener != null)
			listener.onStatClick(sessionId);
	}

	/**
	 * Extends the overview callback so that one onStatClick method receives clicks from both rows
	 * and overview.
	 */
	public interface OnSessionClickListener extends SessionOverview.OverviewCallback {
	}
}
