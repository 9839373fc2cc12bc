/*
 * Client-side helpers for the social_networks table, built on ContentResolver calls into the
 * social provider. Single-field reads keyed by network id (row id, linked, dirty) go through
 * resolver.call with a network_id extra and get back a Bundle or null. Writes go through insert
 * and update on item URIs built from the row id. insertNetwork combines the two: it tries an
 * insert, and when the unique network_id blocks it, it looks up the row id and updates that row
 * instead.
 */
package com.jalsalix.social.data;

import java.util.List;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.jalsalix.social.data.SocialDbHelper.SocialDbConstants;

import galralio.Logger;
import galralio.TextBlanks;

public class SocialNetworksContract {
    public static final String TAG = SocialNetworksContract.class.getSimpleName();
    public static final Uri SOCIAL_NETWORKS_URI = SocialContract.BASE_URI.buildUpon().appendPath(SocialDbConstants.TABLE_SOCIAL_NETWORKS).build();
    /**
     * Matches the provider's dirty route, whose query returns only rows with dirty = 1.
     */
    public static final Uri dirtyUri() {
        return SOCIAL_NETWORKS_URI.buildUpon().appendPath("dirty").build();
    }

    public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.nike.social.social_network";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nike.social.social_network";

    public static final String SOCIAL_NETWORKS_ID = "_id";
    public static final String SOCIAL_NETWORKS_ACCESS_TOKEN = "access_token";
    public static final String SOCIAL_NETWORKS_EMAIL = "email";
    public static final String SOCIAL_NETWORKS_NETWORK_ID = "network_id";
    public static final String SOCIAL_NETWORKS_ICON_URL = "icon_url";
    public static final String SOCIAL_NETWORKS_LINKED = "linked";
    public static final String SOCIAL_NETWORKS_LOCALE = "locale";
    public static final String SOCIAL_NETWORKS_SCREEN_NAME = "screen_name";
    public static final String SOCIAL_NETWORKS_SECRET = "secret";
    public static final String SOCIAL_NETWORKS_SORT_ORDER = "sort_order";
    public static final String SOCIAL_NETWORKS_TOKEN_EXPIRATION = "token_expiration";
    public static final String SOCIAL_NETWORKS_USER_ID = "user_id";
    public static final String SOCIAL_NETWORKS_DIRTY = "dirty";

    /**
     * Names all thirteen columns of the table, for callers that want whole rows.
     */
    public static final String [] PROJECTION = new String[] {
            SOCIAL_NETWORKS_ID, SOCIAL_NETWORKS_ACCESS_TOKEN, SOCIAL_NETWORKS_EMAIL,
            SOCIAL_NETWORKS_NETWORK_ID, SOCIAL_NETWORKS_ICON_URL, SOCIAL_NETWORKS_LINKED, SOCIAL_NETWORKS_LOCALE,
            SOCIAL_NETWORKS_SCREEN_NAME, SOCIAL_NETWORKS_SECRET, SOCIAL_NETWORKS_SORT_ORDER, SOCIAL_NETWORKS_TOKEN_EXPIRATION,
            SOCIAL_NETWORKS_USER_ID, SOCIAL_NETWORKS_DIRTY};

    public static Uri socialNetworkUri(long networkId) {
        return SOCIAL_NETWORKS_URI.buildUpon().appendPath(Long.toString(networkId)).build();
    }

    /**
     * Reads path segment 1 as an int, so social_networks/7 gives 7. The segment must fit in an int
     * or parseInt throws NumberFormatException.
     */
    public static int getSocialNetworkId(Uri uri) {
        List<String> paths = uri.getPathSegments();
        return Integer.parseInt(paths.get(1));
    }

    /**
     * The argument is the network_id column value, not the _id row id. The provider returns _id in
     * the Bundle, or null when no row has this network id, so -1 here means not found.
     */
    public static long lookupNetworkId(ContentResolver resolver, String networkId) {
        long result = -1;

        Logger.debug(TAG, "Getting id for social network: " + networkId);

        Bundle arg = new Bundle();
        arg.putString(SOCIAL_NETWORKS_NETWORK_ID, networkId);
        Bundle response = resolver.call(SocialContract.BASE_URI, SocialContract.SocialNetworksMethod.ID_LOOKUP, null, arg);

        if (response != null) {
            result = response.getLong("_id", -1);
        }

        return result;
    }

