/*
 * Reacts to Facebook session state changes for LoginActivity. Once the session opens, it loads a
 * social login URI built from the session's access token into the web view. It then detaches
 * itself and lets handleSession request permissions. On CLOSED_LOGIN_FAILED it detaches and
 * cancels the login.
 */
package com.jalsalix.account;

import com.facebook.Session;
import com.facebook.SessionState;

import galralio.LoginRequests;
import galralio.Logger;

class SessionStatusCallback implements Session.StatusCallback {
    final LoginActivity activity;

    SessionStatusCallback(LoginActivity activity) {
        this.activity = activity;
    }


    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // Any other state is ignored, and the callback stays registered for the next change.
        if (session != null && session.isOpened()) {
            Logger.debug(LoginActivity.logTag, "Received active session, sending token to SLR");
            activity.webView.loadUrl(
                    LoginRequests.buildSocialLoginUri("facebook", session.getAccessToken(), activity.webAuthority).toString());
            session.removeCallback(this);
            activity.handleSession(session);
        } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
            Logger.error(LoginActivity.logTag, "Could not log in " + state.name() + " " + session, exception);
            session.removeCallback(this);
            activity.cancelLogin();
        }
    }
}
