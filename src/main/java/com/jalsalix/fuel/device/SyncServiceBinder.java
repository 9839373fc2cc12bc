package com.jalsalix.fuel.device;

import android.os.Handler;
import android.os.IBinder;

/**
 * Extends IBinder so it can be returned from a bind. Each observer is added together with the
 * Handler it is paired with.
 */
public interface SyncServiceBinder extends IBinder {
    public void stop();

    public void connect(final BandConnection device);

    public void removeListener(final SyncListener listener);

    /**
     * Sends the current sync status to listener once; addListener keeps it told until removed.
     */
    public void requestUpdates(final SyncListener listener, final Handler handler);

    public DeviceSyncService.DailyActivityTotals getDailyActivityTotals();

    public void addListener(final SyncListener listener, final Handler handler);

    public void disconnect();
}
