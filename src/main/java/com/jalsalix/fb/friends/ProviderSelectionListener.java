/*
 * Handles a choice in the provider views: with no network it only shows the no-network message.
 * Provider 1 opens FriendsFragment. Provider 0 opens FacebookFragment when no Facebook link is
 * stored, and otherwise opens a Facebook session whose state changes go to the fragment's
 * facebookSessionCallback. Other provider values do nothing.
 */
package com.jalsalix.fb.friends;

import com.facebook.Session;
import com.jalsalix.fb.FragmentHost;
import com.jalsalix.social.data.SocialNetworksContract;

import galralio.Logger;
import galralio.NetworkUtils;
import galralio.ActivityHelper;

class ProviderSelectionListener implements FriendsProviderView.ProviderListener {
	final FindFriendsFragment fragment;

	public ProviderSelectionListener(FindFriendsFragment owner) {
		fragment = owner;
	}

	@Override
	public void onProviderSelected(int provider) {
		if (NetworkUtils.isNetworkAvailable(fragment.getActivity())) {
			if (provider == 0) {
				if (!SocialNetworksContract.isLinked(fragment.getActivity().getContentResolver(), "facebook")) {
					FacebookFragment facebookFragment = new FacebookFragment();
                    ((FragmentHost) fragment.getActivity()).showFragment(facebookFragment, null);
				} else {
					Session session = Session.getActiveSession();
					// A session that exists but is neither opened nor closed is opened for read on
					// the same object; a missing, opened or closed session goes through
					// openActiveSession, which may show the login UI.
					if (session != null && !session.isOpened() && !session.isClosed()) {
						Logger.debug(fragment.logTag, "Session is not opened or closed so call openForRead");
						session.openForRead(new Session.OpenRequest(fragment.getActivity()).setCallback(
								fragment.facebookSessionCallback));
					}
					else {
						Logger.debug(fragment.logTag, "Session  open or closed so call openActiveSession");
						Session.openActiveSession(fragment.getActivity(), true, fragment.facebookSessionCallback);
					}
				}
			} else if (provider == 1) {
				FriendsFragment friendsFragment = new FriendsFragment();
                ((FragmentHost) fragment.getActivity()).showFragment(friendsFragment, null);
			}
		} else {
			ActivityHelper.showNoNetworkMessage(fragment.getActivity());
		}
	}
}
