package com.jalsalix.nikerf.services;

import com.jalsalix.nikerf.CommunicationStateListener;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.NikeRoute;
import com.jalsalix.nikerf.data.Authentication;
import com.jalsalix.nikerf.data.NikeData;
import com.jalsalix.nikerf.data.listener.AuthenticationListener;
import com.jalsalix.nikerf.data.listener.DataListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;

/**
 * Base for all services; every call goes through the single mLink passed at construction.
 */
public abstract class NikeService implements CommunicationStateListener, AuthenticationListener {
	
	private static final String ZONE= "Service";
	private static final String TAG = NikeService.class.getSimpleName();

	public enum Mode {
		INVOKE, QUERY;
	};
	
	public enum NotificationAction {
		HANDLE,  //Indicates that the services wants to handle notifications
		HANDLE_EXCLUSIVE,  //Indicates that the services wants to handle notifications exclusively
		NOT_HANDLED;  //Indicates that this service does not use notifications
	};
	
	/**
	 * Public and final, so the link is fixed for the service's lifetime.
	 */
	public final NikeLogicalLink mLink;
	private Mode mMode;

	/**
	 * Gets the mode.
	 * @return The mode. This will be either INVOKE or QUERY.
	 */
	public Mode getMode() {
		return mMode;
	}

	/**
	 * Sets the mode.
	 * @param mode The mode to be assigned.
	 */
	public void setMode(Mode mode) {
		mMode = mode;
	}
	
	/**
	 * NikeService constructor.
	 * @param link Nike Logical Link.
	 */
	public NikeService(NikeLogicalLink link) {
		mLink = link;
		// Services start in INVOKE mode until setMode changes it.
		mMode = Mode.INVOKE;
	}

	/**
	 * Clean up any resources.
	 */
	public void close() { };

	/**
	 * Register for notifications of a given type for this service.
	 * @param interest The type of notification to register for.
	 * @param listener the DataListener registered.
	 * @return always true.
	 */
	public boolean registerForNotifications(NikeConstants.NotificationType interest, DataListener<? extends NikeData> listener) {
		// In QUERY mode nothing is registered, yet true is still returned.
		if(mMode == Mode.INVOKE){
			mLink.registerNotificationListener(new NikeRoute(interest, defaultNotificationAction(), listener));
		}
		return true;
	}

	/**
	 * Unregister for notifications of a given type for this service.
	 * @param interest The type of notification to unregister for.
	 * @param listener the DataListener to be unregistered.
	 * @return always true.
	 */
	public boolean unregisterForNotifications(NikeConstants.NotificationType interest, DataListener<? extends NikeData> listener) {
		if(mMode == Mode.INVOKE){
			mLink.unregisterNotificationListener(new NikeRoute(interest, defaultNotificationAction(), listener));
		}
		return true;
	}

	/**
	 * Asks the NikeLink to queue this request.
	 * @param request The request to be queued.
	 */
	final public void sendRequest(NikeRequest request) {
		// Queued whatever the mode is.
		mLink.queueRequest(request);
	}

	/**
	 * Gets the default notification action for this service.
	 * @return The default notification action.
	 */
	abstract protected NotificationAction defaultNotificationAction();

	/**
	 * Gets the default API action for this service.
	 * @return The default API action.
	 */
	protected boolean defaultAPIAction() {
		// Stubs in subclasses return this: true in INVOKE and false in QUERY, without sending
		// anything.
		return getMode() != Mode.QUERY;
	}

	/*
	 * Stub onReceive method required by the AuthenticationListener
	 */
	@Override
	public boolean onReceive(int requestId, Authentication response) {
		// The response is not used here; subclasses that authenticate override this.
		return false;
	}

}
