/*
 * Handles a failed privacy upload. It logs the error message, and only while the fragment is
 * visible it hides the progress overlay and shows a network failure toast.
 */
package com.jalsalix.fb.friends;

import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalsalix.fb.R;

import galralio.Logger;

class PrivacyUploadErrorListener implements Response.ErrorListener
{
	final FriendsLeaderboardFragment fragment;

	PrivacyUploadErrorListener(final FriendsLeaderboardFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onErrorResponse(final VolleyError error)
	{
		Logger.error(FriendsLeaderboardFragment.TAG, "Error response from uploading privacy settings " + error.getMessage());
		// When the fragment is not visible, only the log happens and the overlay visibility stays
		// as it was.
		if (fragment.isVisible())
		{
			fragment.progressLayout.setVisibility(View.GONE);
			Toast.makeText(fragment.getActivity(), fragment.getString(R.string.prefs_account_privacy_upload_failed_network),
					Toast.LENGTH_SHORT).show();
		}
	}
}
