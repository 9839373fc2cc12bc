/*
 * Handles the Facebook user lookup for the settings screen. If the session is still the active one
 * and a user came back, it stores the user's name in the fragment and builds a social network
 * update. It then records the link in the local social networks table and sends the update to the
 * server with the account's auth token, reporting through the fragment's link listeners.
 */
package com.jalsalix.fb.settings;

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

class FacebookUserCallback implements Request.GraphUserCallback {
  final SettingsFragment fragment;
  final Session session;

  FacebookUserCallback(SettingsFragment fragment_, Session session_) {
    fragment = fragment_;
    session = session_;
  }

  @Override
  public void onCompleted(GraphUser user, Response response) {
    // Results for a session that is no longer active, or with no user, are dropped silently.
    if ((session == Session.getActiveSession()) && (user != null)) {
      fragment.pendingValue = user.getName();

      final Activity activity = fragment.getActivity();
      if (activity == null) return;

      if (ProfileStore.getAccount(activity) == null) {
        Logger.warn(SettingsFragment.TAG, "Could not start link social network, no accounts found");
        return;
      }

      SocialNetworkUpdate update = new SocialNetworkUpdate();
      update.name = session.getAccessToken();
      update.id = user.getId();
      update.token = "facebook";
      update.enabled = true;

      String PSB_tokens = AccountTokens.peekAuthToken(activity);

      Logger.debug(SettingsFragment.TAG, "Update DB facebook linked and dirty = true");

      // The local insert and the server request both need the account token; token is set to a
      // fixed non-blank value just above, so the blank check passes here.
      if (PSB_tokens != null && !TextBlanks.isBlank(update.token)) {
        SocialNetworksContract.insertNetwork(fragment.getActivity().getContentResolver(), update.token,
                PSB_tokens,
                "facebook",
                true, true);
      }

      if (PSB_tokens != null) {
        SocialNetworkRequests.sendSocialUpdate(fragment.getActivity(), update, PSB_tokens, fragment.linkResponseListener, fragment.linkErrorListener);
      } else {
        Logger.warn(SettingsFragment.TAG, "access token is null ");
      }
    }
  }
}
