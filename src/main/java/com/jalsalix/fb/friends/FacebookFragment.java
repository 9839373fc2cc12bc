/*
 * Shows the user's Facebook friends on the service, linking the Facebook account first when
 * needed. Each onResume clears the list and calls loadFacebookFriends;
 * FacebookFriendsResponseListener fills the list from a successful reply, or else opens a Facebook
 * session with sessionCallback. Once the session opens, FacebookLoginCallback asks for the graph
 * user and any missing permissions; FacebookUserCallback then sends a social-network update whose
 * success, in UploadResponseListener, calls loadFacebookFriends again. The lifecycle overrides
 * forward each event to the UiLifecycleHelper after calling super.
 */
package com.jalsalix.fb.friends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.R;

import galralio.ActivityHelper;
import galralio.ApiRequests;
import galralio.FontLoader;
import galralio.FriendItem;
import galralio.Logger;
import galralio.VolleyProvider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class FacebookFragment extends BaseFriendsFragment
        implements ContactsAdapter.FriendSelectedListener
{

    static final String TAG = FacebookFragment.class.getSimpleName();

    /**
     * Permissions the flow wants; requestFacebookPermissions asks only for those the session does
     * not already hold.
     */
    private static final List<String> facebookPermissions = new LinkedList<String>()
    {{
        add("public_profile");
        add("email");
        add("user_friends");
        add("publish_actions");
    }};

    /**
     * Shared with FacebookFriendsResponseListener, which calls setFriends on it with allFriends.
     */
    ContactsAdapter contactsAdapter;


    // Lets the session callback reach the private requests below
    static void startUserRequest(FacebookFragment fragment, Session session)
    {
        fragment.requestFacebookUser(session);
    }

    static void startPermissionsRequest(FacebookFragment fragment, Session session)
    {
        fragment.requestFacebookPermissions(session);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // sessionCallback is set by a field initializer, so it already holds its listener when
        // onCreate runs even though it is declared lower in the class.
        uiHelper = new UiLifecycleHelper(getActivity(), sessionCallback);
        uiHelper.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // A session is restored only when the saved bundle holds Facebook token information;
            // otherwise one is opened later, from the friends-list reply.
            if (com.facebook.TokenCachingStrategy.hasTokenInformation(savedInstanceState))
            {
                Session.restoreSession(getActivity(), null, sessionCallback, savedInstanceState);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.friends_list_fragment, container, false);

        flipper = (ViewFlipper) view.findViewById(R.id.friends_flipper);

        searchBox = (EditText) view.findViewById(R.id.friends_search_text);
        searchBox.setHint(R.string.friends_friends_search_caps);
        searchBox.addTextChangedListener(this);
        searchBox.setTypeface(FontLoader.getTypeface(getActivity()));
        clearButton = (ImageButton) view.findViewById(R.id.friends_search_clear);
        clearButton.setOnClickListener(clickListener);

        allFriends = new ArrayList<>();
        contactsAdapter = new ContactsAdapter(getActivity(), allFriends);
        contactsAdapter.setInviteListener(this);
        contactsAdapter.setClickListener(this);

        listView = (ListView) view.findViewById(R.id.friends_listview);
        listView.setAdapter(contactsAdapter);

        setAdapter(contactsAdapter);

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        uiHelper.onResume();
        getActivity().setTitle(R.string.friends_find_friends_title);

        // Cleared on each resume because the reply listener appends, so a second resume would
        // otherwise list entries twice.
        allFriends.clear();
        setContentVisible(true);

        loadFacebookFriends();
    }


    @Override
    public void onFriendSelected(FriendItem friend)
    {
        ActivityHelper.hideKeyboard(getActivity(), getView());
        // Only the friend's upmid leaves this fragment, through the listener field inherited from
        // BaseFriendsFragment.
        listener.onFriendClick(friend.upmid);
    }


    final void loadFacebookFriends()
    {
        Logger.info(TAG, "Get facebook friends list from NSL");
        RequestQueue queue = VolleyProvider.getRequestQueue(getActivity());
        // With a null token no request is made and only a warning is logged, so the list stays
        // empty.
        String accessToken = AccountTokens.peekAuthToken(getActivity());

        // if we don't have an access token, we can't do much here
        if (accessToken != null)
        {
            com.android.volley.toolbox.JsonObjectRequest friendsListRequest =
                    ApiRequests.createToggleRequest("facebook",
                            "onNike", false, accessToken, "galralio",
                            "api.vendor.example", friendsListener,
                            friendsErrorListener);

            // The tag "FriendsFragment" is shared with FriendsFragment's requests, so a
            // RequestQueue.cancelAll with that tag covers both.
            friendsListRequest.setTag("FriendsFragment");
            queue.add(friendsListRequest);
        } else
        {
            Logger.warn(TAG, "Auth token is null. Can't make Facebook connections request");
        }

    }


    /**
     * Built at construction with this fragment; the listeners reach allFriends, contactsAdapter
     * and searchBox through package-private fields.
     */
    private final Response.Listener<JSONObject> friendsListener = new FacebookFriendsResponseListener(this);

    private final Response.ErrorListener friendsErrorListener = new FacebookFriendsErrorListener(this);


    private void requestFacebookUser(Session session)
    {
        Logger.info(TAG, "Request user data from facebook");

        // since we have an active session
        // add a new request for user data
        Request.GraphUserCallback callback = new FacebookUserCallback(this, session);

        // Runs asynchronously; FacebookUserCallback ignores the result if the active session has
        // changed by then.
        Request.newMeRequest(session, callback).executeAsync();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        uiHelper.onStop();
    }

    private UiLifecycleHelper uiHelper;

    Session.StatusCallback sessionCallback = new FacebookLoginCallback(this);

    private void requestFacebookPermissions(Session session)
    {
        if (session != null)
        {
            // Unregistering first keeps the permission update that follows from re-entering
            // FacebookLoginCallback and starting another user request.
            session.removeCallback(sessionCallback);

            List<String> pending = new ArrayList<>(facebookPermissions);

            if (session.getPermissions() != null)
            {
                for (String permission : facebookPermissions)
                {
                    if (session.getPermissions().contains(permission))
                    {
                        pending.remove(permission);
                        Logger.info(TAG, "existing facebook permission " + permission);
                    }
                }
            }

            // Example: a session holding public_profile and email leaves user_friends and
            // publish_actions pending; nothing is requested when none are pending or the state is
            // not OPENED.
            if (pending.size() > 0 && session.getState().equals(SessionState.OPENED))
            {
                for (String permission : pending)
                {
                    Logger.info(TAG, "Requesting new permission: " + permission);
                }

                Session.NewPermissionsRequest permissionRequest =
                        new Session.NewPermissionsRequest(getActivity(), pending);
                session.requestNewReadPermissions(permissionRequest);
            }
        }
    }


    /**
     * Passed by FacebookUserCallback to SocialNetworkRequests.sendSocialUpdate.
     */
    final Response.Listener<JSONObject> uploadListener = new UploadResponseListener(this);

    final Response.ErrorListener uploadErrorListener = new UploadErrorListener(this);



}
