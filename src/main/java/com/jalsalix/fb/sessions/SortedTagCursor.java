/*
 * Read-only cursor over the session types, built once at construction into a MatrixCursor ordered
 * by displayed name. Built-in types, which carry a localization_id, show their localized name, and
 * custom ones show custom_name. Moves are forwarded to the sorted rows, and string and null reads
 * come from them.
 */
package com.jalsalix.fb.sessions;

import android.content.res.Resources;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.jalsalix.fuel.data.SessionType;

import java.text.Collator;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class SortedTagCursor extends AbstractCursor
{
    private static final String TAG = SortedTagCursor.class.getName();

    private Cursor source;
    private MatrixCursor sortedRows;
    private int nameColumn;
    private int localeColumn;
    private Resources resources;

    public SortedTagCursor(Resources resource, Cursor source)
    {
        this.source = source;
        this.sortedRows = new MatrixCursor(SessionType.PROJECTION);
        this.resources = resource;
        buildRows();
    }

    private void buildRows()
    {
        // Column indexes are read from the source and reused as indexes into the sorted rows.
        nameColumn = source.getColumnIndex("custom_name");
        localeColumn = source.getColumnIndex("localization_id");

        // Sort by displayed name, ignoring case and accents
        Locale locale = resources.getConfiguration().locale;
        Collator collator = Collator.getInstance(locale);
        // PRIMARY strength makes "Yoga" and "yoga" compare equal, so the TreeMap keeps one entry:
        // the first spelling as key and the last such row's localization id as value.
        collator.setStrength(Collator.PRIMARY);
        SortedMap<String, String> sorted = new TreeMap<String, String>(collator);

        source.moveToFirst();
        for (int i = 0, count = source.getCount() ; i < count; i++)
        {
            // Each row is visited by position; a null localization id marks a custom name.
            source.moveToPosition(i);
            String localeId = source.getString(localeColumn);
            sorted.put(localeId == null ? source.getString(nameColumn) : SessionType.getLocalizedName(resources, localeId), localeId);
        }

        // Keys iterate in collator order, so rows are appended already sorted.
        for (String name: sorted.keySet())
            addRow(name, sorted.get(name));

        // The result starts on its first row.
        sortedRows.moveToFirst();
    }

    private void addRow(String localizedName, String localeId)
    {
        String[] row = new String[sortedRows.getColumnCount()];

        row[nameColumn] = localizedName;
        row[localeColumn] = localeId;

        sortedRows.addRow(row);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition)
    {
        // Position changes from AbstractCursor are mirrored into the sorted rows, so getString
        // reads the right row.
        return sortedRows.moveToPosition(newPosition);
    }

    @Override
    public int getCount()
    {
        return sortedRows.getCount();
    }

    @Override
    public String[] getColumnNames()
    {
        return sortedRows.getColumnNames();
    }

    @Override
    public String getString(int i)
    {
        return sortedRows.getString(i);
    }

    @Override
    public short getShort(int i)
    {
        return 0;
    }

    @Override
    public int getInt(int i)
    {
        return 0;
    }

    @Override
    public long getLong(int i)
    {
        return 0;
    }

    @Override
    public float getFloat(int i)
    {
        return 0;
    }

    @Override
    public double getDouble(int i)
    {
        return 0;
    }

    @Override
    public boolean isNull(int i)
    {
        return sortedRows.isNull(i);
    }
}
