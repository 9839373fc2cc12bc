package galralio;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.nikerf.data.IntegerKeyValuePair;
import com.jalsalix.nikerf.data.listener.IntegerListener;

/**
 * Keeps the fetcher so that the reply can reach its connection, its callbacks and its handler.
 */
class DailyGoalListener implements IntegerListener {
    final DailyGoalFetcher fetcher;

    DailyGoalListener(DailyGoalFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Callback for receiving an integer from the device
     * @param status status code, 0 on success
     * @param data IntegerKeyValuePair with the current daily goal set on the device
     * @return the result of posting the outcome
     */
    @Override
    public boolean onReceive(int status, IntegerKeyValuePair data) {
        return this.handleDailyGoal(status, data);
    }

    public boolean handleDailyGoal(int status, IntegerKeyValuePair kvp) {
        boolean result;
        // A null pair is handled like a failing status, so the success callback never receives a
        // goal from a missing pair.
        if (status == 0 && kvp != null) {
            // The boolean returned is whatever postResult or postError returns.
            result = DeviceConnection.postResult(this.fetcher.owner,
                                                      this.fetcher.resultListener,
                                                      kvp.value,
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
