/*
 * Receives the Facebook graph user for FacebookFragment and links that account on the server: it
 * records a Facebook network row and sends a social-network update whose reply goes to the
 * fragment's upload listeners. A reply for a session that is no longer active, one without a user,
 * or one after the fragment has lost its activity does nothing.
 */
package com.jalsalix.fb.friends;

import android.app.Activity;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.SocialNetworksContract;

import galralio.Logger;
import galralio.SocialNetworkRequests;
import galralio.SocialNetworkUpdate;
import galralio.TextBlanks;

class FacebookUserCallback implements Request.GraphUserCallback
{

    final FacebookFragment fragment;
    final Session session;


    FacebookUserCallback(FacebookFragment fragment, Session session)
    {
        this.fragment = fragment;
        this.session = session;
    }


    @Override
    public void onCompleted(GraphUser user, Response response)
    {
        Logger.info(FacebookFragment.TAG, "GraphUserCallback onCompleted: started");
        Session currentSession = Session.getActiveSession();

        // A reply for any session other than the one Session.getActiveSession() returns now is ignored.
        if (session == currentSession)
        {
            Activity activity = fragment.getActivity();
            if (user == null || activity == null)
            {
                return;
            }

            // here we have a graph user so update nsl
            if (ProfileStore.getAccount(activity) != null)
            {
                // Linking needs a stored account; without one only a warning is logged.
                Logger.info(FacebookFragment.TAG, "Call update endpoint to link to facebook");
                // The update carries the session's access token in name, the graph user id in id,
                // the string "facebook" in token and enabled set to true.
                SocialNetworkUpdate update = new SocialNetworkUpdate();
                update.name = session.getAccessToken();
                update.id = user.getId();
                update.token = "facebook";
                update.enabled = true;

                String token = AccountTokens.peekAuthToken(fragment.getActivity());

                Logger.info(FacebookFragment.TAG, "Update DB facebook linked and dirty = true");
                // Both the row insert and the server call need the auth token; with a null token
                // neither happens and only a warning is logged.
                if (token != null && !TextBlanks.isBlank(update.token))
                {
                    // UploadResponseListener later clears this row's dirty flag, and
                    // UploadErrorListener clears both its dirty and linked flags.
                    SocialNetworksContract.insertNetwork(fragment.getActivity().getContentResolver
                            (), update.token, token, "facebook",
                            true, true);
                }

                if (token != null)
                {
                    SocialNetworkRequests.sendSocialUpdate(fragment.getActivity(), update, token,
                            fragment.uploadListener, fragment.uploadErrorListener);
                } else
                {
                    Logger.warn(FacebookFragment.TAG, "access token is null ");
                }
            } else
            {
                Logger.warn(FacebookFragment.TAG, "Could not start link social network, no accounts " +
                        "found");
            }
        }

    }

}
