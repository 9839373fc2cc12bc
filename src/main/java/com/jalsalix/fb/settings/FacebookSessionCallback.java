/*
 * Reacts to Facebook session state changes for the settings screen. Once the session is open it
 * restyles the sharing status screen, titles it as in progress, uploads the user data and requests
 * permissions, then unregisters itself. A failed login logs the error, shows a failure title and
 * also unregisters.
 */
package com.jalsalix.fb.settings;

import android.graphics.Color;
import android.preference.PreferenceScreen;

import com.facebook.Session;
import com.facebook.SessionState;
import com.jalsalix.fb.R;

import galralio.Logger;

class FacebookSessionCallback implements Session.StatusCallback {
  final SettingsFragment fragment;

  FacebookSessionCallback(SettingsFragment fragment_) {
    fragment = fragment_;
  }

  @Override
  public void call(Session session, SessionState state, Exception exception) {
    // Only this branch and the login-failed branch call session.removeCallback(this). Every other state is
    // ignored.
    if (session.isOpened()) {
      Logger.debug(SettingsFragment.TAG, "Received active facebook session");

      // UI changes are skipped when the fragment is detached, but the upload and permission
      // request below still run.
      if (fragment.isAdded()) {
        PreferenceScreen preferenceScreen = fragment.getPreferenceScreen();
        if (preferenceScreen != null) {
          //get a handle to the facebook status screen so we can re-style the dialog box
          PreferenceScreen facebookStatusScreen = (PreferenceScreen) preferenceScreen.findPreference(
                  fragment.getString(R.string.prefs_sharing_facebook));

          if (facebookStatusScreen != null) {

            fragment.styleScreenDialog(facebookStatusScreen, facebookStatusScreen);

            // The dialog may be null if the status screen has not been opened, so the white
            // background is applied only when one exists.
            if (facebookStatusScreen.getDialog() != null) {
              facebookStatusScreen.getDialog().getWindow().getDecorView().setBackgroundColor(Color.WHITE);
            }

            fragment.facebookStatusPreference.setTitle(fragment.getString(R.string.pref_sharing_in_progress));
          }
        }
      }

      fragment.uploadFacebookUserData(session);

      fragment.requestFacebookPermissions(session);

      // Removing the callback after handling means later state changes on this session do not
      // trigger another upload.
      session.removeCallback(this);
    } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
      Logger.error(SettingsFragment.TAG, "Could not log in " + state.name() + " " + session, exception);

      if (fragment.isAdded()){
        fragment.facebookStatusPreference.setTitle(fragment.getResources().getString(R.string.pref_sharing_facebook_login_failed));
      }

      session.removeCallback(this);
    }
  }
}
