package com.jalsalix.nikerf.services;

import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.NikeRoute;
import com.jalsalix.nikerf.data.NikeData;
import com.jalsalix.nikerf.data.listener.DataListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;

/**
 * The DualLinkNikeService class is for services that use a primary and a secondary link.
 */
abstract public class DualLinkNikeService extends NikeService {
	
	private static final String TAG = DualLinkNikeService.class.getSimpleName();

	/**
	 * Only notification routes and sendRequestToSecondary use this link; sendRequest still goes to
	 * the primary.
	 */
	private NikeLogicalLink mSecondaryLink;

	/**
	 * DualLinkNikeService constructor.
	 * @param primaryLink Most service traffic will go through this link.
	 * @param secondaryLink Some service traffic will go through this link.
	 */
	public DualLinkNikeService(NikeLogicalLink primaryLink, NikeLogicalLink secondaryLink) {
		super(primaryLink);
		this.mSecondaryLink = secondaryLink;
	}

	@Override
	public boolean registerForNotifications(NikeConstants.NotificationType notificationType, DataListener<? extends NikeData> listener) {
		// QUERY mode registers on neither link, yet true is returned anyway.
		if(getMode() != Mode.QUERY){
			super.registerForNotifications(notificationType, listener);
			// A separate route is built for each link, so the same type and listener are
			// registered on both.
			mSecondaryLink.registerNotificationListener(new NikeRoute(notificationType, defaultNotificationAction(), listener));
		}

		return true;
	}

	/**
	 * Sends a request via the secondary NikeLink.
	 * @param req NikeRequest object to be sent.
	 */
	protected void sendRequestToSecondary(NikeRequest req) {
		// There is no mode check here, unlike the notification methods.
		mSecondaryLink.queueRequest(req);
	}

	@Override
	public boolean unregisterForNotifications(NikeConstants.NotificationType notificationType, DataListener<? extends NikeData> listener) {
		if(getMode() != Mode.QUERY){
			super.unregisterForNotifications(notificationType, listener);
			mSecondaryLink.unregisterNotificationListener(new NikeRoute(notificationType, defaultNotificationAction(), listener));
		}
		return true;
	}

}
