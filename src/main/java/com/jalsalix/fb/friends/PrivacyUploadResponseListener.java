/*
 * Handles the privacy upload reply by reading serviceResponse.header.success. On success it hides
 * the progress overlay, stores SOCIAL as the global privacy through ProfileStore and requests a
 * social sync. A false flag shows the server's own message, and malformed JSON shows a generic
 * network failure toast.
 */
package com.jalsalix.fb.friends;

import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.sync.SocialSyncAdapter;

import galralio.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class PrivacyUploadResponseListener implements Response.Listener<JSONObject>
{
	final FriendsLeaderboardFragment fragment;

	PrivacyUploadResponseListener(final FriendsLeaderboardFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onResponse(final JSONObject response)
	{
		Logger.info(FriendsLeaderboardFragment.TAG, "Uploading privacy to NSL to: SOCIAL");
		try
		{
			final JSONObject header = response.getJSONObject("serviceResponse").getJSONObject("header");
			// A missing serviceResponse, header or success key throws JSONException, which lands
			// in the catch block below.
			if (header.getBoolean("success"))
			{
				Logger.info(FriendsLeaderboardFragment.TAG, "Successfully updated privacy in NSL to:SOCIAL");
				fragment.progressLayout.setVisibility(View.GONE);
				ProfileStore.setGlobalPrivacy(fragment.getActivity(), "SOCIAL");
				SocialSyncAdapter.requestSocialSync(fragment.getActivity());
			}
			else
			{
				// optString yields an empty string when message is absent, while a missing
				// errorCodes or ServiceError object throws and falls through to the catch block.
				final String errorMessage = header.getJSONObject("errorCodes").getJSONObject("ServiceError").optString("message");
				Logger.error(FriendsLeaderboardFragment.TAG, "Error uploading privacy in NSL: " + errorMessage);
				if (fragment.isVisible())
				{
					fragment.progressLayout.setVisibility(View.GONE);
					Toast.makeText(fragment.getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (JSONException e)
		{
			Logger.error(FriendsLeaderboardFragment.TAG, "JSONException uploading privacy in NSL: " + e.getMessage());
			if (fragment.isVisible())
			{
				fragment.progressLayout.setVisibility(View.GONE);
				Toast.makeText(fragment.getActivity(), fragment.getString(R.string.prefs_account_privacy_upload_failed_network),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
