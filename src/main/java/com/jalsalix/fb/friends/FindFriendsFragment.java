/*
 * Runs a friend search screen that merges two result sources: rows from the local friends content
 * provider, loaded through loader 0 and filtered by the search box text, and profiles returned by
 * a remote Volley search request. onCreateView wires the search box, clear button, search
 * container and provider views to listener objects that each hold this fragment and read or change
 * its package-visible fields and flags. Text changes restart the local loader, while Enter or a
 * tap on the container calls submitSearch, whose response or error listener fills mSearchResults
 * or resets the status. getDisplayedFriends combines both lists, local first, for the adapter and
 * for item clicks. Lifecycle callbacks also forward to the Facebook UiLifecycleHelper and carry
 * the search term, list position and a skip flag across pause and recreation.
 */
package com.jalsalix.fb.friends;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.facebook.Session;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.R;
import com.jalsalix.social.data.FriendsContract;

import galralio.ActivityHelper;
import galralio.ApiRequests;
import galralio.FontLoader;
import galralio.FriendItem;
import galralio.NetworkUtils;
import galralio.TaggedInvitation;
import galralio.VolleyProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements the raw LoaderCallbacks type, so the loader callbacks receive a plain Loader and
 * Object and cast to Cursor themselves.
 */
public class FindFriendsFragment extends BaseFriendsFragment implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener {
    static final String logTag = FindFriendsFragment.class.getSimpleName();

    ViewFlipper mSearchFlipper;
    private com.facebook.UiLifecycleHelper uiHelper;

    private FriendsProviderView mFacebookProvider;
    private FriendsProviderView mContactsProvider;

    /**
     * List index to scroll back to; onPause records it, and populateResults applies it once after
     * the next local load, then resets it to 0.
     */
    private int mSavedListPosition = 0;

    /**
     * Blocks a second remote search while one is running: submitSearch sets it, and it is cleared
     * by the response and error listeners, by startSearch when no auth token exists, and by
     * onPause.
     */
    boolean mSearchInProgress = false;
    /**
     * True once a remote search response has arrived for the current text; SearchTextWatcher
     * clears it on each searchable edit, and onResume keeps the search container hidden while it
     * is set.
     */
    boolean mSearchCompleted = false;
    /**
     * Set in onPause so the first text change after a pause does not restart the local search;
     * SearchTextWatcher resets it on that change, and onActivityCreated skips restoring the saved
     * term while it is set.
     */
    boolean mSkipNextSearch = false;

    /** The set of local results based on cursor contents. */
    private List<FriendItem> mLocalResults = new ArrayList<FriendItem>();
    /** The set of remote results from the last search. */
    List<FriendItem> mSearchResults = new ArrayList<FriendItem>();

    /** List of facebook permissions to request. */
    static final List<String> requiredPermissions = new SearchPermissionList();

    /**
     * Each listener is created once per fragment instance and keeps a reference to it;
     * onCreateView attaches the same objects again to every new view.
     */
    private final View.OnFocusChangeListener focusListener = new SearchFocusListener(this);
    private final View.OnClickListener mSearchButtonListener = new SearchButtonClickListener(this);
    private final View.OnKeyListener mKeyListener = new SearchKeyListener(this);
    private final View.OnClickListener mClearListener = new ClearButtonClickListener(this);
    private final FriendsProviderView.ProviderListener mProviderListener = new ProviderSelectionListener(this);
    private final TextWatcher textWatcher = new SearchTextWatcher(this);
    private final Response.Listener<JSONObject> mSearchResponseListener = new SearchResponseListener(this);
    private final Response.ErrorListener mSearchErrorListener = new SearchErrorListener(this);

