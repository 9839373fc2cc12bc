/*
 * Describes the three sync endpoints as ApiRequest objects: each create method sets a method code,
 * builds an HTTPS URI on serverHost and adds an appId header. The build methods only assemble
 * URIs, so they can also be used on their own.
 */
package galralio;

import android.net.Uri;

public class SyncRequestBuilder {
	
	/* Build a request for performing the core sync operation. */	
	public static ApiRequest createSyncParams(String accessToken, String appId, String serverHost, boolean deDuplicate) {
		// Uses method code 1, while the status and timestamp requests use code 0; the access token
		// travels in the query string, not in a header.
		ApiRequest params = new ApiRequest();
		params.setMethod(1);
		params.setUrl(buildSyncUri(accessToken, deDuplicate, serverHost));
		params.addHeader("appId", appId);
		return params;
	}
	
	/**
	 * For example, token abc with deDuplicate true appends path v2.0/me/sync and query
	 * access_token=abc&deDuplicate=true; the path is taken as already encoded, while Uri.Builder
	 * encodes the query values.
	 */
	public static Uri buildSyncUri(String accessToken, boolean deDuplicate, String serverHost) {
		return HttpsUriBuilders.httpsBuilder(serverHost)
			.appendEncodedPath("v2.0/me/sync")
			.appendQueryParameter("access_token", accessToken)
			.appendQueryParameter("deDuplicate", Boolean.toString(deDuplicate))
			.build();
	}
		
	/*  Build a request for the current status of the sync operation */
	
	public static ApiRequest createSyncStatusParams(String accessToken, String appId, String serverHost) {
		ApiRequest params = new ApiRequest();
		params.setMethod(0);
		params.setUrl(buildSyncStatusUri(accessToken, serverHost));
		params.addHeader("appId", appId);
		return params;
	}
	
	static Uri buildSyncStatusUri(String accessToken, String serverHost) {
		return HttpsUriBuilders.httpsBuilder(serverHost)
			.appendEncodedPath("v1.0/me/sync/status")
			.appendQueryParameter("access_token", accessToken)
			.build();
	}
	
	public static ApiRequest createLastTimestampParams(String accessToken, String appId, String serverHost, String deviceId) {
		ApiRequest params = new ApiRequest();
		params.setMethod(0);
		params.setUrl(buildLastTimestampUri(accessToken, serverHost, deviceId));
		params.addHeader("appId", appId);
		return params;
	}
	
	/**
	 * Follows the status URI on version 1.0 of the path, with deviceId added as a second query
	 * parameter.
	 */
	static Uri buildLastTimestampUri(String accessToken, String serverHost, String deviceId) {
		return HttpsUriBuilders.httpsBuilder(serverHost)
			.appendEncodedPath("v1.0/me/sync/lasttimestamp")
			.appendQueryParameter("access_token", accessToken)
			.appendQueryParameter("deviceId", deviceId)
			.build();
	}
}
