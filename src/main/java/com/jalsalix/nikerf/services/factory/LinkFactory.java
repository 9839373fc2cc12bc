/*
 * Builds a logical link for a device; callers treat null as none.
 */
package com.jalsalix.nikerf.services.factory;

import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.link.NikeLogicalLink;

public interface LinkFactory {

    NikeLogicalLink create(NikeDevice device);
}
