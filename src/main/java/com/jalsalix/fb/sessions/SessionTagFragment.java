/*
 * Lets the user pick or type a session tag and hands it back to the fragment that opened this
 * picker. Two loaders fill the picker adapter: section 0 with the four most recently used tags and
 * section 1 with every session type sorted by displayed name, and typing filters them through the
 * adapter's filter. A tapped row, the add button or the save action passes a name to the target,
 * which is either a SessionStartFragment or a SessionEditFragment as recorded by newInstance. The
 * fragment must be built through newInstance, because onCreate reads its arguments and the
 * hand-back casts the target fragment.
 */
package com.jalsalix.fb.sessions;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsalix.fb.FragmentHost;
import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.ActionTitleView;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.SessionType;

import galralio.FontLoader;
import galralio.Logger;

public class SessionTagFragment extends Fragment implements LoaderManager.LoaderCallbacks,TextWatcher,View.OnClickListener,AdapterView.OnItemClickListener
{

    private static final String TAG = SessionTagFragment.class.getName();

    /**
     * Argument keys; TARGET_TAG_NAME holds the simple class name of the target, which chooses the
     * title, menu and hand-back path.
     */
    private static final String DEFAULT_TAG_TAG = "DEFAULT_TAG_TAG";
    private static final String TARGET_TAG_NAME = "TARGET_TAG_NAME";
    /**
     * These ids match the section numbers passed to updateCursor in applyCursor.
     */
    private static final int LASTTAGS_LOADER_ID = 0;
    private static final int ALLTAGS_LOADER_ID = 1;

    private String defaultTag;
    private String targetTagName;

    private EditText tagEdit;
    private ListView listView;
    private SessionPickerAdapter adapter;
    private ImageButton clearButton;
    private Button addButton;

    public SessionTagFragment()
    {
    }

    public static SessionTagFragment newInstance(String defaultTag, SessionEditFragment targetFragment)
    {
        Bundle arguments = new Bundle();
        // A null default becomes an empty string, so the edit box starts empty.
        arguments.putString(DEFAULT_TAG_TAG, defaultTag == null ? "" : defaultTag);
        // The target's kind is kept as a string argument alongside the setTargetFragment
        // reference.
        arguments.putString(TARGET_TAG_NAME, "SessionEditFragment");

        SessionTagFragment fragment = new SessionTagFragment();
        fragment.setTargetFragment(targetFragment, 0);
        fragment.setArguments(arguments);
        return fragment;
    }
    public static SessionTagFragment newInstance(String defaultTag, SessionStartFragment targetFragment)
    {
        Bundle arguments = new Bundle();
        arguments.putString(DEFAULT_TAG_TAG, defaultTag == null ? "" : defaultTag);
        arguments.putString(TARGET_TAG_NAME, "SessionStartFragment");

        SessionTagFragment fragment = new SessionTagFragment();
        fragment.setTargetFragment(targetFragment, 0);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        defaultTag = getArguments().getString(DEFAULT_TAG_TAG);
        targetTagName = getArguments().getString(TARGET_TAG_NAME);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.session_tag_fragment, container, false);

        listView = (ListView)v.findViewById(R.id.listView);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(this);
        adapter = new SessionPickerAdapter(getActivity());
        // The observer calls updateEmptyState whenever the adapter reports changed data, including
        // after filtering.
        adapter.registerDataSetObserver(new TagListObserver(this));
        listView.setAdapter(adapter);

        clearButton = (ImageButton)v.findViewById(R.id.session_tag_clear);
        clearButton.setOnClickListener(this);

        addButton = (Button)v.findViewById(R.id.session_tag_add);
        addButton.setOnClickListener(this);

        tagEdit = (EditText)v.findViewById(R.id.session_tag_edit);
        // Prefilled with the default tag and focused, after which the soft keyboard is requested
        // implicitly.
        tagEdit.setText(defaultTag, TextView.BufferType.EDITABLE);
        tagEdit.setTypeface(FontLoader.getTypeface(getActivity()));
        tagEdit.addTextChangedListener(this);
        tagEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(tagEdit, InputMethodManager.SHOW_IMPLICIT);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing drops the items added by the activity, so only this fragment's action shows.
        menu.clear();

        // The item is always added, but only an edit target gets the save action view.
        MenuItem saveButton = menu.add(null);
        saveButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if ("SessionEditFragment".equals(targetTagName))
        {
            ActionTitleView view = new ActionTitleView(getActivity(), R.string.save, R.drawable.action_bar_header_icon_check);
            view.setOnClickListener(new TagSaveClickListener(this));
            saveButton.setActionView(view);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The title depends on which screen will receive the tag.
        if ("SessionStartFragment".equals(targetTagName))
            getActivity().setTitle(R.string.choose_session);
        else if ("SessionEditFragment".equals(targetTagName))
            getActivity().setTitle(R.string.session_edit);

        // Both loaders rerun on each resume, so tags added elsewhere appear.
        getLoaderManager().restartLoader(LASTTAGS_LOADER_ID, null, this);
        getLoaderManager().restartLoader(ALLTAGS_LOADER_ID, null, this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden on pause, so it does not stay up over the next screen.
        imm.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);
    }

