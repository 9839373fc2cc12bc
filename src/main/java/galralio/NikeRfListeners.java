/*
 * ConfigListener adds nothing to UntypedListener, and LinkParametersListener fixes DataListener's
 * type to LinkParameters.
 */
package galralio;

import com.jalsalix.nikerf.data.listener.DataListener;
import com.jalsalix.nikerf.data.listener.UntypedListener;
import com.jalsalix.nikerf.protocol.impl.LinkParameters;

public interface NikeRfListeners {

    public interface ConfigListener extends UntypedListener {
    }

    public interface LinkParametersListener extends DataListener<LinkParameters> {
    }
}
