package galralio;

import com.jalsalix.nikerf.data.SessionNotification;

/**
 * Forwards each SessionUpdate notification to the subscriber.
 */
class SessionNotificationListener implements com.jalsalix.nikerf.data.listener.SessionNotificationListener {

    final RegisterSessionNotificationsTask task;

    SessionNotificationListener(RegisterSessionNotificationsTask task) {
        this.task = task;
    }

    @Override
    public boolean onReceive(int status, SessionNotification notification) {
        if (status == 0) {
            return task.owner.postResult(task.listener, notification, task.handler);
        }
        // As with activity notifications, a failed status is only logged.
        Logger.warn(DeviceConnection.TAG, "Session notification listener returned a status of: " + status);
        return true;
    }
}
