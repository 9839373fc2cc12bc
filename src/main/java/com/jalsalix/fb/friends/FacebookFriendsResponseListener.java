/*
 * Handles the friends-list reply for FacebookFragment. A reply with a success header records a
 * linked Facebook network row for the user, sorts the connections, appends them to the fragment's
 * list and resets the search box. Any other reply starts Facebook login with the fragment's
 * sessionCallback, which carries on in FacebookLoginCallback.
 */
package com.jalsalix.fb.friends;

import android.app.Activity;
import android.content.ContentResolver;

import com.android.volley.Response;
import com.facebook.Session;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.SocialNetworksContract;

import galralio.FriendsResponseParser;
import galralio.Logger;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

class FacebookFriendsResponseListener implements Response.Listener<JSONObject>
{

    final FacebookFragment fragment;

    FacebookFriendsResponseListener(FacebookFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response)
    {
        Logger.info(FacebookFragment.TAG, "Received facebook friends list response");
        if (FriendsResponseParser.hasSuccessHeader(response))
        {
            Logger.info(FacebookFragment.TAG, "Received facebook friends list response = true");

            Activity activity = fragment.getActivity();
            // The row is written only while the fragment has an activity and resolver; the list is
            // filled either way.
            if (null != activity)
            {
                ContentResolver resolver = activity.getContentResolver();
                if (null != resolver)
                {
                    SocialNetworksContract.insertNetwork(resolver, ProfileStore.getUpmId
                            (fragment.getActivity()), null, "facebook",
                            true, false);
                }
            }
            List friends = FriendsResponseParser.parseConnections(response);
            // Sorting is skipped for zero or one entry, where the order cannot change.
            if (friends != null && friends.size() > 1)
            {
                Collections.sort(friends, new FriendComparator("", null, false));
            }
            fragment.allFriends.addAll(friends);
            fragment.contactsAdapter.setFriends(fragment.allFriends);

            // reset the search bar
            fragment.searchBox.clearFocus();
            fragment.searchBox.setText("");
            fragment.searchBox.setEnabled(true);
            // done
            fragment.setContentVisible(false);

        } else
        {
            // A detached fragment has no activity to pass to the session calls, so nothing is
            // opened.
            if (fragment.isAdded())
            {
                Logger.info(FacebookFragment.TAG, "No facebook friends list found so connect to " +
                        "facebook");
                Session session = Session.getActiveSession();
                Logger.info(FacebookFragment.TAG, "session state = " + (session != null ? session.getState() : null));
                // With no session, or one already opened or closed, openActiveSession makes a new
                // session with the login UI allowed; a session in any other state is opened for
                // reading in place.
                if (session == null || session.isOpened() || session.isClosed())
                {
                    Logger.info(FacebookFragment.TAG, "Session is open or closed so call " +
                            "openActiveSession");
                    Session
                            .openActiveSession(fragment.getActivity(), true, fragment.sessionCallback);
                } else
                {
                    Logger.info(FacebookFragment.TAG, "Session is not opened or closed so call " +
                            "openForRead");
                    // The OpenRequest carries only the callback, so no permissions are asked for
                    // here; requestFacebookPermissions asks once the session is open.
                    Session.OpenRequest openRequest = new Session
                            .OpenRequest(fragment.getActivity()).setCallback(fragment.sessionCallback);


                    session.openForRead(openRequest);
                }
            }
        }
    }

}
