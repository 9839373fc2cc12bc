/*
 * Holds one outgoing call's method code, URI, header map and optional object key; the builder
 * classes fill it in. A new instance already carries APP_VERSION, Accept and Accept-Charset
 * headers.
 */
package galralio;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class ApiRequest {

  private int method;
  private Uri url;
  /**
   * Header names are unique keys, so a later put for the same name replaces the earlier value.
   * getHeaders returns this same map, so edits made through it change the request.
   */
  private Map<String, String> headers = new HashMap<String, String>();
  private String objectKey;
  
  public ApiRequest() {
    headers.put("APP_VERSION", "1.3.1");
    setAccept("application/json");
    setAcceptCharset("utf-8");
  }

  /**
   * Sets the appId header during construction, so callers using this form need no
   * addHeader("appId", ...).
   */
  public ApiRequest(String appId) {
    this();
    headers.put("appId", appId);
    headers.put("APP_VERSION", "1.3.1");
  }

  public void setAccept(String accept) {
    headers.put("Accept", accept);
  }

  public void setAcceptCharset(String acceptCharset) {
    headers.put("Accept-Charset", acceptCharset);
  }

  public int getMethod() {
    return method;
  }

  public void setMethod(int method) {
    this.method = method;
  }

  public Uri getUrl() {
    return url;
  }

  public void setUrl(Uri url) {
    this.url = url;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void addHeaders(Map<String, String> map) {
    headers.putAll(map);    
  }

  public void addHeader(String key, String value) {
    headers.put(key, value);
  }

  public String getObjectKey() {
    return objectKey;
  }

  public void setObjectKey(String objectKey) {
    this.objectKey = objectKey;
  }


}
