/*
 * Reacts to Facebook session state changes. Once a session is open, it compares the granted
 * permissions with the fragment's required list and asks for any that are missing. When none are
 * missing, it opens FacebookFragment and unregisters itself. A failed login is only logged, and
 * other states are ignored.
 */
package com.jalsalix.fb.friends;

import com.facebook.Session;
import com.facebook.SessionState;
import com.jalsalix.fb.FragmentHost;

import galralio.Logger;

import java.util.ArrayList;
import java.util.List;

class SearchSessionCallback implements Session.StatusCallback {
	final FindFriendsFragment fragment;

	SearchSessionCallback(FindFriendsFragment owner) {
		fragment = owner;
	}

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        if (session != null && session.isOpened()) {
            Logger.debug(fragment.logTag, "Received active facebook session");
            session.refreshPermissions();

            // strip out already granted permissions
            List<String> needPermissions = new ArrayList<String>(fragment.requiredPermissions);
            if (session.getPermissions() != null) {
                for (String currentPermission : fragment.requiredPermissions) {
                    if (session.getPermissions().contains(currentPermission)) {
                        needPermissions.remove(currentPermission);
                        Logger.debug(fragment.logTag, "existing facebook permission " + currentPermission);
                    }
                }
            }
            if (needPermissions.size() > 0) {
                // Missing permissions are requested only when the state is exactly OPENED; other
                // open states such as OPENED_TOKEN_UPDATED fall through without a request.
                if (session.getState().equals(SessionState.OPENED)) {
                    for (String permission : needPermissions) {
                        Logger.debug(fragment.logTag, "Requesting new permission: " + permission);
                    }
                    session.requestNewReadPermissions(new Session.NewPermissionsRequest(fragment.getActivity(), needPermissions));
                }
            }
            else {
                FacebookFragment facebookFragment = new FacebookFragment();
                ((FragmentHost) fragment.getActivity()).showFragment(facebookFragment, null);
                // Kept until every permission is granted, so the grant reaches this callback.
                session.removeCallback(this);
            }
        } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
            Logger.error(fragment.logTag, "Could not log in " + state.name() + " " + session, exception);
        }
    }
}
