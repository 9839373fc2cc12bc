/*
 * Builds start and end times on the current date from the requested hours and sends them to the
 * device's MetricsService. EnableMoveReminderListener reports success or failure to the stored
 * callbacks through the stored Handler.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.MetricsService;

import java.util.Date;

/**
 * Sets the Galralio so it will enable Move Reminders.
 */
class EnableMoveReminderTask implements Runnable {
    final DeviceConnection owner;
    /**
     * Hour of day at which the reminder window starts, applied with Date.setHours.
     */
    final int startHour;
    /**
     * Selected stop hour. The end time actually sent is one hour earlier.
     */
    final int endHour;
    final ErrorCallback callback;
    final Handler handler;
    final SuccessCallback listener;

    EnableMoveReminderTask(DeviceConnection connection, int startHour, int endHour, ErrorCallback callback, Handler handler, SuccessCallback listener) {
        this.owner = connection;
        this.startHour = startHour;
        this.endHour = endHour;
        this.callback = callback;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        Logger.debug(DeviceConnection.TAG, "setMoveReminderEnabledStartingAt:  start = " + startHour + "and stop = " + endHour);
        MetricsService ms = (MetricsService) owner.device.getService(MetricsService.class);
        if (ms != null) {
            // Both dates begin as the current time, and only hours and minutes are replaced. With
            // startHour 9 and endHour 17 the window sent is 09:00 to 16:00 today. Date.setHours is
            // lenient, so endHour 0 becomes 23:00 on the previous day.
            Date startTime = new Date();
            startTime.setHours(startHour);
            startTime.setMinutes(0);
            Date endTime = new Date();
            // the end time is set to the hour before the selected stop hour
            endTime.setHours(endHour - 1);
            endTime.setMinutes(0);
            ms.setMoveReminderEnabledStartingAt(startTime, endTime, new EnableMoveReminderListener(this));
        } else {
            // When the service is unavailable nothing is sent, and the error callback gets a
            // DeviceError naming MetricsService.
            owner.postError(callback, new DeviceError("Could not get MetricsService"), handler);
        }
    }
}