    /**
     * Updates through the item URI, so the provider filters by _id. Returns the number of rows
     * changed, which is 0 when no row has that id.
     */
    public static int setDirtyFlag(ContentResolver resolver, long networkRowId, boolean dirty) {
        int result = 0;
        Logger.debug(TAG, "Setting dirty field for social network: " + networkRowId + " to:" + dirty);
        ContentValues params = new ContentValues();
        params.put(SOCIAL_NETWORKS_DIRTY, dirty);
        result = resolver.update(SocialNetworksContract.socialNetworkUri(networkRowId), params, null, null);

        return result;
    }

    /**
     * Returns false both when the row is unlinked and when no row exists, since the provider
     * answers null for a missing row.
     */
    public static boolean isLinked(ContentResolver resolver, String networkId) {
        boolean result = false;

        Bundle arg = new Bundle();
        arg.putString(SOCIAL_NETWORKS_NETWORK_ID, networkId);
        Bundle response = resolver.call(SocialNetworksContract.SOCIAL_NETWORKS_URI, SocialContract.SocialNetworksMethod.IS_LINKED,
                                        null, arg);

        if (response != null) {
            result = response.getBoolean(SOCIAL_NETWORKS_LINKED, false);
        }

        Logger.debug(TAG, "Social network " + networkId + " in DB is linked = " + result);
        return result;
    }

    public static int setLinkedFlag(ContentResolver resolver, long networkRowId, boolean linked)
    {
        int result = 0;
        Logger.debug(TAG, "Setting linked field for social network: " + networkRowId + " to:" + linked);
        ContentValues params = new ContentValues();
        params.put(SOCIAL_NETWORKS_LINKED, linked);
        result = resolver.update(SocialNetworksContract.socialNetworkUri(networkRowId), params, null, null);

        return result;
    }

    /**
     * A blank access token or user id is left out of the values, so the fallback update keeps what
     * the row already holds for those columns. user_id is NOT NULL with no default, so for a
     * network not yet stored, a blank user id makes the insert fail and the lookup then finds no
     * row.
     */
    public static void insertNetwork(ContentResolver resolver, String userId, String accessToken, String networkId, boolean status, boolean dirty){
        Logger.debug(TAG, "Insert social network in DB " + networkId + " linked = " + status);
        ContentValues params = new ContentValues();
        if (!TextBlanks.isBlank(accessToken)) params.put(SOCIAL_NETWORKS_ACCESS_TOKEN, accessToken);
        if (!TextBlanks.isBlank(userId)) params.put(SOCIAL_NETWORKS_USER_ID, userId);
        params.put(SOCIAL_NETWORKS_NETWORK_ID, networkId);
        params.put(SOCIAL_NETWORKS_LINKED, status);
        params.put(SOCIAL_NETWORKS_DIRTY, dirty);
        // A null URI means the provider's insert got no row id, as happens when network_id already
        // exists and ON CONFLICT IGNORE drops the row.
        Uri uri = resolver.insert(SocialNetworksContract.SOCIAL_NETWORKS_URI , params);
        if(uri == null) {
            Logger.debug(TAG, "Record exists so update social network " + networkId + " linked = " + status);
            // If the lookup finds nothing, no row exists and there is nothing to update.
            long rowId = lookupNetworkId(resolver, networkId);
            if (rowId == -1) {
                Logger.error(TAG, "Failed to insert social network " + networkId + " and no existing row found");
                return;
            }
            // The same values are reused, so network_id is rewritten with its own value and linked
            // and dirty take the new flags.
            int count =  resolver.update(SocialNetworksContract.socialNetworkUri(rowId),
                    params, null, null);
            if(count < 1) Logger.error(TAG, "Failed to update and insert networkfacebook dirty flag to true");
        }
    }

    /**
     * Follows the same pattern as isLinked: it returns false when the flag is unset or when no row
     * matches.
     */
    public static boolean isDirty(ContentResolver resolver, String networkId) {
        boolean result = false;

        Bundle arg = new Bundle();
        arg.putString(SOCIAL_NETWORKS_NETWORK_ID, networkId);
        Bundle response = resolver.call(SocialNetworksContract.SOCIAL_NETWORKS_URI, SocialContract.SocialNetworksMethod.IS_DIRTY,
                null, arg);

        if (response != null) {
            result = response.getBoolean(SOCIAL_NETWORKS_DIRTY, false);
        }

        Logger.debug(TAG, "Social network " + networkId + " in DB is dirty = " + result);
        return result;
    }
}
