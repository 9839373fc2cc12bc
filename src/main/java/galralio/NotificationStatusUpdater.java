package galralio;

import android.content.ContentValues;
import android.content.Context;

import com.jalsalix.social.data.NotificationsContract;

public class NotificationStatusUpdater {
    /**
     * Begins an asynchronous update that marks unread notifications as read
     */
    public static void markNotificationsRead(Context context){
        // Every notification at status 0 becomes 1, dirty so that the next social sync uploads the
        // read marks. Token -1 and a null cookie are passed, and the handler has no completion
        // override, so the result is not observed.
        ContentValues values = new ContentValues();
        values.put("notification_status", 1);
        values.put("dirty", true);
        String selection = "notification_status" + " = ? ";
        String[] selectionArgs = { Integer.toString(0) };
        StatusUpdateQueryHandler handler = new StatusUpdateQueryHandler(context.getContentResolver());
        handler.startUpdate(-1, null, NotificationsContract.NOTIFICATIONS_URI, values, selection, selectionArgs);
    }
}
