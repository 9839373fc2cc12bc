/*
 * Turns a finished Facebook user request into a "connected as <name>" status line on a
 * FriendsProviderView, then refreshes that view's icon.
 */
package com.jalsalix.fb.friends;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.jalsalix.fb.R;

class ConnectedAsCallback implements Request.GraphUserCallback {
    final FriendsProviderView view;
    final Session session;

    ConnectedAsCallback(FriendsProviderView view, Session session) {
        this.view = view;
        this.session = session;
    }

    @Override
    public void onCompleted(GraphUser user, Response response) {
        // A response for a session that is no longer the active one, or one without a user, leaves
        // the view unchanged.
        if ((this.session == Session.getActiveSession()) && (user != null)) {
            this.view.statusText = this.view.getContext().getString(R.string.friends_facebook_connected_as_format, user.getName());
            this.view.updateIcon();
        }
    }
}
