/*
 * Builds the two login URIs: a key-and-secret login with app, format and locale, and a social
 * login that forwards a provider token. Neither attaches an access token, and both start from
 * httpsBuilder.
 */
package galralio;

import android.net.Uri;
import android.text.TextUtils;

public class LoginRequests {

    /**
     * apiKey is sent as client_id and apiSecret as client_secret. style is added only when
     * non-empty, while locale is always appended.
     */
    public static Uri buildLoginUri(String apiKey, String apiSecret, String app,
                                    String style, String locale, String upmApiHost) {
        Uri.Builder builder = HttpsUriBuilders.httpsBuilder(upmApiHost)
                .appendEncodedPath("login/login.do")
                .appendQueryParameter("app", app)
                .appendQueryParameter("client_secret", apiSecret)
                .appendQueryParameter("client_id", apiKey)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("locale", locale);
        if (!TextUtils.isEmpty(style))
            builder.appendQueryParameter("style", style);

        return builder.build();
    }

    public static Uri buildSocialLoginUri(String loginType, String token, String host)
    {
        Uri.Builder builder = HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("login/loginViaSocialWithAccessToken.do")
                .appendQueryParameter("network", loginType)
                .appendQueryParameter("x_providerToken", token);

        return builder.build();
    }
}
