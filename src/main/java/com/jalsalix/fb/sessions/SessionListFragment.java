/*
 * Shows the user's sessions as a list fed by three cursor loaders: untagged single sessions,
 * per-tag totals other than the localized sleeping tag, and totals for that sleeping tag alone.
 * Each finished cursor goes to the adapter as the section matching its loader id, and then the
 * empty view and loading layer are updated. A row click either opens a session screen or, once any
 * row is selected, toggles selection; selectedIds drives a contextual action mode whose title
 * counts the selection. Deleting the selected rows runs on a background task, which then reloads
 * all three loaders. The host activity must implement SessionControl, which drives the
 * start-session menu item and button.
 */
package com.jalsalix.fb.sessions;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.OverlayListView;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.SessionType;

import galralio.FragmentLauncher;
import galralio.Logger;
import galralio.FontLoader;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SessionListFragment extends Fragment implements LoaderManager.LoaderCallbacks,SessionListAdapter.RowCallback
{
    private static final String TAG = SessionListFragment.class.getSimpleName();

    /**
     * Loader ids double as the adapter's section indexes, since applyCursor passes loader.getId()
     * to setSectionCursor.
     */
    private static final int SESSIONS_LOADER_ID = 0;
    private static final int TOTALS_NIKEPLUS_SESSIONS_LOADER_ID = 1;
    private static final int TOTALS_PREMIUM_SESSIONS_LOADER_ID = 2;

    /**
     * Closed and cleared by finishActionMode; while it is null, setActionTitle does nothing.
     */
    ActionMode actionMode;
    OverlayListView listView;
    private View emptyView;
    private ImageView backgroundView;
    private SessionListAdapter sessionsAdapter;
    /**
     * Ids of rows checked in selection mode; a non-empty set means selection mode is on, and
     * clicks then toggle rows instead of opening them.
     */
    Set<Long> selectedIds;
    /**
     * Set in onAttach and cleared in onDetach, so the menu and start actions need the fragment
     * attached.
     */
    private SessionControl callback;

    public SessionListFragment()
    {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        applyCursor(loader, (Cursor)data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sessionsAdapter = new SessionListAdapter(getActivity());
        sessionsAdapter.setCallback(this);
        selectedIds = new HashSet<Long>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.trackPage("sessions", "app>galralio>sessions");
        setHasOptionsMenu(true);

        Bundle args = getArguments();

        if (args != null)
        {
            // -1 marks no pending session; any id of zero or more opens that session's detail
            // screen over this list.
            long sessionId = args.getLong("session_id", -1);
            if (sessionId >= 0)
            {
                // Consume the requested session so it is shown only once
                args.putLong("session_id", -1);
                SessionSingleFragment fragment = SessionSingleFragment.newInstance(sessionId);
                if (fragment != null)
                {
                    finishActionMode();
                    ((MainActivity)getActivity()).showFragment(fragment, null);
                }
            }
        }

        View v = inflater.inflate(R.layout.sessions_fragment, container, false);

        emptyView = v.findViewById(R.id.sessions_list_empty);
        backgroundView = (ImageView)v.findViewById(R.id.empty_sessions_background);
        listView = (OverlayListView)v.findViewById(R.id.sessions_list);
        listView.setMatcher(new SessionTypeMatcher(this));
        listView.setAdapter(sessionsAdapter);

        Button startSessionButton = (Button)v.findViewById(R.id.session_start_button);
        ((TextView) v.findViewById(R.id.nike_plus_sessions)).setText(FontLoader.styleText(getString(R.string.sessions_home_nike_plus_sessions).toUpperCase()));
        startSessionButton.setOnClickListener(new StartSessionClickListener(this));
        startSessionButton.setTypeface(FontLoader.getTypeface(getActivity()));

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume makes the list show sessions that were changed or deleted
        // while another screen was in front.
        restartLoaders();

        ((FragmentLauncher) getActivity()).launchFragment(this, getString(R.string.drawer_title_sessions), 3);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Ends the contextual action mode when the screen is left; selectedIds itself is not
        // cleared here.
        finishActionMode();
    }

    /**
     * restartLoader rather than initLoader discards any cached cursor and runs each query again.
     */
    private void restartLoaders()
    {
        getLoaderManager().restartLoader(SESSIONS_LOADER_ID, null, this);
        getLoaderManager().restartLoader(TOTALS_NIKEPLUS_SESSIONS_LOADER_ID, null, this);
        getLoaderManager().restartLoader(TOTALS_PREMIUM_SESSIONS_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Loader loader = null;

        switch (id)
        {
            case SESSIONS_LOADER_ID:
                String[] projection = new String[]{"_id", "fuel", "calories", "steps", "distance", "stars", "idealized_timestamp", "duration", "session_type_tag", "gmt_timestamp"};
                // Single sessions: rows with no tag, type 1 and not deleted, newest first by
                // idealized timestamp.
                String where = "session_type_tag IS NULL AND type = ? AND deleted = 0";
                String sortOrder = "idealized_timestamp DESC";

                loader = new CursorLoader(getActivity(), ActivityContract.ACTIVITIES_URI, projection, where, new String[] { Integer.toString(1) }, sortOrder);
                break;

            case TOTALS_NIKEPLUS_SESSIONS_LOADER_ID:
                String[] totalsProjection = new String[]{"fuel", "calories", "steps", "distance", "stars", "idealized_timestamp", "duration", "session_type_tag", "count", "gmt_timestamp"};
                // Tag totals except the localized sleeping tag; SQLite's IS NOT compares
                // null-safely, the first argument fills that placeholder and the second fills the
                // type.
                String totalsWhere = "session_type_tag IS NOT NULL AND session_type_tag IS NOT ? AND type = ? AND deleted = 0";
                String totalsSortOrder = "idealized_timestamp DESC";

                loader = new CursorLoader(getActivity(), ActivityContract.TOTALS_URI, totalsProjection, totalsWhere, new String[] {SessionType.getLocalizedName(getResources(), "sleeping"), Integer.toString(1) }, totalsSortOrder);
                break;

            case TOTALS_PREMIUM_SESSIONS_LOADER_ID:
                String[] premiumProjection = new String[]{"fuel", "calories", "steps", "distance", "stars", "idealized_timestamp", "duration", "session_type_tag", "count", "gmt_timestamp"};
                // Same totals query, narrowed to the localized sleeping tag alone.
                String premiumWhere = "session_type_tag IS NOT NULL AND session_type_tag = ? AND type = ? AND deleted = 0";
                String premiumSortOrder = "idealized_timestamp DESC";

                loader = new CursorLoader(getActivity(), ActivityContract.TOTALS_URI, premiumProjection, premiumWhere, new String[] {SessionType.getLocalizedName(getResources(), "sleeping"), Integer.toString(1) }, premiumSortOrder);
                break;
        }

        // An id other than the three above yields null.
        return loader;
    }

    private void updateEmptyView()
    {
        // Decided again after each cursor arrives, from the adapter's count at that moment.
        if (sessionsAdapter.getCount() == 0)
        {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            backgroundView.setImageResource(R.drawable.sessions_access_atheletesandbackground);
        }
        else
        {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            backgroundView.setImageResource(android.R.color.transparent);
        }
    }

    private void hideLoadingLayer()
    {
        View loadingLayer = getView().findViewById(R.id.session_list_loading_layer);
        // Fades only while the layer is still shown; after the first fade LoadingFadeListener has
        // set it to GONE, so later loads skip this.
        if (loadingLayer.getVisibility() != View.GONE)
        {
            // Goes from opaque to transparent over 1000 ms.
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(1000);
            animation.setAnimationListener(new LoadingFadeListener(this, loadingLayer));
            loadingLayer.startAnimation(animation);
        }
    }

    public void applyCursor(Loader<Cursor> loader, Cursor c)
    {
        // The cursor replaces the adapter section whose index equals this loader's id.
        sessionsAdapter.setSectionCursor(loader.getId(), c);
        updateEmptyView();
        hideLoadingLayer();
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    @Override
    public void onSessionClick(ContentValues activity)
    {
        Intent intent;
        // Totals rows carry no _id because the totals projections leave it out, so a missing _id
        // means a tag group row.
        if (activity.get("_id") == null)
        {
            // Group rows cannot be selected, so they ignore clicks while any selection exists.
            if(selectedIds.size() > 0)
                return;

            intent = SessionsActivity.intentForSessionType(getActivity(), activity.getAsString("session_type_tag"));
        }
        else
        {
            // While in selection mode a click toggles the selection
            if(selectedIds.size() > 0)
            {
                // Example: with {4} selected, clicking row 9 selects it and clicking row 4
                // deselects it; removing the last id ends selection mode.
                onSelectionChanged(activity.getAsLong("_id"), !isSelected(activity.getAsLong("_id")));
                sessionsAdapter.notifyDataSetChanged();
                return;
            }

            intent = SessionsActivity.intentForSession(getActivity(), activity.getAsLong("_id"), activity.getAsString("session_type_tag"));
        }

        // Either intent builder may return null, and then nothing opens.
        if (intent != null)
        {
            // Selection mode is closed before leaving, so it is not still open behind the new
            // activity.
            finishActionMode();
            startActivity(intent);
        }
    }

    @Override
    public void onSelectionChanged(long id, boolean selected)
    {
        if (selected)
        {
            // The first selected id opens the contextual mode and the last removed id closes it.
            if (selectedIds.size() == 0)
                startSelectionMode();
            selectedIds.add(id);
        }
        else
        {
            selectedIds.remove(id);
            if (selectedIds.size() == 0)
                finishActionMode();
        }

        // Example: with three ids selected, the plural string for a count of 3 is chosen and 3 is
        // formatted into it.
        if (actionMode != null)
            setActionTitle(String.format(getResources().getQuantityString(R.plurals.session_list_menu_context_selected, selectedIds.size()), selectedIds.size()));
    }

    @Override
    public boolean isSelected(long id)
    {
        return selectedIds.contains(id);
    }

    private void startSelectionMode()
    {
        SessionListActionCallback actionCallback = new SessionListActionCallback(this);
        // The ActionMode returned here is not stored; setActionTitle acts only once the actionMode
        // field holds a mode.
        getActivity().startActionMode(actionCallback);
        listView.setOverlayEnabled(true);
    }

    final void deleteSelected()
    {
        DeleteSessionsTask task = new DeleteSessionsTask();
        // The array is sized to the set, so toArray fills it in place.
        Long[] ids = new Long[selectedIds.size()];
        task.execute(selectedIds.toArray(ids) );
    }

    final void finishActionMode()
    {
        if (actionMode != null)
        {
            actionMode.finish();
            // Nulled after finish, so repeated calls from onPause, clicks and selection changes
            // finish the mode only once.
            actionMode = null;
        }
    }

    public void setActionTitle(CharSequence title)
    {
        if (actionMode != null)
        {
            // Upper-cased with the default locale, then a TypefaceSpan covering the whole text
            // applies the fragment's font.
            String upper = String.valueOf(title).toUpperCase(Locale.getDefault());
            SpannableString span = new SpannableString(upper);
            TypefaceSpan fontSpan = new TypefaceSpan(this);
            span.setSpan(fontSpan, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionMode.setTitle(span);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater )
    {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem start_item = menu.findItem(R.id.start_session);
        start_item.setVisible(true);
        // The label switches between viewing a running session and starting one, according to the
        // host's SessionControl.
        if(callback.isRunning())
            start_item.setTitle(R.string.sessions_view_button_label);
        else
            start_item.setTitle(R.string.sessions_start_button_label);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.start_session:
                startSession();
                break;
        }
        Logger.debug(TAG, "Unknown menu click");
        return super.onOptionsItemSelected(item);
    }

    final void startSession()
    {
        if(!callback.isPaused())
        {
            Logger.debug(TAG,"Could not start session on the band because no devices are connected");
            Toast.makeText(getActivity().getApplicationContext(),getString(R.string.session_device_must_be_connected_message_to_start),Toast.LENGTH_SHORT).show();
        }
        else if(!callback.isRunning())
            callback.stopSession();
        else
            startActivity(new Intent(getActivity(), SessionProgressActivity.class));
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The cast fails at attach time if the host lacks SessionControl, not later at the
            // first menu build.
            callback = (SessionControl) activity;
        }

        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement  SessionStartCallback");
        }

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        callback = null;
    }

    /**
     * Deletes each selected session through its content URI off the main thread, then reloads the
     * lists when it is done.
     */
    private class DeleteSessionsTask extends AsyncTask<Long,Void,Void>
    {
        // Taken while the fragment is attached, so the delete finishes after the screen is left.
        private final ContentResolver resolver = getActivity().getContentResolver();

        @Override
        protected Void doInBackground(Long... deleteIds)
        {
            return deleteSessions(deleteIds);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            refreshAfterDelete(result);
        }

        protected Void deleteSessions(Long... deleteIds)
        {
            for(Long session : deleteIds)
                resolver.delete(ActivityContract.getActivityUri(session), null /* whereClause */, null /* selectionArgs */);
            return null;
        }

        protected void refreshAfterDelete(Void result)
        {
            // getLoaderManager needs the fragment attached, and the task may finish after the
            // fragment has been removed.
            if (isAdded())
                restartLoaders();
        }
    }
}