    public FindFriendsFragment() {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw callback delivers Object, so the cursor is cast here before being handed to
        // populateResults.
        populateResults(loader, (Cursor) data);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // populateResults reads upmid, screen_name, first_name, last_name and profile_picture_uri
        // from these columns by name.
        final String[] projection = new String[] {
                "_id",
                "upmid",
                "screen_name",
                "is_me",
                "first_name",
                "last_name",
                "profile_picture_uri",
                "friend_status"
        };

       // Reads the live search box, so the loader may be created or restarted only after
       // onCreateView has set searchBox.
       final String searchText = searchBox.getText().toString();

        String selection = null;
        String[] selectionArgs = null;
        // With empty text, selection and arguments stay null and the loader returns every row of
        // the friends provider unfiltered.
        if (!TextUtils.isEmpty(searchText)) {
            // Wraps the text in LIKE wildcards so a match anywhere in the name counts; e.g. "ann"
            // becomes "%%ann%%" and matches "Joanne Smith". The text goes in as a bound argument,
            // not into the SQL string.
            final String param = "%%" + searchText + "%%";
            // Matches against first and last name joined by a space, keeps only rows with
            // friend_status 0 and drops rows with is_me 1.
            selection = "("
                    + "first_name"
                    + " || ' ' || "
                    + "last_name"
                    + ") LIKE ?"
                    + " AND "
                    + "friend_status" + " = " + 0
                    + " AND "
                    + "is_me" + " != " + 1;

            selectionArgs = new String[] {param};
        }
        // No sort order is passed, so rows arrive in the provider's default order.
        return new CursorLoader(getActivity(), FriendsContract.CONTENT_URI, projection, selection,
                selectionArgs, null);
    }
    
    public void populateResults(Loader<Cursor> loader, Cursor cursor) {
    	// Save all cursor results into FriendItems.
        mLocalResults.clear(); 
        // The local list was cleared first, so a null or empty cursor leaves no local results
        // while the remote results stay.
        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once before the loop rather than for every row.
            final int upmidColumn = cursor.getColumnIndex("upmid");
            final int screenNameColumn = cursor.getColumnIndex("screen_name");
            final int firstNameColumn = cursor.getColumnIndex("first_name");
            final int lastNameColumn = cursor.getColumnIndex("last_name");
            final int profilePictureColumn = cursor.getColumnIndex("profile_picture_uri");

            do {
                // Every row becomes a TaggedInvitation marked as a friend and not pending,
                // whatever the row's friend_status.
                final TaggedInvitation item = new TaggedInvitation.Builder()
                        .reset()
                        .setUpmid(cursor.getString(upmidColumn))
                        .setScreenName(cursor.getString(screenNameColumn))
                        .setFirstName(cursor.getString(firstNameColumn))
                        .setLastName(cursor.getString(lastNameColumn))
                        .setPictureUri(cursor.getString(profilePictureColumn))
                        .setFriend(true)
                        .setPending(false)
                        .build();

                mLocalResults.add(item);
            } while (cursor.moveToNext());
        }

        // Hands the adapter the local results followed by the deduplicated remote results.
        adapter.setFriends(getDisplayedFriends());
        adapter.notifyDataSetChanged();

