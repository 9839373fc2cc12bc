package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on retrieving the current lifetime fuel to set
 */
class LifetimeFuelCallback implements SuccessCallback<Integer> {
    final DeviceSyncService service;
    final int fuel;
    final BandConnection connection;

    LifetimeFuelCallback(DeviceSyncService service, int fuel, BandConnection connection) {
        this.service = service;
        this.fuel = fuel;
        this.connection = connection;
    }

    /**
     * Reads the band's lifetime fuel and writes the local value only when the band holds less, so
     * the band's count never goes down. For example, band 500 and local 620 writes 620; band 700
     * or 620 with local 620 writes nothing.
     */
    @Override
    public void onSuccess(Integer data) {
        // A null reading is logged and dropped, and no write is attempted.
        if (data == null) {
            Logger.warn(DeviceSyncService.LOG_TAG, "Received null lifetime fuel from band");
            return;
        }

        //defensive programming: we don't set lifetime fuel in the band to
        //a value lower than what is returned
        if (data < fuel) {
            connection.setLifetimeFuel(fuel,
                    new LifetimeFuelSetSuccess(this),
                    new LifetimeFuelSetFailure(this), service.workHandler);
        } else {
            Logger.debug(DeviceSyncService.LOG_TAG, "Skipping lifetime fuel BiDi: " + data + " >= " + fuel);
        }
    }
}
