package galralio;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.nikerf.data.BatteryState;
import com.jalsalix.nikerf.data.listener.BatteryStateListener;

class BatteryInfoListener implements BatteryStateListener {
    final BatteryInfoFetcher fetcher;

    BatteryInfoListener(BatteryInfoFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Called when battery state is received from the device
     * @param status status code, 0 on success
     * @param data BatteryState instance with battery state info.
     * @return the result of posting the outcome
     */
    @Override
    public boolean onReceive(int status, BatteryState data) {
        return this.handleBatteryState(status, data);
    }

    public boolean handleBatteryState(int status, BatteryState state) {
        boolean result;
        // Only chargePct is passed to the success callback. A null state is handled like a failing
        // status.
        if (status == 0 && state != null) {
            // The boolean returned is whatever posting the outcome returned, for both the success
            // and the error path.
            result = DeviceConnection.postResult(this.fetcher.owner,
                                                      this.fetcher.resultListener,
                                                      state.chargePct,
                                                      this.fetcher.handler);
        } else {
            result = DeviceConnection.postError(this.fetcher.owner,
                                                     this.fetcher.callback,
                                                     new DeviceError(),
                                                     this.fetcher.handler);
        }
        return result;
    }
}