        // Restores the position saved in onPause only once; resetting it to 0 keeps later loads
        // from jumping back to it.
        if (mSavedListPosition > 0) {
            listView.setSelection(mSavedListPosition);
            mSavedListPosition = 0;
        }
    }
    
    @Override
    public void onLoaderReset(Loader loader) {
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	        final View view = inflater.inflate(R.layout.friends_find_friends, container, false);

	        searchBox = (EditText) view.findViewById(R.id.friends_search_text);
	        searchBox.addTextChangedListener(textWatcher);
	        searchBox.setOnFocusChangeListener(focusListener);
	        searchBox.setEnabled(true);
	        searchBox.setOnKeyListener(mKeyListener);
	        searchBox.setTypeface(FontLoader.getTypeface(getActivity()));

	        clearButton = (ImageButton) view.findViewById(R.id.friends_search_clear);
	        clearButton.setOnClickListener(mClearListener);
	        
	        mSearchFlipper = (ViewFlipper) view.findViewById(R.id.friends_search_flipper);

	        listView = (ListView) view.findViewById(R.id.friends_search_listview);
	        listView.setOnItemClickListener(this);

	        // The container serves as the remote search button, with statusText and progressBar
	        // inside it showing its state.
	        this.container = (ViewGroup) view.findViewById(R.id.friends_search_nike_container);
	        statusText = (TextView) view.findViewById(R.id.friends_search_nike_text);
	        progressBar = (ProgressBar) view.findViewById(R.id.friends_search_nike_progress);
	        this.container.setOnClickListener(mSearchButtonListener);

	        mFacebookProvider = (FriendsProviderView) view.findViewById(R.id.friends_provider_facebook);
	        mFacebookProvider.setListener(mProviderListener);

	        mContactsProvider = (FriendsProviderView) view.findViewById(R.id.friends_provider_contacts);
	        mContactsProvider.setListener(mProviderListener);

	        // The adapter outlives the view: it is created once per fragment instance and
	        // reattached to each new ListView, so earlier results survive view recreation.
	        if (adapter == null) {
	            adapter = new SearchFriendsAdapter(getActivity().getApplicationContext(), getDisplayedFriends());
	            adapter.setInviteListener(this);
	        }

	        listView.setAdapter(adapter);
	        
	        // facebook init
	        uiHelper = new com.facebook.UiLifecycleHelper(getActivity(), facebookSessionCallback);
	        // uiHelper is rebuilt with every view and receives the saved bundle.
	        uiHelper.onCreate(savedInstanceState);

	        if (savedInstanceState != null) {
	            // A Facebook session is restored from the bundle only when the bundle holds cached
	            // token information, and its state changes go to facebookSessionCallback.
	            if (com.facebook.TokenCachingStrategy.hasTokenInformation(savedInstanceState)) {
	                Session.restoreSession(getActivity(), null, facebookSessionCallback, savedInstanceState);
	            }
	        }

	        return view;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.friends_find_friends));

        // Check for any saved state
        if (savedInstanceState != null && !mSkipNextSearch) {
            // Restores the term written by onSaveInstanceState; setting the text fires
            // SearchTextWatcher, which restarts the local search because mSkipNextSearch is false
            // on this path.
            String searchTerm = savedInstanceState.getString("searchTerm");
            searchBox.setText(searchTerm);
            searchBox.requestFocus();
	        ActivityHelper.showKeyboard(getActivity(), searchBox);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final int searchTextLength = searchBox.getText().length();

        // With text present, the results page (flipper child 1) is shown again and the local query
        // rerun, since onPause destroyed loader 0; with no text, the first page is shown and focus
        // is dropped.
        if (searchTextLength > 0) {
            mSearchFlipper.setDisplayedChild(1);
            listView.setVisibility(View.VISIBLE);

            // Keeps the remote search container hidden once a remote search has completed for this
            // text, and offers it again otherwise.
            if (mSearchCompleted) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
            }

            final String searchTerm = searchBox.getText().toString();
	        statusText.setText(getString(R.string.friends_search_nike_plus_for, searchTerm));
	        statusText.setGravity(Gravity.CENTER_VERTICAL);

            container.setEnabled(searchTextLength > 0);
	        // restartLoader rebuilds the query from the current search text through
	        // onCreateLoader.
	        getLoaderManager().restartLoader(0,null,this);
        } else {
	        mSearchFlipper.setDisplayedChild(0);
            searchBox.clearFocus();
        }

        // uiHelper exists only after onCreateView, so each lifecycle forward checks it for null
        // first.
        if (uiHelper != null) {
            uiHelper.onResume();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Clears the in-progress flag so that after resuming, submitSearch is not blocked by a
        // request that is still unanswered.
        mSearchInProgress = false;
        mSkipNextSearch = true;
        // Applied by populateResults once the loader restarted in onResume delivers its cursor.
        mSavedListPosition = listView.getFirstVisiblePosition();
        // Destroying loader 0 stops cursor delivery while paused; onResume restarts it only when
        // there is search text.
        getLoaderManager().destroyLoader(0);
        if (uiHelper != null) {
            uiHelper.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty term is saved, so an empty box leaves no searchTerm key in the bundle.
        if (searchBox != null && !TextUtils.isEmpty(searchBox.getText())) {
            outState.putString("searchTerm", searchBox.getText().toString());
        }
        if (uiHelper != null) {
            uiHelper.onSaveInstanceState(outState);
        }
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rebuilds the merged list and indexes it by position, which lines up with the adapter
        // because the adapter was given the same local-then-remote order.
        final FriendItem item = (FriendItem) getDisplayedFriends().get(position);
        ActivityHelper.hideKeyboard(getActivity(), view);
        listener.onFriendClick(item.upmid);
    }

    /**
     * Needs a network, at least 3 characters and no search already running; e.g. "ab" shows the
     * too-short message on the container, "abc" starts the request, and another tap while that
     * request is open does nothing.
     */
    final void submitSearch() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (searchBox.getText().length() >= 3) {
                if (!mSearchInProgress) {
                    mSearchInProgress = true;
		            statusText.setText(getString(R.string.friends_searching));
                    progressBar.setVisibility(View.VISIBLE);
                    ActivityHelper.hideKeyboard(getActivity(), searchBox);
                    startSearch(searchBox.getText().toString());
                }
            } else {
                // Too-short text gives the container the unavailable color and shrinks the status
                // to 18sp; SearchTextWatcher restores the selector background and 21sp on the next
                // edit.
                container.setBackgroundResource(R.color.friends_search_unavailable);
	            statusText.setText(getString(R.string.friends_search_text_too_short));
	            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            // Gravity is reset on both branches because SearchResponseListener centers the status
            // text for its no-results message.
            statusText.setGravity(Gravity.CENTER_VERTICAL);
        }
        else {
            ActivityHelper.showNoNetworkMessage(getActivity());
        }
    }

    private void startSearch(String searchText) {
        // Stores the lowercased query and its space-separated terms before the request; e.g. "Ann
        // Lee" gives "ann lee" and ["ann", "lee"].
        sortQuery = searchText.toLowerCase();
        sortTerms = sortQuery.split(" ");
        
        // Without an auth token no request is sent, and the progress and in-progress flag are
        // reset so a later submitSearch is accepted.
        final String authToken = AccountTokens.peekAuthToken(getActivity());
        if (authToken != null) {
            final com.android.volley.toolbox.JsonObjectRequest request =
                    ApiRequests.createLastTimestampRequest(
                        searchText,
                        authToken,
                        "YOUR_APP_ID",
                        "api.vendor.example",
                        mSearchResponseListener,
                        mSearchErrorListener);
            // Tagging puts the request in a named group on the shared Volley queue, which the
            // queue's cancelAll(tag) can target.
            request.setTag("FriendsFragment");
            VolleyProvider.getRequestQueue(getActivity()).add(request);
        } else {
            mSearchInProgress = false;
            progressBar.setVisibility(View.GONE);
            statusText.setText(getString(R.string.friends_search_nike_plus));
        }
    }

    /**
     * Builds a new list on each call: local results first, then remote results whose upmid is not
     * already local. The same list is also stored in allFriends.
     */
    final List<FriendItem> getDisplayedFriends() {
        final List<FriendItem> result = new ArrayList<FriendItem>();

        result.addAll(mLocalResults);
        // Deduplication runs before the remote list is copied, so a friend found both locally and
        // remotely appears only once, in the local part.
        removeDuplicateResults();
        result.addAll(mSearchResults);
        allFriends = result;

        return allFriends;
    }

    /**
     * Removes from mSearchResults, in place, every item whose upmid appears among the local
     * results.
     */
    private void removeDuplicateResults() {
        final Set<String> uiset = new HashSet<String>();

        for (FriendItem item : mLocalResults) {
           uiset.add(item.upmid);
        }

        for (int i = 0; i < mSearchResults.size(); i++) {
            if (uiset.contains(mSearchResults.get(i).upmid)){
                mSearchResults.remove(i);
                // Steps the index back after a removal so the element that shifted into slot i is
                // checked; e.g. with local {a} and remote [a, b], removing a moves b to index 0,
                // and i returns to 0 on the next pass.
                i--;
            }
        }
    }

    /**
     * Empties both result lists; the adapter check lets this run before onCreateView has created
     * the adapter.
     */
    final void clearSearch() {
        mLocalResults.clear();
        mSearchResults.clear();
        if (adapter != null) {
            adapter.setFriends(getDisplayedFriends());
            adapter.notifyDataSetChanged();
        }
    }

	@Override
	public void onInvitationInserted(FriendItem friend) {
		// Ignored while the fragment is not visible; otherwise the inserted invitation replaces
		// its match in the remote results before the adapter receives the merged list.
		if (isVisible()) {
			replaceFriend(mSearchResults, friend);
			adapter.setFriends(getDisplayedFriends());
			onInvitationSent();
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (uiHelper != null) {
            uiHelper.onStop();
        }
    }


    // Facebook login callback
    Session.StatusCallback facebookSessionCallback = new SearchSessionCallback(this);
}
