/*
 * Converts a notifications-service response into FriendInviteNotification items and checks its
 * header success flag. Unlike the friends parser, it lets JSONException reach the caller, so one
 * malformed entry fails the whole call instead of yielding a partial list.
 */
package galralio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for json from Notifications service
 */
public class NotificationsParser {

    public static List<FriendInviteNotification> parseNotifications(JSONObject object) throws JSONException {
        ArrayList<FriendInviteNotification> notifications = new ArrayList<>();

        JSONArray array = object.getJSONArray("notificationList");
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject notificationObject = array.getJSONObject(i);

                JSONObject templateParams = notificationObject.getJSONObject("templateParams");
                String status = notificationObject.getString("status");

                // A missing or JSON-null avatarUrl is stored as a Java null; every other field
                // read here is required and throws when absent.
                FriendInviteNotification notification = new FriendInviteNotification.Builder()
                        .reset()
                        .setFromUpmId(notificationObject.getString("fromUpmId"))
                        .setId(notificationObject.getString("id"))
                        .setFirstName(templateParams.getString("userFirstName"))
                        .setLastName(templateParams.getString("userLastName"))
                        .setDisplayName(templateParams.getString("userDisplayName"))
                        .setAvatarUrl(templateParams.isNull("avatarUrl") ? null : templateParams.optString("avatarUrl"))
                        .setReadStatus(parseReadStatus(status))
                        .setCreated(notificationObject.getString("created"))
                        .build();
                notifications.add(notification);
            }
        }
        return notifications;
    }

    /**
     * Maps "READ" in any letter case to 1 and anything else, including null, to 0; for example
     * "read" gives 1, "UNREAD" gives 0.
     */
    static int parseReadStatus(String status) {
        return "READ".equalsIgnoreCase(status) ? 1 : 0;
    }

    /**
     * Same path as the friends parser's header check, but a missing field throws instead of
     * returning false.
     */
    public static boolean isSuccessful(JSONObject object) throws JSONException {
        JSONObject serviceResponse = object.getJSONObject("serviceResponse");
        JSONObject header = serviceResponse.getJSONObject("header");
        return header.getString("success").equalsIgnoreCase("true");
    }

}
