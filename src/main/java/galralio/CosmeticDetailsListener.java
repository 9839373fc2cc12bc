package galralio;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.nikerf.data.Hardware;
import com.jalsalix.nikerf.data.listener.HardwareListener;

class CosmeticDetailsListener extends HardwareListener {
    final CosmeticDetailsFetcher fetcher;

    CosmeticDetailsListener(CosmeticDetailsFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Called when Hardware information is received from the device
     * @param status status code, 0 on success
     * @param hw Hardware instance
     * @return the result of posting the outcome
     */
    @Override
    public boolean onHardware(int status, Hardware hw) {
        boolean result;
        // Success needs both status 0 and a Hardware object. Only bandColor is passed on; the rest
        // of the Hardware is dropped.
        if (status == 0 && hw != null) {
            result = DeviceConnection.postResult(this.fetcher.owner,
                                                      this.fetcher.resultListener,
                                                      hw.bandColor,
                                                      this.fetcher.handler);
        } else {
            // Any nonzero status or a null Hardware gives the same generic DeviceError.
            result = DeviceConnection.postError(this.fetcher.owner,
                                                     this.fetcher.callback,
                                                     new DeviceError(),
                                                     this.fetcher.handler);
        }
        return result;
    }
}
