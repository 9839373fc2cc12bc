package galralio;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncJsonParser {

    /**
     * get a set of contentvalues so that we can dump them directly in the sql db.
     * @param friendsResponse retrieved from async json query
     * @return an array of ContentValues containing info for the db, or null if there are no friends.
     * @throws JSONException if somethings wrong
     */
    public static ContentValues[] parseFriends(JSONObject friendsResponse) throws JSONException {
        ContentValues[] friendValues;

        JSONArray friends = friendsResponse.optJSONArray("friends");
        // A missing "friends" array gives null, which the downloader treats as the last page. An
        // empty array gives a zero-length array instead.
        if (friends==null) {
            // no friends
            friendValues = null;
        } else {
            ArrayList<ContentValues> values = new ArrayList<ContentValues>();
            for (int i=0;i<friends.length();i++) {
                JSONObject friend = friends.getJSONObject(i);
                ContentValues friendValue = new ContentValues();
                // Required fields use getString and getJSONArray. One friend missing any of them
                // throws JSONException, and the whole page is dropped.
                friendValue.put("upmid", friend.getString("upmId"));
                friendValue.put("screen_name", friend.getString("name"));
                friendValue.put("first_name", friend.getString("firstName"));
                friendValue.put("last_name", friend.getString("lastName"));
                friendValue.put("apps_used_bitmask", parseSportActivities(friend.getJSONArray(
                        "sportActivity"
                )));

                // Every downloaded friend is stored with status 0.
                friendValue.put("friend_status", 0);
                // optString gives "" for a missing avatar, so no picture column is written.
                String avatar = friend.isNull("avatar") ? null : friend.optString("avatar");
                if (!TextUtils.isEmpty(avatar))
                    friendValue.put("profile_picture_uri", avatar);
                values.add(friendValue);
            }
            friendValues = values.toArray(new ContentValues[values.size()]);
        }
        return friendValues;
    }

    /**
     * Retrieve the scores there are to display on the checkin screen.
     * @param composeLeaderboardResponse retrieved from the async json query
     * @return an array of ContentValues containing the results for the db.
     * @throws JSONException if shit is not how i expect it. then we failed somewhere.
     */
    public static ContentValues[] parseLeaderboard(JSONObject composeLeaderboardResponse, String column) throws JSONException {
        // A missing "leaderboardDetail" throws rather than returning an empty array.
        JSONArray leaderboardObrejen = composeLeaderboardResponse.getJSONArray("leaderboardDetail");
        ArrayList<ContentValues> results = new ArrayList<ContentValues>();
        for (int i=0; i<leaderboardObrejen.length(); i++) {
            JSONObject user = leaderboardObrejen.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("upmid", user.getString("upmid"));
            // The score goes into whichever column the caller names, so one parser serves all four
            // periods.
            values.put(column, user.getInt("score"));
            values.put("last_activity_timestamp", user.getLong("lastActivityDate"));
            values.put("totals_updated_timestamp", user.getLong("lastSyncDate"));
            results.add(values);
        }
        return results.toArray(new ContentValues[results.size()]);
    }

    /**
     * Names are matched ignoring case and ORed in, so repeats are harmless and unknown names are
     * ignored. GALRALIO is 1, RUNNING 4, BASKETBALL 8 and TRAINING 0x10, so ["GalraLio",
     * "RUNNING"] gives 5.
     */
    public static int parseSportActivities(JSONArray rawSportActivities) throws JSONException {
        int outActivities = 0;
        for (int i=0;i<rawSportActivities.length();i++) {
            String strActivity = rawSportActivities.getString(i);
            if ("GALRALIO".equalsIgnoreCase(strActivity)) {
                outActivities |= 1;
            } else if ("BASKETBALL".equalsIgnoreCase(strActivity)) {
                outActivities |= 8;
            } else if ("RUNNING".equalsIgnoreCase(strActivity)) {
                outActivities |= 4;
            } else if ("TRAINING".equalsIgnoreCase(strActivity)) {
                outActivities |= 0x10;
            }
        }
        return outActivities;
    }
}
