/*
 * Receives the connected bands with their last sync timestamps, answering the query made when the
 * device service binds. Each entry is passed to the fragment's onDeviceUpdate, which stores it in
 * the map later used to pick a band to sync after calibration. Nothing is recorded once the
 * fragment is no longer added.
 */
package com.jalsalix.fb.sessions;

import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

import java.util.Iterator;
import java.util.Map;

class IntensityConnectedDevicesCallback implements SuccessCallback<Map<BandConnection, Long>>
{
    final SessionIntensityFragment.DeviceServiceConnection connection;

    IntensityConnectedDevicesCallback(SessionIntensityFragment.DeviceServiceConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public void onSuccess(Map<BandConnection, Long> map)
    {
        Logger.debug(SessionIntensityFragment.TAG, "getConnectedDevices number of devices = " + map.size());
        if (connection.fragment.isAdded())
        {
            Iterator iterator = map.entrySet().iterator();
            // Runs until the iterator is exhausted; an empty map records nothing.
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
                connection.fragment.onDeviceUpdate((BandConnection)entry.getKey(), ((Long)entry.getValue()).longValue());
            } while (true);
        }
    }
}
