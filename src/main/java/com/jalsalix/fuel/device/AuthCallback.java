/*
 * Chooses the key for authenticating a band from its device info. Stored din rows for the reported
 * serial are tried one per attempt, in cursor order, using the per-device count kept by the
 * service. With no rows, a used-up list or a null din, it falls back to BLANK_KEY with retried set
 * and the count reset to 0. Every branch ends in service.requestAuth.
 */
package com.jalsalix.fuel.device;

import android.database.Cursor;

import com.jalsalix.fuel.data.DeviceTable;

import galralio.DeviceConnection;
import galralio.Logger;

class AuthCallback implements SuccessCallback<AuthResult> {

    final DeviceService service;
    final BandConnection device;

    AuthCallback(DeviceService service, BandConnection device) {
        this.service = service;
        this.device = device;
    }

    @Override
    public void onSuccess(AuthResult result) {

        // A device with no recorded count starts at row 0.
        Integer authAttempts = service.authAttempts.get(device);
        if (authAttempts == null) {
            authAttempts = 0;
        }

        // Rows are looked up by the serial in this result, not by the device object.
        Cursor dinCursor = DeviceTable.queryDinBySerial(service.getContentResolver(), result.serialNumber);

        if (dinCursor == null) {
            Logger.debug(DeviceService.TAG, "Using legacy auth token");
            service.requestAuth(device, DeviceConnection.BLANK_KEY, true, 0);
        }
        else {
            try {
                if (dinCursor.getCount() == 0) {
                    Logger.debug(DeviceService.TAG, "Using legacy auth token");
                    service.requestAuth(device, DeviceConnection.BLANK_KEY, true, 0);
                } else if (authAttempts < dinCursor.getCount()) {
                    dinCursor.moveToPosition(authAttempts);
                    String din = dinCursor.getString(dinCursor.getColumnIndex("din"));
                    if (din != null) {
                        service.requestAuth(device, DeviceConnection.deriveKey(din), false, authAttempts + 1);
                    } else {
                        Logger.debug(DeviceService.TAG, "Using legacy auth token.  Pat was wrong");
                        service.requestAuth(device, DeviceConnection.BLANK_KEY, true, 0);
                    }
                }
                else {
                    Logger.debug(DeviceService.TAG, "Using legacy auth token");
                    service.requestAuth(device, DeviceConnection.BLANK_KEY, true, 0);
                }
            }
            finally {
                // Runs on every branch, including when requestAuth throws.
                dinCursor.close();
            }
        }
    }
}
