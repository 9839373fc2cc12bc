/*
 * A filterable adapter for picking a session type, backed by a recent cursor and a full session
 * cursor. The recent cursor is wrapped between a "recent" header and a "session" header. The
 * filter turns the cursors into a list of ContentValues: an empty constraint gives the recent rows
 * with headers followed by every session type that has a localized name, and text gives full-list
 * rows whose name starts with that text. Rows appear only after a filter result is published. A
 * shared lock keeps cursor swaps from racing the filter, which runs off the UI thread.
 */
package com.jalsalix.fb.sessions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.data.SessionType;

import galralio.FontLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SessionPickerAdapter extends BaseAdapter implements Filterable {

    private static final String TAG = SessionPickerAdapter.class.getName();
    private Filter filter;
    /**
     * Guards recentCursor and sessionCursor, because Filter runs performFiltering on a worker
     * thread while updateCursor runs on the caller's thread.
     */
    private final Object lock = new Object();

    /**
     * Null until the first filter result is published, so getCount returns 0 until then, even
     * after cursors are supplied.
     */
    private List<ContentValues> items;
    private Cursor recentCursor;
    private final Context context;
    private Cursor sessionCursor;

    public SessionPickerAdapter(Context context) {
        this.context = context;

    }

    /**
     * An id of 0 sets the recent cursor and an id of 1 sets the full list. Any other id changes
     * nothing but still notifies. Notifying does not refilter, so items keep the earlier result.
     */
    public void updateCursor(Cursor cursor, int id) {
        synchronized (lock) {
            switch (id) {
                case 0:
                    recentCursor = buildMergedCursor(cursor);
                    break;
                case 1:
                    sessionCursor = cursor;
                    break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Rows come out as the recent header, then the recent rows, then the session header, so n
     * recent rows give n + 2 rows.
     */
    private Cursor buildMergedCursor(Cursor cursor) {
        final Cursor headerCursor1 = createHeaderCursor(context.getResources().getString(R.string.session_tag_recent_section));
        final Cursor headerCursor2 = createHeaderCursor(context.getResources().getString(R.string.session_tag_session_section));

        Cursor[] cursors = {headerCursor1, cursor, headerCursor2};

        return new MergeCursor(cursors);
    }

    private Cursor createHeaderCursor(String headerTitle) {
        MatrixCursor recentCursor1 = new MatrixCursor(new String[]{"SECTION_HEADER_TEXT"});
        recentCursor1.addRow(new String[]{headerTitle});
        return recentCursor1;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ContentValues item = (ContentValues) getItem(position);
        // Only header rows carry SECTION_HEADER_TEXT, while suggestions carry only localization_id
        // and custom_name, so headers are type 0 and suggestions are type 1.
        return item.containsKey("SECTION_HEADER_TEXT") ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        switch (getItemViewType(position)) {
            case 0 :
            {
                view = getSectionHeaderView(position, convertView, parent);
                break;
            }
            case 1 : {
                view = getSessionView(position, convertView, parent);
                break;
            }
        }
        return view;
    }

    private View getSessionView(int position, View convertView, ViewGroup parent) {
        ContentValues values = (ContentValues) getItem(position);
        View view;
        if (convertView == null) {
            // Session rows are plain TextViews built in code rather than inflated, so a recycled
            // convertView is always such a TextView.
            TextView textView = new TextView(context);
            textView.setTextColor(context.getResources().getColor(R.color.text_dark));
            textView.setTypeface(FontLoader.getTypeface(context));
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float density = metrics.density;
            // For example, at density 2.0 this gives 26 px horizontal and 36 px vertical padding,
            // and a text size of 9 sp, which is 18 px at the default font scale.
            int horizontalPadding = (int) (13 * density);
            int verticalPadding = (int) (18 * density);
            textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            textView.setTextSize(9);
            view = textView;
        } else {
            view = convertView;
        }

        // Shows the custom_name that createSuggestion stored, which may be a localized name or the
        // raw id.
        String displayName = values.getAsString("custom_name");

        TextView sessionView = (TextView) view;
        sessionView.setText(displayName);

        return view;
    }

    private View getSectionHeaderView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.sessions_list_section_header, parent, false);
            // Header views are disabled and given no click listener, so tapping a header does
            // nothing.
            view.setEnabled(false);
            view.setOnClickListener(null);
        } else {
            view = convertView;
        }

        ContentValues item = (ContentValues) getItem(position);

        TextView headerText = (TextView) view.findViewById(R.id.sessions_list_section_header_text);
        headerText.setText(item.getAsString("SECTION_HEADER_TEXT"));

        return view;
    }

    @Override
    public Filter getFilter() {

        // Created once on first request and reused after that, so every caller shares one filter.
        if (filter == null) {
            filter = new SessionNameFilter();
            return filter;
        } else {
            return filter;
        }
    }

    private class SessionNameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint must be non-null, because toString is called on it directly.
            String filterString = constraint.toString().toUpperCase();

            FilterResults results = new FilterResults();

            List<ContentValues> filteredItems = new ArrayList<ContentValues>();

            synchronized (lock) {
                if (TextUtils.isEmpty(filterString)) {
                    //put all of the recent ones and headers in the list

                    if (recentCursor != null && recentCursor.getCount() > 2) {
                        recentCursor.moveToFirst();
                        do {
                            ContentValues values = null;
                            String sessionLocID = recentCursor.getString(0);
                            if (recentCursor.getColumnIndex("SECTION_HEADER_TEXT") < 0) {
                                // When no localized name exists, the id itself is used as the
                                // display name.
                                String custom_name = SessionType.getLocalizedNameOrDefault(context.getResources(), sessionLocID, sessionLocID);
                                values = createSuggestion(custom_name, sessionLocID);
                                filteredItems.add(values);
                            } else {
                                values = new ContentValues();
                                values.put("SECTION_HEADER_TEXT", sessionLocID);
                                filteredItems.add(values);
                            }
                        } while( recentCursor.moveToNext());
                    }

                    // The full list follows the trailing session header, and types with no
                    // localized name (null) are left out.
                    if(sessionCursor != null && sessionCursor.moveToFirst()) {
                        int localizedIdIndex = sessionCursor.getColumnIndex("localization_id");
                        do {
                            String sessionLocID = sessionCursor.getString(localizedIdIndex);
                            String custom_name = SessionType.getLocalizedName(context.getResources(), sessionLocID );
                            if (custom_name != null) {
                                ContentValues values = createSuggestion(custom_name, sessionLocID);
                                filteredItems.add(values);
                            }
                        } while(sessionCursor.moveToNext());
                    }

                 } else if (sessionCursor != null && sessionCursor.moveToFirst()) {

                    //filter all of the work outs based upon the text fragment provided.
                    int customNameIndex = sessionCursor.getColumnIndex("custom_name");
                    int localizedIdIndex = sessionCursor.getColumnIndex("localization_id");

                    // Names are upper-cased in the device's configured locale before the prefix
                    // test.
                    Locale locale = context.getResources().getConfiguration().locale;

                   do {
                        String custom_name = sessionCursor.getString(customNameIndex);
                        String locName = custom_name.toUpperCase(locale);
                        // A prefix match on upper-cased text, so typing "ru" becomes "RU" and
                        // matches "Running" but not "Trail run".
                        if (locName.startsWith(filterString)) {
                            ContentValues values = createSuggestion(custom_name, sessionCursor.getString(localizedIdIndex));
                            filteredItems.add(values);
                        }
                    } while(sessionCursor.moveToNext());

                }
            }

            // The list is built fresh on each run, so publishResults never shares a list with an
            // earlier result.
            results.count = filteredItems.size();
            results.values = filteredItems;

            return results;
        }

        /**
         * A suggestion carries only the two keys that getSessionView and getItemViewType read.
         */
        private ContentValues createSuggestion(String displaystring, String typeId) {
            ContentValues values = new ContentValues();
            values.put("localization_id", typeId);
            values.put("custom_name", displaystring);
            return values;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Replaces the whole item list with the filter's result and redraws.
            items = (List<ContentValues>) results.values;
            notifyDataSetChanged();
        }
    }
}
