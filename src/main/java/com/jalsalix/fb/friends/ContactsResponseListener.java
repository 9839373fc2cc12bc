/*
 * Handles the contacts-match reply for FriendsFragment: a successful header marks contacts as
 * connected and appends the parsed suggestions, minus the current user, to the fragment's list and
 * adapter; any other reply shows a "not linked" toast and leaves the screen.
 */
package com.jalsalix.fb.friends;

import android.widget.Toast;

import com.android.volley.Response;
import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;

import galralio.FriendItem;
import galralio.FriendsResponseParser;
import galralio.Logger;

import java.util.List;

import org.json.JSONObject;

class ContactsResponseListener implements Response.Listener<JSONObject>
{

    final FriendsFragment fragment;

    ContactsResponseListener(FriendsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response)
    {
        Logger.info(FriendsFragment.TAG, "Received contacts response");
        if (FriendsResponseParser.isSuccessfulHeader(response))
        {
            ProfileStore.setContactsConnected(fragment.getActivity(), true);
            // Parsing uses the email-to-name map that FriendsFragment fills while reading the
            // device contacts, so that map must be built before the request goes out.
            List<FriendItem> friendList = FriendsResponseParser.parseSuggestions(response,  fragment.emailToName);
            // remove the current user
            fragment.removeCurrentUser(friendList);
            // add the response to the data and send to adapter
            fragment.allFriends.addAll(friendList);

            // allFriends is appended to here; FriendsFragment.onResume clears it before each
            // upload.
            fragment.providerAdapter.setFriends(fragment.allFriends);
            // reset the search bar
            fragment.searchBox.clearFocus();
            fragment.searchBox.setText("");
            fragment.searchBox.setEnabled(true);
            // done
            fragment.setContentVisible(false);

        } else
        {
            String failure = fragment.getActivity().getString(R.string.friends_contacts_not_linked);
            Toast.makeText(fragment.getActivity(), failure, Toast.LENGTH_SHORT).show();
            fragment.getActivity().onBackPressed();
        }
    }

}
