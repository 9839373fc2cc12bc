/*
 * Shows another user's friend list, given by upmid and first name in the arguments, fetched from
 * the server through Volley in pages of 50. fetchFriendsBatch sends a request.
 * FriendsBatchListener or FriendsBatchErrorHandler then update the list and the shared paging
 * fields (offset, hasMore, canLoadMore, loadingMore). PaginationScrollListener calls
 * fetchFriendsBatch again when the last row becomes visible. The search box is disabled while a
 * page loads and enabled again when a page arrives.
 */
package com.jalsalix.fb.friends;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.R;

import galralio.ActivityHelper;
import galralio.ApiRequests;
import galralio.FragmentLauncher;
import galralio.FontLoader;
import galralio.FriendItem;
import galralio.Logger;
import galralio.VolleyProvider;

import org.json.JSONObject;

/**
 * Fragment that shows a friend's list of friends, loaded page by page from the server.
 */
public class FriendsOfFriendsFragment extends BaseFriendsFragment implements AdapterView.OnItemClickListener {
    static final String TAG = FriendsOfFriendsFragment.class.toString();

    private String title;
    private String upmid;
    private String firstName;
    /**
     * Pagination footer row; the scroll listener adds it when a page is requested and the response
     * listener removes it.
     */
    View footerView;
    /**
     * Index of the first friend to request next; it grows by 50 for each full page received.
     */
    int offset = 0;
    boolean hasMore = false;
    /**
     * Becomes true only after a full first page, so scrolling never triggers a load before the
     * initial request returns 50 items.
     */
    boolean canLoadMore = false;
    boolean loadingMore = false;
    /**
     * Set when the fragment pauses during a load, so that onResume allows paging again.
     */
    private boolean resumePending = false;

    public static FriendsOfFriendsFragment newInstance(String upmid, String firstName) {
        FriendsOfFriendsFragment f = new FriendsOfFriendsFragment();
        Bundle bArgs = new Bundle();
        bArgs.putString("friend_upmid", upmid);
        bArgs.putString("friend_first_name", firstName);
        f.setArguments(bArgs);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.friends_list_fragment, container, false);
        this.flipper = (ViewFlipper) v.findViewById(R.id.friends_flipper);

        this.searchBox = (EditText) v.findViewById(R.id.friends_search_text);
        this.searchBox.setHint(R.string.friends_friends_search_caps);
        this.searchBox.addTextChangedListener(this.searchWatcher);
        this.searchBox.setTypeface(FontLoader.getTypeface(getActivity()));

        this.clearButton = (ImageButton) v.findViewById(R.id.friends_search_clear);
        this.clearButton.setOnClickListener(this.clickListener);

        this.adapter = new FriendsAdapter(getActivity(), allFriends);
        this.adapter.setInviteListener(this);

        this.listView = (ListView) v.findViewById(R.id.friends_listview);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnScrollListener(scrollListener);

        // The footer is added before setAdapter and removed right after. On older platform
        // versions, ListView only accepts footers added later if one was present when the adapter
        // was set.
        this.footerView = inflater.inflate(R.layout.friends_pagination_footer, this.listView, false);
        this.listView.addFooterView(footerView);
        this.listView.setFooterDividersEnabled(false);
        this.listView.setAdapter(this.adapter);
        this.listView.removeFooterView(footerView);

        Bundle args = this.getArguments();
        if (args != null) {
            upmid = args.getString("friend_upmid");
            firstName = args.getString("friend_first_name");
        }
        // With a first name, the title is built by formatting it into
        // friends_pluralized_name_friends; otherwise the generic friends title is used.
        if (firstName != null) {
            title = String.format(getString(R.string.friends_pluralized_name_friends), firstName);
        } else {
            title = getString(R.string.friends_friends_title);
        }
        getActivity().setTitle(title);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentLauncher) getActivity()).launchFragment(this, title, 10);
        // If the fragment paused mid-load, hasMore is restored so the next scroll to the end can
        // request a page again.
        if (this.resumePending) {
            this.hasMore = true;
            this.resumePending = false;
        }
        // allFriends stays null until a page arrives, so resuming before that, including after an
        // error, fetches again; otherwise the loaded list is reused.
        if (this.allFriends == null) {
            setContentVisible(true);
            fetchFriendsBatch();
        } else {
            setContentVisible(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.loadingMore) {
            this.resumePending = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActivityHelper.hideKeyboard(getActivity(), view);
        FriendItem friend;
        // Positions refer to the filtered list while a search has results, and to the full list
        // otherwise.
        if ((this.filteredFriends != null) && (this.filteredFriends.size() > 0)) {
            friend = this.filteredFriends.get(position);
        } else {
            friend = this.allFriends.get(position);
        }
        this.listener.onFriendClick(friend.upmid);
    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            FriendsOfFriendsFragment.super.onTextChanged(s, start, before, count);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    private AbsListView.OnScrollListener scrollListener = new PaginationScrollListener(this);

    /**
     * Requests 50 friends of upmid starting at offset. Without an auth token or upmid it only ends
     * the loading state and sends nothing.
     */
    final void fetchFriendsBatch() {
        String authToken = AccountTokens.peekAuthToken(getActivity());
        if ((authToken == null) || (this.upmid == null)) {
            Logger.warn(TAG, "Auth token or upmId is null. Can't make friends' friends request");
            this.setContentVisible(false);
            return;
        }
        com.android.volley.toolbox.JsonObjectRequest request = ApiRequests.createRangeRequest(this.upmid, this.offset, 50, authToken, "YOUR_APP_ID", "api.service.example", batchListener, batchErrorListener);
        // Sets a 60-second timeout and one retry, with a backoff multiplier of 1.0 so the timeout
        // does not grow.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // The tag lets the request queue cancel these requests together through cancelAll.
        request.setTag("FriendsFragment");
        VolleyProvider.getRequestQueue(getActivity()).add(request);
    }

    private final Response.Listener<JSONObject> batchListener = new FriendsBatchListener(this);

    private final Response.ErrorListener batchErrorListener = new FriendsBatchErrorHandler(this);
}
