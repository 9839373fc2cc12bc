/*
 * Turns JSON responses from the friends service into lists of FriendItem subclasses, and reads the
 * success flag from a response header. Every method is static and keeps no state; callers pass a
 * parsed JSONObject and get a new list or flag back. The list parsers share one pattern: read an
 * item count, walk that many array entries, fill a builder per entry after reset(), and add the
 * built item. A JSONException anywhere is logged and swallowed, so the caller gets the entries
 * added before it, or an empty list, or false.
 */
package galralio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser of http response JSON from Friends Service
 */
public class FriendsResponseParser {
    private static final String TAG = FriendsResponseParser.class.getSimpleName();

    /**
     * Reads the top-level "count" and "friends" array into TaggedInvitation items; an entry is
     * marked pending when its upmId is in friendIds. The loop trusts count: with count 3 but only
     * 2 array entries, the third getJSONObject throws and the two parsed items are returned. A
     * count of zero or less gives an empty list without reading "friends".
     */
    public static List<FriendItem> parseFriends(JSONObject jObj, Set<String> friendIds) {
        List<FriendItem> result = new ArrayList<FriendItem>();
        int counter = 0;
        try {
            counter = jObj.getInt("count");
            JSONArray dataArray;
            if (counter > 0) {
                dataArray = jObj.getJSONArray("friends");
                for (int i = 0; i < counter; i++) {
                    JSONObject id = dataArray.getJSONObject(i);
                    // friendIds must not be null, since contains is called on it for every entry
                    // and a NullPointerException is not caught here.
                    boolean isFriendSuggested = friendIds.contains(id.getString("upmId"));

                    // A missing upmId, name, firstName, lastName, avatar or isFriend throws, and
                    // the list ends before this entry.
                    TaggedInvitation.Builder builder = new TaggedInvitation.Builder()
                            .reset()
                            .setUpmid(id.getString("upmId"))
                            .setScreenName(id.getString("name"))
                            .setFirstName(id.getString("firstName"))
                            .setLastName(id.getString("lastName"))
                            .setPictureUri(id.getString("avatar"))
                            .setFriend(id.getBoolean("isFriend"))
                            .setPending(isFriendSuggested);

                    // if we have tags
                    JSONArray tagsArray = id.optJSONArray("sportActivity");
                    // sport tags
                    if (tagsArray != null && tagsArray.length() > 0) {
                        // Tags are copied only when sportActivity is a non-empty array; when it is
                        // missing or not an array, optJSONArray gives null and setTags is not
                        // called.
                        String[] tags = new String[tagsArray.length()];
                        for (int t = 0; t < tagsArray.length(); t++) {
                            // Each element is cast to String; a non-string element such as a
                            // number throws ClassCastException, which the JSONException handler
                            // does not catch.
                            tags[t] = (String) tagsArray.get(t);
                        }

                        builder.setTags(tags);
                    }

                    // Each entry gets a new, reset builder, so no field carries over from the
                    // previous entry.
                    final TaggedInvitation taggedInvitation = builder.build();
                    result.add(taggedInvitation);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Could not parse JSON response", e);
        }

        return result;
    }

    /**
     * Walks serviceResponse.body.PaginatedCollection and builds a PersonProfile for each
     * returnObject entry. The id and name fields and viewerRelationship are required; imageUrl,
     * profileUrl, visibility, isViewer and isOwner fall back to optString's empty string or
     * optBoolean's false when absent.
     */
    public static List<FriendItem> parseProfiles(JSONObject jObj) {
        List<FriendItem> result = new ArrayList<FriendItem>();
        int itemCount = 0;
        try {
            JSONObject serviceResponse = jObj.getJSONObject("serviceResponse");
            JSONObject body = serviceResponse.getJSONObject("body");
            JSONObject paginatedCollection = body.getJSONObject("PaginatedCollection");
            // totalResults is used as the length of returnObject; if the array is shorter, the
            // first missing index throws and ends the list there.
            itemCount = paginatedCollection.getInt("totalResults");
            JSONArray dataArray;
            if (itemCount > 0) {
                dataArray = paginatedCollection.getJSONArray("returnObject");
                for (int i = 0; i < itemCount; i++) {
                    JSONObject profile = dataArray.getJSONObject(i);
                    PersonProfile.Builder profileBuilder = new PersonProfile.Builder().reset()
                            .setId(profile.getString("id"))
                            .setScreenName(profile.getString("screenName"))
                            .setFirstName(profile.getString("firstName"))
                            .setLastName(profile.getString("lastName"))
                            .setDisplayName(profile.getString("displayName"))
                            .setImageUrl(profile.optString("imageUrl"))
                            .setProfileUrl(profile.optString("profileUrl"))
                            .setVisibility(profile.optString("visibility"))
                            .setViewer(profile.optBoolean("isViewer"))
                            .setOwner(profile.optBoolean("isOwner"));

                    JSONObject viewerRelationship = profile.getJSONObject("viewerRelationship");
                    String status = viewerRelationship.getString("status");
                    // Only a status of "pending", in any letter case, marks the profile pending;
                    // "PENDING" counts, "accepted" does not.
                    boolean isPending = status.equalsIgnoreCase("pending");
                    profileBuilder.setHowKnow(viewerRelationship.optString("howknow"))
                            .setStatus(status)
                            .setFriend(viewerRelationship.getBoolean("friend"))
                            .setPending(isPending);

                    final PersonProfile person = profileBuilder.build();
                    result.add(person);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Could not parse JSON response", e);
        }

        return result;
    }

    /**
     * True only when serviceResponse.header.success reads as "true" in any letter case; a missing
     * serviceResponse, header or success is logged and gives false.
     */
    public static boolean hasSuccessHeader(JSONObject jObj) {
        boolean result = false;
        try {
            JSONObject serviceResponse = jObj.getJSONObject("serviceResponse");
            JSONObject header = serviceResponse.getJSONObject("header");
            result = header.getString("success").equalsIgnoreCase("true");
        } catch (JSONException e) {
            Logger.error(TAG, "Could not parse JSON response", e);
        }
        return result;
    }

    /**
     * Reads connections from the same paginated path into ExtendedInvitation items. The status
     * string sets two flags: "pending" marks the viewer as sender, "mutual" or "two_way" marks the
     * connection mutual, and any other status leaves both false. The status text itself is also
     * stored unchanged.
     */
    public static List<FriendItem> parseConnections(JSONObject jObj) {
        List<FriendItem> result = new ArrayList<FriendItem>();
        JSONArray connectionsArray;
        try {
            JSONObject serviceResponse = jObj.getJSONObject("serviceResponse");
            JSONObject body = serviceResponse.getJSONObject("body");
            JSONObject paginatedCollection = body.getJSONObject("PaginatedCollection");
            int connectionCount = paginatedCollection.getInt("totalResults");

            if (connectionCount > 0) {
                connectionsArray = paginatedCollection.getJSONArray("returnObject");

                for (int i = 0; i < connectionCount; i++) {
                    JSONObject connection = connectionsArray.getJSONObject(i);
                    boolean isSender = false;
                    boolean isMutual = false;

                    // status is required; a missing one throws and stops parsing at this entry.
                    String status = connection.getString("status");
                    if (status.equalsIgnoreCase("pending")) {
                        isSender = true;
                    } else if (status.equalsIgnoreCase("mutual")) {
                        isMutual = true;
                    } else if (status.equalsIgnoreCase("two_way")) {
                        isMutual = true;
                    }

                    ExtendedInvitation.Builder connectionBuilder = new ExtendedInvitation.Builder()
                            .reset()
                            .setUpmId(connection.getString("upmId"))
                            .setScreenName(connection.getString("screenName"))
                            .setExternalFirstName(connection.getString("externalFirstName"))
                            .setExternalLastName(connection.getString("externalLastName"))
                            .setExternalThumb(connection.getString("externalThumb"))
                            .setProxiedEmail(connection.optString("proxiedEmail"))
                            .setExternalNetwork(connection.optString("externalNetwork"))
                            .setAppUser(connection.optString("isAppUser"))
                            .setVisibility(connection.optString("visibility"))
                            .setStatus(status)
                            .setExternalUid(connection.optString("externalUid"))
                            .setIgnored(connection.optString("isIgnored"))
                            .setMutual(isMutual)
                            .setSender(isSender);

                    final ExtendedInvitation extendedInvitation = connectionBuilder.build();
                    result.add(extendedInvitation);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Could not parse JSON response", e);
        }

        return result;
    }

    /**
     * Builds suggestion items from the paginated path and orders them: entries whose
     * doesEmailExists is true become profile items, the others become bare e-mail contacts, and
     * all profiles precede all e-mails in the returned list, each group keeping response order.
     * emailsMap gives display names for the e-mail contacts, keyed by the exact address.
     */
    public static List<FriendItem> parseSuggestions(JSONObject jObj, HashMap<String, String> emailsMap) {
        List<FriendItem> result;
        FallbackNameInvitation.Builder builder;

        result = new ArrayList<FriendItem>();
        // The two groups are collected apart and joined only after the loop, so if an exception
        // interrupts the loop, neither group reaches result and an empty list is returned even
        // when some entries parsed.
        List<FriendItem> profilesResult = new ArrayList<FriendItem>();
        List<FriendItem> emailsResult = new ArrayList<FriendItem>();
        int itemCount;
        try {
            JSONObject serviceResponse = jObj.getJSONObject("serviceResponse");
            JSONObject body = serviceResponse.getJSONObject("body");
            JSONObject paginatedCollection = body.getJSONObject("PaginatedCollection");
            itemCount = paginatedCollection.getInt("totalResults");
            JSONArray dataArray;
            if (itemCount > 0) {
                dataArray = paginatedCollection.getJSONArray("returnObject");
                for (int i = 0; i < itemCount; i++) {
                    JSONObject profile = dataArray.getJSONObject(i);
                    // If we get visibility and the visibility is private we shouldn't show the user
                    // which can have email as well so we don't want to show it as contact either
                    String visibility = profile.optString("visibility");
                    // optString gives an empty string, not null, for a missing visibility, so such
                    // entries are kept; only a case-insensitive "PRIVATE" skips one.
                    if (visibility == null || "PRIVATE".equalsIgnoreCase(visibility)) {
                        continue;
                    }
                    // doesEmailExists is required and chooses the group; the same value is stored
                    // again through setEmailExists.
                    final boolean isProfile = profile.getBoolean("doesEmailExists");
                    if (isProfile) {
                        // we have profiles
                        builder = new FallbackNameInvitation.Builder().reset()
                                .setUpmid(profile.getString("userId"))
                                .setScreenName(profile.optString("screenName"))
                                .setFirstName(profile.optString("firstName"))
                                .setLastName(profile.optString("lastName"))
                                .setPictureUri(profile.optString("thumbnailUrl"))
                                        // We have the profileUrl saved because we need it
                                        // for the view that shows a new profile which can be connected
                                .setProfileUrl(profile.optString("profileUrl"))
                                        // We have the visibility saved because we need that
                                        // to know if we have to show the contact
                                .setVisibility(profile.optString("visibility"))
                                .setFallbackName(profile.getString("email"))
                                .setEmailExists(profile.getBoolean("doesEmailExists"));
                        // For profiles only, the relationship's friend flag and a "pending" status
                        // are stored.
                        JSONObject viewerRelationship = profile.getJSONObject("viewerRelationship");
                        String status = viewerRelationship.getString("status");
                        boolean isPending = status.equalsIgnoreCase("pending");
                        builder.setStatus(status)
                                .setFriend(viewerRelationship.getBoolean("friend"))
                                .setPending(isPending);
                        profilesResult.add(builder.build());
                    } else {
                        // we have e-mails
                        final String email = profile.getString("email");
                        // Contact items carry only the e-mail as fallback name, with friend and
                        // pending cleared; no upmid or picture is set.
                        builder = new FallbackNameInvitation.Builder().reset()
                                .setFallbackName(email)
                                .setEmailExists(profile.getBoolean("doesEmailExists"))
                                .setFriend(false)
                                .setPending(false);

                        // The contact name is looked up in emailsMap by the exact e-mail string.
                        // If there is no match, the display name is left unset.
                        String name = emailsMap.get(email);
                        if (name != null) {
                            builder.setDisplayName(name);
                        }

                        // First and last names are set to empty strings for every contact item,
                        // whether or not the map held a name.
                        builder.setFirstName("");
                        builder.setLastName("");
                        emailsResult.add(builder.build());
                    }
                }
                // the first display the profiles
                result.addAll(profilesResult);
                // after display the e-mails
                result.addAll(emailsResult);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Could not parse JSON response", e);
        }

        return result;
    }

    /**
     * Performs the same header check as hasSuccessHeader: true only for a success value of "true"
     * in any case, false after a logged failure.
     */
    public static boolean isSuccessfulHeader(JSONObject jObj) {
        boolean result = false;
        try {
            JSONObject serviceResponse = jObj.getJSONObject("serviceResponse");
            JSONObject header = serviceResponse.getJSONObject("header");
            result = header.getString("success").equalsIgnoreCase("true");
        } catch (JSONException e) {
            Logger.error(TAG, "Could not parse JSON response", e);
        }
        return result;
    }
}