    private String normalizeName(CharSequence s)
    {
        // Example: "  run " becomes "RUN" and null stays null; filter text and saved tags go
        // through the same step.
        return s == null ? null : s.toString().toUpperCase().trim();
    }

    final void submitTag()
    {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);

        // A start target takes the name as its session name and the host's message is reset; an
        // edit target takes it as its session type, and back navigation closes this picker.
        if ("SessionStartFragment".equals(targetTagName))
        {
            ((SessionStartFragment)getTargetFragment()).setSessionName(normalizeName(tagEdit.getText()));
            ((FragmentHost)getActivity()).showMessage(null, 0);
        }
        else
        {
            ((SessionEditFragment)getTargetFragment()).setSessionType(normalizeName(tagEdit.getText()));
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Rows are ContentValues, and their custom_name column is the value handed back.
        ContentValues values = (ContentValues)adapter.getItem(position);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tagEdit.getWindowToken(), 0);

        // The same hand-back as submitTag, but with the row's stored name instead of the typed
        // text.
        if ("SessionStartFragment".equals(targetTagName))
        {
            ((SessionStartFragment)getTargetFragment()).setSessionName(values.getAsString("custom_name"));
            ((FragmentHost)getActivity()).showMessage(null, 0);
        }
        else if ("SessionEditFragment".equals(targetTagName))
        {
            ((SessionEditFragment)getTargetFragment()).setSessionType(values.getAsString("custom_name"));
            getActivity().onBackPressed();
        }

        // Tracked for either target, with the chosen name as the label.
        Logger.trackEvent(getActivity(), "sessions", "f.sessionsettings", values.getAsString("custom_name"));
    }

    final void updateEmptyState()
    {
        // When filtering leaves no rows, the add button takes the list's place so the typed text
        // can be saved as a new tag.
        if (adapter.isEmpty())
        {
            listView.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }
        else
        {
            listView.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.session_tag_clear:
                tagEdit.setText("");
                break;

            case R.id.session_tag_add:
                // The typed text is normalized before saving, so the stored name matches what the
                // filter compares.
                saveTag(normalizeName(tagEdit.getText()));
                break;
        }
    }

    private void saveTag(final String tag)
    {
        // Only store tags that are not one of the built-in session types
        if (SessionType.getKeyForLocalizedName(getResources(), tag) == null)
        {
            // A custom name is inserted into the session types table and tracked twice, once as
            // freeform and once with its text.
            ContentValues values = new ContentValues();
            values.put("custom_name", tag);

            getActivity().getContentResolver().insert(SessionType.SESSION_TYPES_URI, values);
            Logger.trackEvent(getActivity(), "sessions", "f.sessionsettings", "freeform");
            Logger.trackEvent(getActivity(), "sessions", "f.sessionfreeform", tag);
        }

        // Built-in names skip the insert but are still handed back to the target.
        submitTag();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Each keystroke refilters with normalized text, so matching ignores case and surrounding
        // spaces.
        adapter.getFilter().filter(normalizeName(s));

        // Add is enabled for any non-empty raw text, including text made only of spaces.
        if (tagEdit.length() == 0)
            addButton.setEnabled(false);
        else
            addButton.setEnabled(true);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        applyCursor(loader, (Cursor)data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader gateLoader = null;

        switch (id)
        {
            case LASTTAGS_LOADER_ID:
                String[] projection = new String[]{"session_type_tag"};
                // The LIMIT is appended to the sort order string, so only the four newest tagged
                // totals rows load.
                gateLoader = new CursorLoader(getActivity(), ActivityContract.TOTALS_URI, projection,
                        "session_type_tag IS NOT NULL AND type = ? AND deleted = 0",
                        new String[] { Integer.toString(1) }, "idealized_timestamp DESC  LIMIT 4");
                break;

            case ALLTAGS_LOADER_ID:
                // All session types, with no filter; SortedTagCursor puts them in order once they
                // arrive.
                gateLoader = new CursorLoader(getActivity(), SessionType.SESSION_TYPES_URI, SessionType.PROJECTION, null, null, null);
                break;
        }

        return gateLoader;
    }

    public void applyCursor(Loader<Cursor> loader, Cursor c)
    {
        switch (loader.getId())
        {
            case LASTTAGS_LOADER_ID:
                // Recent tags fill section 0 unchanged.
                adapter.updateCursor(c, 0);
                break;

            case ALLTAGS_LOADER_ID:
                // Wrapped so built-in types show localized names and the whole list is sorted by
                // displayed name before it becomes section 1.
                SortedTagCursor cursor = new SortedTagCursor(getResources(), c);
                adapter.updateCursor(cursor, 1);
                break;
        }
        // A new cursor reapplies the current text, so reloaded sections stay narrowed to what is
        // typed.
        adapter.getFilter().filter(tagEdit.getText());
        updateEmptyState();
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }
}
