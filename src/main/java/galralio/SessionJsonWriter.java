package galralio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for constructing the JSON upload payload from Session objects.
 */
public class SessionJsonWriter {

    /**
     * Constructs and returns a single JSONObject from a Session Object.
     *
     * @param session Session to be converted
     * @return a JSONObject containing all of the necessary data to sync
     * @throws JSONException if the JSONObject cannot be built
     */
    public static JSONObject toJson(SessionPayload session) throws JSONException {

        JSONObject json = new JSONObject();

        json.put("type", "SESSION");
        // ActivityParser reads these two fields back with parseOffsetSeconds and
        // parseOffsetMinutes.
        json.put("timeZone", TimeFormat.formatOffset(session.timezoneOffset));
        json.put("dstOffset", TimeFormat.formatOffsetMinutes(session.dstOffset));
        json.put("startTime", session.startTime);
        json.put("duration", session.duration);
        json.put("externalId", session.externalId);
        json.put("modified", session.active);

        // The id is blank for sessions that were never uploaded.
        if (!TextBlanks.isBlank(session.name)) {
            // A present id makes SessionSyncer send a PUT update instead of a create.
            json.put("id", session.name);
        }

        // Zero totals are left out, so a total of exactly 0 (or a distance of 0.0) is never sent.
        if (session.calories != 0) {
            json.put("calories", session.calories);
        }
        if (session.fuel != 0) {
            json.put("fuel", session.fuel);
        }
        if (session.fuelRate != 0) {
            json.put("fuelRate", session.fuelRate);
        }
        if (session.steps != 0) {
            json.put("steps", session.steps);
        }
        if (session.distance != 0) {
            json.put("distance", session.distance);
        }

        if (session.summary != null) {
            json.put("summary", SummaryJsonWriter.deviceConfigToJson(session.summary));
        }

        // ActivityParser does not store com.jalsalix.untagged as a session tag, so this default reads
        // back as no tag.
        json.put("userSessionType", TextBlanks.isBlank(session.note) ? "com.jalsalix.untagged"
                : session.note);

        if (!TextBlanks.isBlank(session.label)) {
            json.put("sessionIntensity", session.label);
        }

        // originalFuel is sent only for active sessions, and active comes from the calibrated
        // column.
        if (session.active) {
            json.put("originalFuel", session.level);
        }

        if (!TextBlanks.isBlank(session.extra)) {
            json.put("timeZoneId", session.extra);
        }

        return json;

    }
}
