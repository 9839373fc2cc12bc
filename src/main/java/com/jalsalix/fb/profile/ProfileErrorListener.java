package com.jalsalix.fb.profile;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ProfileErrorListener implements Response.ErrorListener {

    final ProfileDataManager owner;

    ProfileErrorListener(ProfileDataManager mgr) {
        this.owner = mgr;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any error that carries a server response, whatever its status, counts as a private
        // profile; only errors without a response are reported as errors.
        if (error == null || error.networkResponse != null) {

            // the server answered or no error was given: treat the profile as private
            owner.deliverPrivate();
        } else {
            owner.deliverError(error.toString());
        }

    }
}
