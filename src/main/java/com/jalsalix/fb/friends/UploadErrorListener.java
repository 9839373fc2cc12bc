/*
 * Undoes a failed Facebook link for FacebookFragment: it closes the active Facebook session and
 * clears its token, marks the local Facebook network row neither dirty nor linked, leaves the
 * screen, and shows a failure toast if the fragment is still visible.
 */
package com.jalsalix.fb.friends;

import android.content.ContentResolver;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.jalsalix.fb.R;
import com.jalsalix.social.data.SocialNetworksContract;

import galralio.Logger;

class UploadErrorListener implements Response.ErrorListener
{

    final FacebookFragment fragment;

    UploadErrorListener(FacebookFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        Logger.warn(FacebookFragment.TAG, "Error response from uploading social network  " + error
                .getMessage());

        String networkName = "facebook";

        Logger.info(FacebookFragment.TAG, "Close facebook session because endpoint call failed");
        Session session = Session.getActiveSession();

        // An already closed session is left as it is; a session in any other state is closed and
        // its token information cleared.
        if (session != null && !session.getState().equals(SessionState.CLOSED))
        {
            session.closeAndClearTokenInformation();
        }

        if (fragment.getActivity() != null)
        {
            ContentResolver resolver = fragment.getActivity().getContentResolver();
            // The network row is looked up by name for each flag; both resets reverse the linked,
            // dirty row that FacebookUserCallback inserted.
            SocialNetworksContract.setDirtyFlag(resolver, SocialNetworksContract
                    .lookupNetworkId(resolver, networkName), false);
            SocialNetworksContract.setLinkedFlag(resolver, SocialNetworksContract
                    .lookupNetworkId(resolver, networkName), false);
            fragment.getActivity().onBackPressed();
        }

        if (fragment.isVisible())
        {
            String failure = fragment.getString(R.string.pref_sharing_facebook_upload_failed);
            Toast.makeText(fragment.getActivity(), failure, Toast.LENGTH_SHORT).show();
        }
    }

}
