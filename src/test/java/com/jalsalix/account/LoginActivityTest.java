/*
 * Drives the account login end to end against a local API server. Each test gets a login intent
 * from LoginAuthenticator, builds LoginActivity with it, checks that its WebView opened the login
 * page and submits credentials through RunApp. setUp adds one user with a password and tearDown
 * stops the server, so every test starts from that single known user. One test expects a correct
 * password to store the account, its token and its sync settings. The other expects a wrong
 * password, after a token request, to leave a failure dialog showing.
 */
package com.jalsalix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;
import standin.LocalApi;
import standin.RunApp;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager accounts = AccountManager.get(context);
    private ApiServer server;
    /**
     * Set only by logIn, from the URL the login redirects to. The first test reads its
     * access_token, so logIn must run before this is read.
     */
    private Uri redirect;

    @Before
    public void setUp() throws Exception {
        server = LocalApi.start();
        server.addUser(new JSONObject("{\"email\":\"ann@example.com\",\"password\":\"secret\",\"screenName\":\"ann\"}"));
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    /** Submits the stand-in's login form as the WebView would and hands its redirect to the client. */
    private LoginActivity logIn(Intent intent, String email, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.login_webview);
        // Fails early if setup() did not leave the WebView on the login page's path, before any
        // credentials are sent.
        assertEquals("/login/login.do", Uri.parse(shadowOf(webView).getLastLoadedUrl()).getPath());
        redirect = RunApp.submitLogin(activity, email, password);
        return activity;
    }

    @Test
    public void addAccountSignsInThroughTheWebLogin() throws Exception {
        Bundle added = new LoginAuthenticator(context).addAccount(null, "jalsalix.com", "GALRALIO", null, null);
        LoginActivity activity = logIn((Intent) added.getParcelable(AccountManager.KEY_INTENT), "ann@example.com", "secret");

        // Waiting for the activity to finish keeps the account, token and sync checks below from
        // running before the login result has been handled.
        LocalApi.idleUntil(activity::isFinishing);
        Account account = ProfileStore.getAccount(context);
        assertEquals("ann@example.com", account.name);
        assertEquals(redirect.getQueryParameter("access_token"), accounts.peekAuthToken(account, "GALRALIO"));
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.jalsalix.fuel.session"));
        assertEquals(1, ContentResolver.getIsSyncable(account, "com.jalsalix.social"));
    }

    @Test
    public void anExpiredTokenReopensTheLoginWhoseFailureShowsTheDialog() throws Exception {
        Account account = new Account("ann@example.com", "jalsalix.com");
        accounts.addAccountExplicitly(account, null, null);
        // The account was added with no password and has no stored token. The test relies on
        // getAuthToken answering with a login intent rather than with a token.
        Bundle result = new LoginAuthenticator(context).getAuthToken(null, account, "GALRALIO", new Bundle());
        logIn((Intent) result.getParcelable(AccountManager.KEY_INTENT), "ann@example.com", "wrong");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.log_in_failed_title), shadowOf(dialog).getTitle());
    }
}
