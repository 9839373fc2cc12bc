/*
 * Lists the user's friends from the FriendsContract content provider, filtered by the search box
 * text. onResume restarts loader 0, and onCreateLoader builds a query from the current search
 * text. onCursorLoaded swaps the resulting cursor into a FriendsCursorAdapter, which the list
 * shows through an UndoAdapter. Tapping a row reports the friend's upmid to the host activity, and
 * onFriendClicked passes a row's _id to FriendRequestHelper.rejectFriend.
 */
package com.jalsalix.fb.friends;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.jalsalix.fb.R;
import com.jalsalix.social.data.FriendsContract;

import galralio.FragmentLauncher;
import galralio.FontLoader;
import galralio.FriendItem;
import galralio.Logger;
import galralio.UndoAdapter;

/**
 * Searchable list of the user's friends, loaded from the friends content provider and wrapped in an
 * undo adapter.
 */
public class FriendsSearchFragment extends BaseFriendsFragment implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener, UndoAdapter.Callback {
    private static final String TAG = FriendsSearchFragment.class.getSimpleName();
    /**
     * Host activity; it is required in onAttach and cleared in onDetach, so click handling checks
     * it for null.
     */
    private BaseFriendsFragment.OnFriendClickListener friendClickListener;
    private UndoAdapter undoAdapter;
    private FriendsCursorAdapter cursorAdapter;
    private LinearLayout listContainer;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnFriendClickListener; attaching to any other activity fails at
        // once with ClassCastException.
        if ((activity instanceof BaseFriendsFragment.OnFriendClickListener)) {
            this.friendClickListener = (BaseFriendsFragment.OnFriendClickListener) activity;
        } else {
            throw new ClassCastException("Activity must implement interface OnFriendClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.friendClickListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.friends_list_fragment, container, false);
        this.flipper = (ViewFlipper) v.findViewById(R.id.friends_flipper);
        // The loading state stays on until onCursorLoaded ends it when the first cursor arrives.
        setContentVisible(true);
        this.searchBox = (EditText) v.findViewById(R.id.friends_search_text);
        this.searchBox.setHint(R.string.friends_friends_search_caps);
        this.searchBox.addTextChangedListener(this.searchWatcher);
        this.searchBox.setTypeface(FontLoader.getTypeface(getActivity()));
        this.clearButton = (ImageButton) v.findViewById(R.id.friends_search_clear);
        this.clearButton.setOnClickListener(this.clickListener);
        this.listView = ((ListView) v.findViewById(R.id.friends_listview));
        this.listView.setOnItemClickListener(this);
        this.listContainer = ((LinearLayout) v.findViewById(R.id.friends_listview_container));
        this.listContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.friends_undo_list_background));

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.friends_list_activity_label));
        }

        // Adapters are built once per fragment instance and reused when the view is recreated;
        // only the list they attach to is new.
        if ((this.cursorAdapter == null) || (this.undoAdapter == null)) {
            this.cursorAdapter = new FriendsCursorAdapter(getActivity(), null);
            this.undoAdapter = new UndoAdapter(this.cursorAdapter, R.layout.friends_list_item_undo, R.id.undo_item_button, 5000, this);
        }
        this.undoAdapter.setAbsListView(this.listView);
        this.listView.setAdapter(this.undoAdapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentLauncher) getActivity()).launchFragment(this, getString(R.string.friends_list_activity_label), 10);
        // Restarting rather than initializing makes each resume run a fresh query on the current
        // search text. onCreateView has already set searchBox, which onCreateLoader reads.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.undoAdapter != null) {
            this.undoAdapter.removePendingItem();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // The cursor is moved to the clicked row and wrapped into a FriendItem to read its upmid.
        Cursor friendMeta = (Cursor) this.cursorAdapter.getItem(arg2);
        friendMeta.moveToPosition(arg2);
        FriendItem friend = new FriendsCursorAdapter.FriendCursorWrapper(friendMeta).toFriend();
        if (this.friendClickListener != null) {
            this.friendClickListener.onFriendClick(friend.upmid);
        }
    }

    private final TextWatcher searchWatcher = new FriendsSearchTextWatcher(this);

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle info) {
        String[] columnsToReturn = {"_id", "upmid", "screen_name", "first_name", "last_name", "profile_picture_uri", "friend_status", "is_me"};

        String queryText = "%%" + this.searchBox.getText().toString() + "%%";

        // Matching runs on first and last name joined by a space. Typing "ann" gives "%%ann%%",
        // which matches "Joanne Smith", and "e s" matches across the two columns.
        String firstLastName = "(first_name || ' ' || last_name) LIKE ?";
        String notMe = "is_me != " + 1;
        String isFriend = "friend_status = " + 0;
        // Only rows with friend_status 0 and is_me other than 1 are returned, so the user's own
        // row never appears.
        String selectionText = firstLastName + " AND " + isFriend + " AND " + notMe;
        // The typed text is bound to the ? placeholder instead of being spliced into the SQL, so
        // quotes in it cannot change the query.
        String[] selectionArgsWithFields = {queryText};

        // Rows sort by first name, then last name, ignoring case.
        String order = "first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC";

        return new CursorLoader(getActivity(), FriendsContract.CONTENT_URI, columnsToReturn, selectionText, selectionArgsWithFields, order);
    }

    /**
     * swapCursor leaves closing the old cursor to the loader, which owns it.
     */
    public void onCursorLoaded(Loader<Cursor> arg0, Cursor cursor) {
        this.cursorAdapter.swapCursor(cursor);
        this.setContentVisible(false);
    }

    @Override
    public void onLoaderReset(Loader arg0) {
        if (this.undoAdapter != null) {
            this.undoAdapter.removePendingItem();
        }
        // The loader is about to close its cursor, so the adapter must let go of it first.
        this.cursorAdapter.swapCursor(null);
    }

    @Override
    public void onFriendClicked(int id) {
        // The id argument is used as an adapter position; the row's _id column is the value sent
        // to rejectFriend.
        Cursor meta = (Cursor) this.cursorAdapter.getItem(id);
        if (meta == null) {
            Logger.warn(TAG, "Cursor from cursoradapter is null");
        } else {
            int serverId = meta.getInt(meta.getColumnIndexOrThrow("_id"));
            FriendRequestHelper.rejectFriend(getActivity(), serverId);
        }
    }
}
