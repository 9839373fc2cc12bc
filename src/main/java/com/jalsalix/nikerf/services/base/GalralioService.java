/*
 * Abstract service bound to one NikeLogicalLink that must also implement NikeRfListeners, adding
 * no state or behavior of its own.
 */
package com.jalsalix.nikerf.services.base;

import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;

import galralio.NikeRfListeners;

abstract public class GalralioService extends NikeService implements NikeRfListeners {

	/**
	 * NikeService stores the link for every queued request and starts the service in INVOKE mode.
	 */
	public GalralioService(NikeLogicalLink link) {
		super(link);
	}

}
