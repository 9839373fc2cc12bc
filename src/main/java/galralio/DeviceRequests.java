/*
 * Describes device endpoints for the signed-in user: listing devices, addressing one device by id,
 * and building a JSON body for a device. deviceRequest pairs method code 0 with the list URI,
 * while deviceByIdRequest pairs method code 2 with a URI whose last path segment is the device id.
 * deviceJson is independent of the URI builders and only produces a body for a caller to send.
 */
package galralio;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRequests {

    public static ApiRequest deviceRequest(String accessToken, String appId, String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildDeviceUri(accessToken, host));
        request.addHeader("appId", appId);
        return request;
    }

    public static Uri buildDeviceUri(String accessToken, String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v1.0/me/device")
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    /**
     * deviceId is concatenated into an encoded path, so it is inserted without escaping.
     */
    public static Uri buildDeviceByIdUri(String accessToken, String host, String deviceId) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v1.0/me/device/" + deviceId)
                .appendQueryParameter("access_token", accessToken)
                .build();
    }
  
    public static ApiRequest deviceByIdRequest(String accessToken, String appId, String host, String deviceId) {
        ApiRequest request = new ApiRequest();
        request.setMethod(2);
        request.setUrl(buildDeviceByIdUri(accessToken, host, deviceId));
        request.addHeader("appId", appId);
        return request;
    }

    /**
     * hwDeviceId and serialNo are always put, but org.json's put removes a key whose value is
     * null, so a null one ends up absent. The other six strings are added only when non-empty.
     * Example: hwDeviceId 5, serialNo "A1", color "" and the rest null give
     * {"hwDeviceId":5,"serialNo":"A1"}.
     */
    public static JSONObject deviceJson(Integer hwDeviceId, String deviceName,
                                        String deviceString, String serialNo,
                                        String color, String firmwareVersion, String softwareVersion,
                                        String carrier) {
        JSONObject deviceJson = new JSONObject();
        try {
            deviceJson.put("hwDeviceId", hwDeviceId);
            deviceJson.put("serialNo", serialNo);
            if (!TextUtils.isEmpty(deviceName)) {
                deviceJson.put("deviceName", deviceName);
            }
            if (!TextUtils.isEmpty(deviceString)) {
                deviceJson.put("deviceString", deviceString);
            }
            if (!TextUtils.isEmpty(color)) {
                deviceJson.put("color", color);
            }
            if (!TextUtils.isEmpty(firmwareVersion)) {
                deviceJson.put("firmwareVersion", firmwareVersion);
            }
            if (!TextUtils.isEmpty(softwareVersion)) {
                deviceJson.put("softwareVersion", softwareVersion);
            }
            if (!TextUtils.isEmpty(carrier)) {
                deviceJson.put("carrier", carrier);
            }
        } catch (JSONException e) {
            // On a JSONException the exception is only printed, and the partly filled object is
            // still returned.
            e.printStackTrace();
        }
        return deviceJson;
    }
}
