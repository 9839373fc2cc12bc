/*
 * Checks the Facebook paths of friend finding and sign-in against a local API server. setUp signs
 * in one user, adds a second user whose account is linked to a Facebook id, and makes that id the
 * only Facebook friend that Request reports. pickFacebook then opens find friends, picks Facebook
 * and waits until that second user is the only result. The tests check the link stored on the
 * server and in the social networks provider, the invite sent to the found friend, and a Facebook
 * sign-in through LoginActivity that adds the linked account.
 */
package com.jalsalix.fb.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.rows;
import static standin.Screens.waitFor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Session;
import com.jalsalix.account.LoginActivity;
import com.jalsalix.account.LoginAuthenticator;
import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.FriendsContract;
import com.jalsalix.social.data.SocialNetworksContract;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.LocalApi;
import standin.RunApp;

@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    /**
     * Tokens of the signed-in user and of the second user, used to read each side's state back
     * from the server.
     */
    private String annToken;
    private String deeToken;

    @Before
    public void setUp() throws Exception {
        server = LocalApi.start();
        annToken = LocalApi.signIn(server, context, "{\"email\":\"ann@example.com\",\"upmId\":\"u1\"}");
        ProfileStore.setUpmId(context, "u1");
        deeToken = server.addUser(new JSONObject("{\"upmId\":\"u4\",\"screenName\":\"deecee\",\"firstName\":\"Dee\","
                + "\"lastName\":\"Cyan\"}")).getString("access_token");
        LocalApi.post(server, deeToken, "nsl/v1/links/facebook", "{\"SocialConnectionInfo\":{\"userId\":\"fb4\"}}");
        // TEST_USER_FRIENDS is static, so it is cleared before each test to keep ids from an
        // earlier test out of the results.
        Request.TEST_USER_FRIENDS.clear();
        Request.TEST_USER_FRIENDS.add("fb4");
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    /** Opens find friends and picks Facebook there, as the user would. */
    private Activity pickFacebook() throws Exception {
        Activity activity = Robolectric.buildActivity(FriendsActivity.class,
                FriendsActivity.createSearchIntent(context)).setup().get();
        activity.findViewById(R.id.friends_provider_facebook).performClick();
        // The result text shows the name in capitals. The wait ends only when the list holds
        // exactly that one row.
        waitFor(() -> rows(activity, R.id.friends_listview, R.id.friends_result_text).equals(Arrays.asList("DEE CYAN")));
        assertEquals(Arrays.asList("DEE CYAN"), rows(activity, R.id.friends_listview, R.id.friends_result_text));
        return activity;
    }

    @Test
    public void linkingFromFriendsStoresTheLinkOnTheServerAndInSocialNetworks() throws Exception {
        pickFacebook();
        // Picking Facebook alone is expected to mark the signed-in user as linked on the server as
        // well.
        assertTrue(LocalApi.get(server, annToken, "v2.0/me/snapshot").getJSONArray("userInfo").getJSONObject(0)
                .getBoolean("isFacebookLinked"));
        try (Cursor link = context.getContentResolver().query(SocialNetworksContract.SOCIAL_NETWORKS_URI,
                new String[] {"linked", "dirty"}, "network_id = ?", new String[] {"facebook"}, null)) {
            assertTrue(link.moveToFirst());
            assertEquals(1, link.getInt(0));
            assertEquals(0, link.getInt(1));
        }
    }

    @Test
    public void aFacebookFriendOfALinkedAccountIsInvited() throws Exception {
        // An opened session supplies the access token the server link is posted with. The local
        // network row inserted next records the link too, so server and provider agree before the
        // screen opens.
        String token = Session.openActiveSession(null, true, null).getAccessToken();
        LocalApi.post(server, annToken, "nsl/v1/links/facebook",
                "{\"SocialConnectionInfo\":{\"userId\":\"fb1\",\"accessToken\":\"" + token + "\"}}");
        SocialNetworksContract.insertNetwork(context.getContentResolver(), "u1", null, "facebook", true, false);
        Activity activity = pickFacebook();
        ListView list = activity.findViewById(R.id.friends_listview);
        // Row 0 is the header that counts the friends found.
        list.getChildAt(1).findViewById(R.id.friends_result_add).performClick();
        waitFor(() -> list.getChildAt(1).findViewById(R.id.friends_result_pending).isShown());
        assertTrue(list.getChildAt(1).findViewById(R.id.friends_result_pending).isShown());
        try (Cursor dee = context.getContentResolver().query(FriendsContract.CONTENT_URI,
                new String[] {"friend_status"}, "upmid = ?", new String[] {"u4"}, null)) {
            assertTrue(dee.moveToFirst());
            // The invited user's row is expected to hold status 1 once the invite is sent.
            assertEquals(1, dee.getInt(0));
        }
        // The invite must reach the second user's notifications with the sender's upmId.
        assertEquals("u1", LocalApi.get(server, deeToken, "v2.0/me/notifications").getJSONArray("notificationList")
                .getJSONObject(0).getString("fromUpmId"));
    }

    @Test
    public void signingInWithFacebookAddsTheAccountLinkedToTheFacebookUser() throws Exception {
        String eveToken = server.addUser(new JSONObject("{\"email\":\"eve@example.com\"}")).getString("access_token");
        // Links the new user to a Facebook user id. The test expects the Facebook sign-in to end
        // in an account named by this user's email.
        LocalApi.post(server, eveToken, "nsl/v1/links/facebook", "{\"SocialConnectionInfo\":{\"userId\":\"100000000000001\"}}");
        Bundle added = new LoginAuthenticator(context).addAccount(null, "jalsalix.com", "GALRALIO", null, null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                (Intent) added.getParcelable(AccountManager.KEY_INTENT)).setup().get();
        WebView webView = activity.findViewById(R.id.login_webview);
        // The login page's Facebook link, then the page the app loads with the Facebook token: the
        // WebView hands their URLs to its client.
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // The query is replaced, so the link is the login page's own URL with only uihint and
        // network as parameters.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                page.buildUpon().clearQuery().appendQueryParameter("uihint", "externallogin")
                        .appendQueryParameter("network", "facebook").build().toString());
        waitFor(() -> shadowOf(webView).getLastLoadedUrl().contains("loginViaSocialWithAccessToken"));
        // RunApp.follow loads the token page and returns the redirect, whose access_token must
        // become the stored token.
        Uri redirect = RunApp.follow(webView, shadowOf(webView).getLastLoadedUrl());
        waitFor(activity::isFinishing);
        assertEquals(redirect.getQueryParameter("access_token"), AccountManager.get(context)
                .peekAuthToken(new Account("eve@example.com", "jalsalix.com"), "GALRALIO"));
    }
}
