package galralio;

import android.net.Uri;

public class HttpsUriBuilders {

  /**
   * host is set as an already-encoded authority, so it is used verbatim and may include a port.
   */
  public static Uri.Builder httpsBuilder(String host) {
    Uri.Builder builder = new Uri.Builder();
    builder.scheme("https");
    builder.encodedAuthority(host);
    return builder;
  }

}
