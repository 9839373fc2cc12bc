/*
 * A list adapter that joins up to three section cursors into one MergeCursor, with a one-row
 * header cursor placed before each non-empty section. Callers hand cursors to setSectionCursor,
 * which caches the row count and rebuilds the merged cursor through notifyDataSetChanged. getView
 * decides each row's kind from the columns the current row exposes: header text, an _id column, or
 * neither. Each kind is then inflated or recycled and bound from a ContentValues copy of that row.
 */
package com.jalsalix.fb.sessions;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.sessions.view.SessionTypeView;
import com.jalsalix.fb.sessions.view.SingleSessionView;

import java.util.ArrayList;

public class SessionListAdapter extends BaseAdapter {

    private static final String TAG = SessionListAdapter.class.getSimpleName();

    /**
     * Combines both row callback interfaces, so a single object can be handed to session rows and
     * session-type rows alike.
     */
    public static interface RowCallback extends SessionTypeView.SessionTypeCallback, SingleSessionView.SingleSessionCallback { }

    private RowCallback callback;

    /**
     * Null whenever every section is empty; getCount and getItem check for this and return 0 and
     * null.
     */
    private Cursor mergedCursor;

    /**
     * Row counts for sections 0, 1 and 2, cached when a cursor is set; a zero count drops both the
     * section and its header from the merged list.
     */
    private final int[] sectionCounts = {0,0,0};

    private final Cursor[] sectionCursors = new Cursor[3];

    private final Activity activity;

    public SessionListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getViewTypeCount() {
        // Returning 4 keeps every type value used in getView, 0 to 3, inside the range the list
        // needs for recycling views.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Needs a non-null merged cursor, which holds whenever getCount is above zero. MergeCursor
        // answers getColumnIndex from the sub-cursor that holds the current row, so header rows
        // expose only SECTION_HEADER_TEXT, rows with _id are single sessions, and all other rows
        // are session types.
        mergedCursor.moveToPosition(position);
        if (mergedCursor.getColumnIndex("SECTION_HEADER_TEXT") > -1) {
            return 3;
        } else if (mergedCursor.getColumnIndex("_id") > -1) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getCount() {
        return mergedCursor == null ? 0 : mergedCursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        if (mergedCursor == null) {
            return null;
        }
        mergedCursor.moveToPosition(position);

        // Copies the current row into a new ContentValues, so every call returns a separate object
        // that later cursor moves do not change.
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(mergedCursor, values);
        return values;
    }

    @Override
    public long getItemId(int position) {

        // The id is the row position, not a database id, so it changes whenever the sections are
        // rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        switch (getItemViewType(position)) {
            case 0 : {
                view = getSingleSessionView(position, convertView, parent);
                break;
            }
            // No break here: type 1 falls through to case 2, so both types render as session-type
            // rows.
            case 1 : {
            }
            case 2 : {
                view = getSessionTypeView(position, convertView, parent);
                break;
            }
            case 3 : {
                view = getSectionHeaderView(position, convertView, parent);
            }
        }
        return view;
    }

    private View getSingleSessionView(int position, View convertView, ViewGroup parent) {
        View view;
        // The list passes back only views of the same type for reuse, which keeps the cast below
        // valid.
        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(R.layout.sessions_single_session_row, parent, false);
        } else {
            view = convertView;
        }

        SingleSessionView sessionView = (SingleSessionView)view;
        // The callback is set again on every bind and is null if setCallback has not been called
        // yet.
        sessionView.setCallback(callback);
        ContentValues sessionValues = (ContentValues) getItem(position);
        sessionView.bind(sessionValues);
        return view;
    }

    private View getSessionTypeView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(R.layout.sessions_session_type_row, parent, false);
        } else {
            view = convertView;
        }

        SessionTypeView sessionView = (SessionTypeView)view;
        sessionView.setCallback(callback);
        ContentValues sessionValues = (ContentValues) getItem(position);
        sessionView.bind(sessionValues);
        return view;
    }

    private View getSectionHeaderView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(R.layout.sessions_list_section_header, parent, false);
        } else {
             view = convertView;
        }

        // The header row comes from the one-column header cursor, so this value holds only the
        // section title.
        ContentValues values = (ContentValues)getItem(position);

        TextView headerText = (TextView) view.findViewById(R.id.sessions_list_section_header_text);
        headerText.setText(values.getAsString("SECTION_HEADER_TEXT"));

        return view;
    }

    /**
     * Section must be 0, 1 or 2, and any other value throws IllegalArgumentException. A null
     * cursor counts as an empty section.
     */
    void setSectionCursor(int section, Cursor newCursor) {
        switch(section) {
            case 0 :
            case 1 :
            case 2 :
                sectionCursors[section] = newCursor;
                if (newCursor == null) {
                    sectionCounts[section] = 0;
                } else {
                    sectionCounts[section] = newCursor.getCount();
                }
                // The merged cursor is rebuilt at once, so each call to this method redraws the
                // whole list.
                notifyDataSetChanged();
                break;

            default:
                throw new IllegalArgumentException("section must be one of SECTION_UNTAGGED or SECTION_TAGGED");
        }
    }

    @Override
    public void notifyDataSetChanged() {

        // Display order is section 0, then 2, then 1, which differs from index order. For example,
        // counts {3, 0, 5} give a header, 3 rows, a header and 5 rows, for 10 rows in all.
        ArrayList<Cursor> cursorList = new ArrayList<Cursor>();

        if (sectionCounts[0] != 0) {
            Cursor untaggedHeaderCursor = createSectionHeaderCursor(activity.getResources().getString(R.string.session_list_section_untagged));
            cursorList.add(untaggedHeaderCursor);
            cursorList.add(sectionCursors[0]);
        }

        if (sectionCounts[2] != 0) {
            Cursor sleepingHeaderCursor = createSectionHeaderCursor(activity.getResources().getString(R.string.session_list_section_sleeping));
            cursorList.add(sleepingHeaderCursor);
            cursorList.add(sectionCursors[2]);
        }

        if (sectionCounts[1] != 0) {
            Cursor taggedHeaderCursor = createSectionHeaderCursor(activity.getResources().getString(R.string.session_list_section_tagged));
            cursorList.add(taggedHeaderCursor);
            cursorList.add(sectionCursors[1]);
        }

        if (cursorList.size() > 0) {

            Cursor[] cursorArray = cursorList.toArray(new Cursor[cursorList.size()]);
            // The merged cursor shows its sub-cursors one after another in the order they were
            // listed.
            mergedCursor = new MergeCursor(cursorArray);
        } else {
            mergedCursor = null;
        }
        // The base class tells observers only after the merged cursor is replaced, so they read
        // the new count.
        super.notifyDataSetChanged();
    }

    /**
     * Builds a cursor of one row and one column; that column name is what getItemViewType and
     * getSectionHeaderView look for.
     */
    private static Cursor createSectionHeaderCursor(String text) {
        MatrixCursor headerCursor = new MatrixCursor(new String[]{"SECTION_HEADER_TEXT"});
        headerCursor.addRow(new String[] { text });
        return headerCursor;
    }

    public void setCallback(RowCallback callback) {
        this.callback = callback;
    }
}
