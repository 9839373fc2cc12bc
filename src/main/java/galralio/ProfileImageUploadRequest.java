/*
 * Uploads one image file as a multipart request and reads the server's JSON answer into an
 * UploadResult. createUpload wraps the file in a FilePart inside a MultipartBody, and Volley later
 * calls parseNetworkResponse with the reply.
 */
package galralio;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileImageUploadRequest extends MultipartRequest<ProfileImageUploadRequest.UploadResult> {
  
  private static final String TAG = ProfileImageUploadRequest.class.getSimpleName();
  
  private ProfileImageUploadRequest(int method, String url,
      MultipartBody body, Response.Listener<UploadResult> listener,
      Response.ErrorListener errorListener) {
    super(method, url, body, listener, errorListener);
  }
  
  /**
   * Returns null instead of a request when the file cannot be opened, so callers must check before
   * queueing. The part is always named Filedata and typed image/jpeg, whatever the file holds.
   */
  public static ProfileImageUploadRequest createUpload(int method, String url, File file,
      Response.Listener<UploadResult> listener,
      Response.ErrorListener errorListener) {
    
    FilePart file3 = null;
    try {
      file3 = new FilePart("Filedata", file.getName(), new FileInputStream(file), "image/jpeg");
    } catch (FileNotFoundException e) {
      Logger.error(TAG, "Can't find specified file: " + file.getName(), e);
      return null;
    }
    MultipartBody body = new MultipartBody();
    body.addPart(file3);
    
    return new ProfileImageUploadRequest(method, url, body, listener, errorListener);
  }

  /**
   * Walks serviceResponse.header.success and serviceResponse.body.ProfileImage.fileName; a missing
   * key or a wrong type raises JSONException, which becomes a ParseError. A reply whose success
   * flag is false still yields a successful Response carrying success false.
   */
  @Override
  protected Response<UploadResult> parseNetworkResponse(NetworkResponse response) {
    Response<UploadResult> res;
    try {
      String jsonString = new String(
          response.data, HttpHeaderParser.parseCharset(response.headers));
      
      JSONObject outer = new JSONObject(jsonString);
      JSONObject serviceResponse = outer.getJSONObject("serviceResponse");
      JSONObject header = serviceResponse.getJSONObject("header");
      boolean success = header.getBoolean("success");
      JSONObject body = serviceResponse.getJSONObject("body");
      JSONObject profileImage = body.getJSONObject("ProfileImage");
      String filename = profileImage.getString("fileName");
      res = Response.success(new UploadResult(success, filename),
          HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
        res =  Response.error(new ParseError(e));
    } catch (JSONException je) {
        res = Response.error(new ParseError(je));
    }
    
    return res;
  }
  
  public static class UploadResult {
    public final boolean success;
    public final String fileName;
    
    public UploadResult(boolean success, String fileName) {
      this.success = success;
      this.fileName = fileName;
    }
  }
}
