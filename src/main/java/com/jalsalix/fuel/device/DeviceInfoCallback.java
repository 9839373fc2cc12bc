/*
 * Second step of device registration, run when a BandConnection returns its device info after
 * SerialReceivedCallback has fetched the serial. It stamps the serial onto the AuthResult, finds
 * or creates the matching DeviceTable row, records the connection-to-row mapping in the shared
 * deviceSessions map, marks the row dirty and notifies the service. For devices flagged in
 * devicePending, it then writes the stored DIN as the BLE auth key. The outcome of that write is
 * reported through AuthTokenSetCallback and AuthKeyErrorCallback on the service's worker handler.
 */
package com.jalsalix.fuel.device;

import android.util.Log;

import com.jalsalix.fuel.data.DeviceTable;

import galralio.Logger;

class DeviceInfoCallback implements SuccessCallback<AuthResult> {
    final SerialReceivedCallback parent;
    final String serial;

    DeviceInfoCallback(SerialReceivedCallback parent, String serial) {
        this.parent = parent;
        this.serial = serial;
    }

    @Override
    public void onSuccess(final AuthResult authResult) {
        // The check is repeated here because the info request is asynchronous; a device that is
        // already registered is left untouched.
        if(this.parent.deviceService.deviceSessions.containsKey(this.parent.device)) {
            Logger.error(DeviceService.TAG, "Received serial for device that already connected " + serial);
            return;
        }

        Logger.info(DeviceService.TAG, "Received device info for device with serial number: " + serial);

        authResult.serialNumber = serial;
        long deviceId = DeviceTable.getDeviceIdBySerial(this.parent.deviceService, serial);
        // A lookup result of -1 means no row has this serial, so a stub row is inserted from the
        // device info; otherwise the existing row is refreshed.
        if(deviceId == -1) {
            Logger.info(DeviceService.TAG, "Device is unknown, creating stub.");
            deviceId = DeviceTable.insertDevice(this.parent.deviceService, authResult);

            // If the insert also yields -1, the link is dropped and no session entry is created
            // for this connection.
            if (deviceId == -1) {
                Logger.error(DeviceService.TAG, "Could not validate device, disconnecting.");
                this.parent.device.disconnect();
                return;
            }
        }
        else {
            DeviceTable.updateDevice(this.parent.deviceService, deviceId, authResult);
        }
        // The session is recorded before listeners are notified, and the dirty flag marks the row
        // as changed.
        this.parent.deviceService.deviceSessions.put(this.parent.device, deviceId);
        DeviceTable.setDirty(this.parent.deviceService.getContentResolver(), deviceId, true);
        this.parent.deviceService.notifyDeviceUpdate(this.parent.device, deviceId);

        // If this device is flagged, set its DIN as the BLE auth key
        if (this.parent.deviceService.devicePending.get(this.parent.device)) {
            String din = DeviceTable.getDinBySerial(this.parent.deviceService.getContentResolver(), serial);

            // With no DIN stored for this serial, the key write is skipped and the device stays
            // registered.
            if (din == null) {
                Logger.warn(DeviceService.TAG, "DIN is null for serial number: " + serial);
            } else {
                Log.d(DeviceService.TAG, "Din used for BLE Auth key");
                this.parent.device.setAuthKey(din,
                        new AuthTokenSetCallback(this), new AuthKeyErrorCallback(this),
                        this.parent.deviceService.workerHandler);
            }
        }
    }
}
