/*
 * Handles a failed contacts request for FriendsFragment by logging the Volley error and leaving
 * the screen through the activity's back action.
 */
package com.jalsalix.fb.friends;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import galralio.Logger;

class ContactsErrorListener implements Response.ErrorListener
{

    final FriendsFragment fragment;

    ContactsErrorListener(FriendsFragment fragment)
    {
        this.fragment = fragment;

    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        Logger.error(FriendsFragment.TAG, "Contacts upload failed ", error);
        fragment.getActivity().onBackPressed();
    }

}
