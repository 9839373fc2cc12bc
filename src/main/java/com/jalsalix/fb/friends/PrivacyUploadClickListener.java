/*
 * Starts switching the global privacy to SOCIAL when the private user button is clicked. With a
 * network and a stored auth token, it shows the progress overlay and calls uploadPrivacy with the
 * fragment's success and error listeners. Those listeners hide the overlay again.
 */
package com.jalsalix.fb.friends;

import android.view.View;
import android.widget.Toast;

import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.R;

import galralio.Logger;
import galralio.NetworkUtils;

class PrivacyUploadClickListener implements View.OnClickListener
{
	final FriendsLeaderboardFragment fragment;

	PrivacyUploadClickListener(final FriendsLeaderboardFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view)
	{
		if (NetworkUtils.isNetworkAvailable(fragment.getActivity()))
		{
			fragment.progressLayout.setVisibility(View.VISIBLE);
			final String token = AccountTokens.peekAuthToken(fragment.getActivity());
			// Without a token no request is sent, so the overlay shown above is hidden here and a
			// failure toast appears, but only while the fragment is visible.
			if (token != null)
			{
				fragment.settingsClient.uploadPrivacy("SOCIAL", token,
						fragment.privacySuccessListener, fragment.privacyErrorListener);
			}
			else
			{
				Logger.error(FriendsLeaderboardFragment.TAG, "Can't make request. Auth token null");
				if (fragment.isVisible())
				{
					fragment.progressLayout.setVisibility(View.GONE);
					Toast.makeText(fragment.getActivity(), fragment.getString(R.string.prefs_account_privacy_upload_failed_network),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		else if (fragment.isVisible())
		{
			Toast.makeText(fragment.getActivity(), fragment.getString(R.string.prefs_account_privacy_upload_no_network_connectivity),
					Toast.LENGTH_SHORT).show();
		}
	}
}
