package galralio;

import android.net.Uri;

public class HttpsUriBuilders {

  /** System property naming one server (e.g. http://127.0.0.1:8080) that stands for every host. */
  public static final String SERVER_PROPERTY = "fuel.api.server";

  /**
   * host is set as an already-encoded authority, so it is used verbatim and may include a port.
   * When the fuel.api.server property is set, its scheme and authority replace https and host.
   */
  public static Uri.Builder httpsBuilder(String host) {
    Uri.Builder builder = new Uri.Builder();
    String server = System.getProperty(SERVER_PROPERTY);
    if (server != null && server.length() > 0) {
      Uri serverUri = Uri.parse(server);
      builder.scheme(serverUri.getScheme());
      builder.encodedAuthority(serverUri.getEncodedAuthority());
      return builder;
    }
    builder.scheme("https");
    builder.encodedAuthority(host);
    return builder;
  }

}
