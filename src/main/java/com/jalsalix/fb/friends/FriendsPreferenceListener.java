/*
 * Watches shared preference changes while the fragment is resumed. For a privacy key, it re-reads
 * the global privacy from ProfileStore to pick the flipper child, restarts loader 0 when the value
 * is not PRIVATE, then rebuilds the options menu.
 */
package com.jalsalix.fb.friends;

import android.content.SharedPreferences;

import com.jalsalix.profile.data.ProfileStore;

import java.util.Arrays;

class FriendsPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
	final FriendsLeaderboardFragment fragment;

	FriendsPreferenceListener(final FriendsLeaderboardFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
	{
		// Keys outside PRIVACY_KEYS are ignored, and so is a null key.
		if (Arrays.asList(FriendsLeaderboardFragment.PRIVACY_KEYS).contains(key))
		{
			if ("PRIVATE".equals(
					ProfileStore.getGlobalPrivacy(fragment.getActivity())))
			{
				fragment.flipper.setDisplayedChild(3);
			}
			else
			{
				fragment.flipper.setDisplayedChild(1);
				fragment.getLoaderManager().restartLoader(0, null, fragment);
			}
			fragment.getActivity().invalidateOptionsMenu();
		}
	}
}
