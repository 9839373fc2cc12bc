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

    public void removeObserver(final SyncListener listener);

    public void addObserver(final SyncListener listener, final Handler handler);

    public DeviceSyncService.DailyActivityTotals getStatus();

    public void replaceObserver(final SyncListener listener, final Handler handler);

    public void disconnect();
}
