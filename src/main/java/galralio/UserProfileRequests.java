/*
 * Builds profile calls: reading the v1.0 profile, reading and updating the nsl user record,
 * uploading and cropping a profile image, and reading community frequency stats. Each xxxRequest
 * method pairs a method code with the URI from its buildXxxUri method. On the nsl paths, the appId
 * passed in also becomes the app query parameter. Image calls get their appId header from the
 * ApiRequest(String) constructor, while the others add it with addHeader. visibilityBody only
 * builds a JSON body and is separate from the URI builders.
 */
package galralio;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileRequests {

    private static final String TAG = UserProfileRequests.class.getSimpleName();

    /**
     * timeZoneId is added as a header only when non-empty, so null and "" are both left out.
     */
    public static ApiRequest profileRequest(String accessToken, String appId, String host,
            String timeZoneId) {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildProfileUri(host, accessToken));
        request.addHeader("appId", appId);
        if (!TextUtils.isEmpty(timeZoneId)) {
            request.addHeader("timeZoneId", timeZoneId);
        }
        return request;
    }

    public static Uri buildProfileUri(String host, String accessToken) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v1.0/me/profile")
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    public static Uri buildProfileUpdateUri(String host, String accessToken, String app)
    {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/user/update")
                .appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("app", app)
                .appendQueryParameter("format", "json")
                .build();
    }

    /**
     * Uses method code 1 with object key "object"; appId goes both in the header and in the app
     * parameter.
     */
    public static ApiRequest profileUpdateRequest(String accessToken, String appId, String host)
    {
        ApiRequest request = new ApiRequest();
        request.setMethod(1);
        request.setUrl(buildProfileUpdateUri(host, accessToken, appId));
        request.addHeader("appId", appId);
        request.setObjectKey("object");
        return request;
    }

    public static Uri buildProfileGetUri(String host, String accessToken, String app)
    {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/user/get")
                .appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("app", app)
                .appendQueryParameter("format", "json")
                .build();
    }

    public static ApiRequest profileGetRequest(String accessToken, String appId, String host)
    {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildProfileGetUri(host, accessToken, appId));
        request.addHeader("appId", appId);
        return request;
    }

    /**
     * Produces {"User":{"visibility":...}}; org.json drops the key if visibility is null.
     */
    public static JSONObject visibilityBody(String visibility) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("visibility", visibility);
        return new JSONObject().put("User", user);
    }

    /**
     * The appId header comes from the constructor, so no addHeader call is needed here.
     */
    public static ApiRequest profileImageUploadRequest(String host, String accessToken,
                                                       String appId, String imageType)
    {
        ApiRequest request = new ApiRequest(appId);
        request.setMethod(1);
        request.setUrl(buildProfileImageUploadUri(host, accessToken, appId, imageType));
        return request;
    }

    /**
     * The format parameter carries imageType here, not the json value used by the other nsl URIs.
     */
    public static Uri buildProfileImageUploadUri(String host, String accessToken, String app, String imageType)
    {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/profileImage/upload")
                .appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("app", app)
                .appendQueryParameter("format", imageType)
                .build();
    }

    public static ApiRequest profileImageCropRequest(String host, String accessToken,
                                                     String appId, String fileName,
                                                     String imageType, int x, int y)
    {
        ApiRequest request = new ApiRequest(appId);
        request.setMethod(1);
        request.setUrl(buildProfileImageCropUri(host, accessToken, appId, fileName, imageType, x, y));
        return request;
    }

    /**
     * x and y are sent as decimal strings in xcoord and ycoord. Example: x 10 and y -5 give
     * xcoord=10&ycoord=-5.
     */
    public static Uri buildProfileImageCropUri(String host, String accessToken, String app, String fileName,
                                               String imageType, int x, int y)
    {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/profileImage/crop")
                .appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("app", app)
                .appendQueryParameter("filename", fileName)
                .appendQueryParameter("format", imageType)
                .appendQueryParameter("xcoord", Integer.toString(x))
                .appendQueryParameter("ycoord", Integer.toString(y))
                .build();
    }

    /**
     * startDate is written as a decimal long. client_id and client_secret are fixed literals here
     * and do not come from the arguments.
     */
    public static Uri buildFrequenciesUri(String host, String accessToken,  String frequency, String communityType, String activityType, long startDate)
    {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v1.0/communities/stats/frequencies")
                .appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("frequency", frequency)
                .appendQueryParameter("communityType", communityType)
                .appendQueryParameter("activityType", activityType)
                .appendQueryParameter("startDate", Long.toString(startDate))
                .appendQueryParameter("client_id", "YOUR_CLIENT_ID")
                .appendQueryParameter("client_secret", "YOUR_CLIENT_SECRET")
                .build();
    }

    /**
     * appId goes only in the header, because buildFrequenciesUri does not receive it.
     */
    public static ApiRequest frequenciesRequest(String host, String accessToken, String appId, String frequency, String communityType, String activityType, long startDate)
    {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildFrequenciesUri(host, accessToken, frequency, communityType, activityType, startDate));
        request.addHeader("appId", appId);
        return request;
    }

}
