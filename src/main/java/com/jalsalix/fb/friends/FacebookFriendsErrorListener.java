/*
 * Handles a failed Facebook friends-list request by logging the Volley error and leaving the
 * screen; unlike a reply without a success header, this path opens no session.
 */
package com.jalsalix.fb.friends;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import galralio.Logger;

class FacebookFriendsErrorListener implements Response.ErrorListener
{

    final FacebookFragment fragment;

    FacebookFriendsErrorListener(FacebookFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        Logger.error(FacebookFragment.TAG, "Could not fetch facebook friends ", error);
        fragment.getActivity().onBackPressed();
    }

}
