/*
 * Builds Volley requests for the device profile: a fetch described by
 * DeviceRequests.deviceRequest, and an update that targets DeviceRequests.deviceByIdRequest for
 * one deviceId and sends a JSON body from DeviceRequests.deviceJson. Both go through
 * RequestFactory and pass the listeners through unchanged.
 */
package galralio;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import org.json.JSONObject;

/**
 * Provides a factory for creating api requests.
 */
public class ProfileRequests {
  public static com.android.volley.toolbox.JsonObjectRequest createProfileRequest(final String serverHost,
      final String profileService, final String requester, Listener<JSONObject> listener,
      ErrorListener errorListener) {
    return RequestFactory.createRequest(
        DeviceRequests.deviceRequest(serverHost, profileService, requester),
        listener,
        errorListener);
  }

  /**
   * The eight device fields are forwarded positionally to deviceJson, so their order must stay
   * aligned with that method; deviceType is boxed, so callers can pass null.
   */
  public static com.android.volley.toolbox.JsonObjectRequest createProfileUpdateRequest(
      final Integer deviceType, final String name, final String model, final String osVersion,
      final String appVersion, final String sdkVersion, final String appId, final String serialId,
      final String serverHost, final String profileService, final String deviceId,
      final String requester, Listener<JSONObject> listener,
      ErrorListener errorListener) {
    return RequestFactory.createJsonRequest(
        DeviceRequests.deviceByIdRequest(serverHost, profileService, requester, deviceId),
        DeviceRequests.deviceJson(deviceType, name, model, osVersion, appVersion,
            sdkVersion, appId, serialId),
        listener,
        errorListener);
  }

}
