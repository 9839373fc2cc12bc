/*
 * Handles the server's reply to the Facebook social-network update. When the reply names the
 * facebook network it reloads the friends list and clears the local row's dirty flag; otherwise it
 * shows a failure toast. Nothing happens once the fragment has lost its activity.
 */
package com.jalsalix.fb.friends;

import android.content.ContentResolver;
import android.widget.Toast;

import com.android.volley.Response;
import com.jalsalix.fb.R;
import com.jalsalix.social.data.SocialNetworksContract;

import galralio.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class UploadResponseListener implements Response.Listener<JSONObject>
{

    final FacebookFragment fragment;

    UploadResponseListener(FacebookFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void onResponse(JSONObject json)
    {
        Logger.info(FacebookFragment.TAG, "Uploading social network to endpoint");
        if (this.fragment.getActivity() != null)
        {
            try
            {
                // The reply must hold a SocialConnectionInfo object with userId and network
                // strings; if any is missing, getJSONObject or getString throws and the catch
                // below reports the failure.
                JSONObject object = json.getJSONObject("SocialConnectionInfo");
                String userId = object.getString("userId");
                String type = object.getString("network");

                if ("facebook".equals(type))
                {
                    // Reloading sends the same friends request as onResume; the dirty flag is
                    // cleared whether or not that request later succeeds.
                    this.fragment.loadFacebookFriends();

                    ContentResolver resolver = this.fragment.getActivity().getContentResolver();
                    SocialNetworksContract.setDirtyFlag(resolver,
                            SocialNetworksContract.lookupNetworkId(resolver, "facebook"), false);
                } else
                {
                    Logger.warn(FacebookFragment.TAG, "Uploading social network failed");
                    String failure =
                            this.fragment.getString(R.string.pref_sharing_facebook_upload_failed);
                    Toast.makeText(this.fragment.getActivity(), failure, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException exc)
            {
                Logger.warn(FacebookFragment.TAG, "JSONException uploading social network: " + exc
                        .getMessage());

                // Here the toast needs the fragment to be visible, while the non-facebook branch
                // shows it whenever the activity exists.
                if (this.fragment.isVisible())
                {
                    String failure =
                            this.fragment.getString(R.string.pref_sharing_facebook_upload_failed);
                    Toast.makeText(this.fragment.getActivity(), failure, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
