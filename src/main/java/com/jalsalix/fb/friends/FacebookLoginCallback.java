/*
 * Reacts to Facebook session state changes for FacebookFragment: an opened session starts the
 * user-data and permissions requests, a failed login leaves the screen, and other states are
 * ignored.
 */
package com.jalsalix.fb.friends;

import com.facebook.Session;
import com.facebook.SessionState;

import galralio.Logger;

class FacebookLoginCallback implements Session.StatusCallback
{

    final FacebookFragment fragment;


    FacebookLoginCallback(FacebookFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void call(Session session, SessionState state, Exception error)
    {
        if (session.isOpened())
        {
            Logger.info(FacebookFragment.TAG, "Received active facebook session");
            FacebookFragment.startUserRequest(fragment, session);
            FacebookFragment.startPermissionsRequest(fragment, session);
            // Unregistering after the first opened state keeps later token updates on this session
            // from repeating both requests.
            session.removeCallback(this);
        } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED))
        {
            Logger.error(FacebookFragment.TAG, "Could not log in " + state.name() + " " + session,
                    error);
            session.removeCallback(this);
            fragment.getActivity().onBackPressed();
        }
    }
}
