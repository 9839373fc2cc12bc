/*
 * Runs the web login flow that the authenticator starts. It loads a login page built from the
 * intent extras into a WebView, and LoginWebViewClient reacts to the page's redirects. A social
 * login opens a Facebook session, and SessionStatusCallback feeds that session's token back into
 * the page. A completed login starts ProfileEmailTask, which looks up the email off the main
 * thread. completeLogin then saves the account and token and returns them to AccountManager and
 * the caller. Fields left package-private are shared with these helper classes.
 */
package com.jalsalix.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.Session;
import com.facebook.SessionState;
import com.jalsalix.account.LoginAuthenticator.AuthResult;
import com.jalsalix.fb.R;

import galralio.ActivityHelper;
import galralio.LoginRequests;
import galralio.Logger;

import java.util.Locale;

/**
 * Activity which displays login screen to the user.
 */
public class LoginActivity extends AccountAuthenticatorActivity {
    static final String logTag = LoginActivity.class.getSimpleName();

    /**
     * Facebook read permissions requested once a session reaches OPENED.
     */
    private static final String requestedPermissions[] = {"basic_info", "user_friends"};

    /** The authorities whose sync adapters run for a signed-in account. */
    private static final String syncAuthorities[] = {"com.jalsalix.fuel", "com.jalsalix.fuel.lowres",
            "com.jalsalix.fuel.session", "com.jalsalix.fuel.session.calibration",
            "com.jalsalix.profile", "com.jalsalix.social"};

    private String appId;

    private String clientId;
    private String clientSecret;
    /**
     * Read from the intent in onResume. It may have the form user:password@host, and
     * SessionStatusCallback also uses it to build the social login URI.
     */
    String webAuthority;

    /**
     * These three fields are filled only when webAuthority contains '@'. LoginWebViewClient reads
     * them to answer HTTP auth challenges.
     */
    String username;
    String host;
    String password;

    private String authority;
    private String accountType;
    private String authType;
    /**
     * True only on the addAccount path. It decides whether completeLogin creates the account and
     * turns on sync, or only stores a token.
     */
    private boolean addAccount;
    /**
     * Keeps onResume from reloading the login page each time the activity resumes, so the page's
     * progress survives.
     */
    private boolean urlLoaded;

    View loadingView;
    WebView webView;
    /**
     * Set by LoginWebViewClient while the email lookup runs, and cleared when that task delivers
     * or is cancelled.
     */
    ProfileEmailTask profileTask = null;
    /**
     * Once set, a finished page no longer hides the progress view, so the failure dialog stays
     * over the loading state.
     */
    boolean loadFailed = false;

    private WebViewClient webViewClient = new LoginWebViewClient(this);
    Session.StatusCallback sessionCallback = new SessionStatusCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SpannableString title = ActivityHelper.styleTitle(getString(R.string.app_name), this);
        getActionBar().setTitle(title);

        setContentView(R.layout.setup_web_login);

        webView = (WebView) findViewById(R.id.login_webview);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);

        loadingView = findViewById(R.id.login_loading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // The extras are read again on every resume. LoginAuthenticator.loginExtras has already
        // filled in defaults for the app, client and authority values.
        appId = intent.getStringExtra("com.jalsalix.account.extra.appId");
        clientId = intent.getStringExtra("com.jalsalix.account.extra.clientId");
        clientSecret = intent.getStringExtra("com.jalsalix.account.extra.clientSecret");
        authority = intent.getStringExtra("com.jalsalix.account.extra.authority");
        webAuthority = intent.getStringExtra("com.jalsalix.account.extra.webAuthority");
        accountType = intent.getStringExtra("com.jalsalix.account.extra.accountType");
        authType = intent.getStringExtra("com.jalsalix.account.extra.authType");
        addAccount = intent.getBooleanExtra("com.jalsalix.account.extra.addAccount", false);

        // The web authority may carry basic auth credentials as user:password@host
        String[] credentials = webAuthority.split("@");
        // Example: "u:p@h" splits into "u:p" and "h", giving host h, username u and password p.
        // Without '@', all three stay null. With "a:b:c@h", userInfo has three parts, so username
        // is a and password stays null.
        if (credentials.length > 1) {
            host = credentials[1];
            String[] userInfo = credentials[0].split(":");
            if (userInfo.length > 0) {
                username = userInfo[0];
            }
            if (userInfo.length == 2) {
                password = userInfo[1];
            }
        }

        if (!urlLoaded) {
            // Locale.toString gives a form such as "en_US".
            String locale = Locale.getDefault().toString();

            String url = LoginRequests.buildLoginUri(clientId, clientSecret, appId, "galralio", locale, webAuthority)
                    .toString();
            Logger.debug(logTag, url);
            webView.loadUrl(url);
            urlLoaded = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.warn(logTag, "onActivityResult: " + requestCode + ", " + resultCode);

        // The Facebook session opened from the web client completes its login flow only when
        // activity results are passed on to it.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Logs the existing facebook permissions and, if the session is open, requests the needed ones.
     */
    void handleSession(Session session) {
        if (session != null) {
            // Detaches the status callback so later session changes no longer reload the web view.
            session.removeCallback(sessionCallback);

            if (session.getPermissions() != null) {
                for (String p : session.getPermissions()) {
                    Logger.debug(logTag, "Existing facebook permission " + p);
                }
            }
            // Permissions are requested only in the OPENED state; in any other state the method
            // only logs.
            if (session.getState().equals(SessionState.OPENED)) {
                Logger.debug(logTag, "Requesting facebook permission ");
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(this, requestedPermissions));
            }
        }
    }

    /**
     * A null authenticator result makes AccountAuthenticatorActivity report the request as
     * cancelled to the AccountManager caller when the activity finishes.
     */
    final void cancelLogin() {
        setAccountAuthenticatorResult(null);
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    final void showLoginFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.log_in_failed_title)
                .setMessage(R.string.log_in_failed_message);
        builder.setNeutralButton(R.string.log_in_failed_dismiss_button, null);
        // However the dialog closes, whether by the button or by back, LoginDismissListener
        // cancels the login, so a failure always ends the activity.
        builder.setOnDismissListener(new LoginDismissListener(this));
        builder.show();
    }

    /**
     * Shows or hides the progress UI, fading the web view the opposite way.
     */
    void showProgress(final boolean show) {
        Logger.debug(logTag, "showProgress: " + show);
        int shortAnimTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        loadingView.setVisibility(View.VISIBLE);
        loadingView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0)
                .setListener(new LoadingAnimationListener(this, show));

        webView.setVisibility(View.VISIBLE);
        webView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1)
                .setListener(new WebViewAnimationListener(this, show));
    }

    private void completeLogin(LoginAuthenticator.AuthResult result) {
        // The account is named by the email returned from the profile lookup.
        final Account account = new Account(result.email, accountType);
        AccountManager accountManager = AccountManager.get(getBaseContext());
        if (accountManager == null) {
            Logger.warn(logTag, "Could not get account manager");
        } else {
            if (addAccount) {
                // addAccountExplicitly returns false when the account already exists or cannot be
                // added; the login still goes on and stores the token.
                if (!accountManager.addAccountExplicitly(account, null, null)) {
                    Logger.debug(logTag, "Account wasn't added");
                }
                for (String syncAuthority : syncAuthorities) {
                    ContentResolver.setIsSyncable(account, syncAuthority, 1);
                    ContentResolver.setSyncAutomatically(account, syncAuthority, true);
                }
            }
            // Caching the token here lets later peekAuthToken calls and
            // LoginAuthenticator.getAuthToken return it without a new login.
            accountManager.setAuthToken(account, authType, result.authToken);

            final Bundle data = new Bundle();
            data.putString(AccountManager.KEY_ACCOUNT_NAME, result.email);
            data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            data.putString(AccountManager.KEY_AUTHTOKEN, result.authToken);
            // This bundle is sent to the waiting AccountManager caller when finish runs.
            setAccountAuthenticatorResult(data);

            final Intent intent = new Intent();
            intent.putExtras(data);
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Fetches the profile email for the received tokens in the background and completes the login.
     */
    public class ProfileEmailTask extends AsyncTask<String, Void, AuthResult> {
        @Override
        protected AuthResult doInBackground(String... params) {
            return fetchAuthResult(params);
        }

        @Override
        protected void onPostExecute(final AuthResult result) {
            deliverResult(result);
        }

        protected AuthResult fetchAuthResult(String... params) {
            AuthResult authResult = null;
            AuthResult newResult = new AuthResult();
            newResult.authToken = params[0];
            newResult.refreshToken = params[1];

            // Both tokens must be non-empty. The refresh token is only checked here; completeLogin
            // stores just the auth token.
            if (TextUtils.isEmpty(newResult.authToken) || TextUtils.isEmpty(newResult.refreshToken)) {
                Logger.warn(logTag, "No Access token or refresh token provided");
            } else {
                Logger.debug(logTag, "Getting profile email");

                // appId is passed as the user id argument and authority as the service argument.
                // This call blocks until the profile request ends.
                String email = ProfileEmailFetcher.fetchProfileEmail(newResult.authToken, appId, authority,
                        LoginActivity.this);
                if (TextUtils.isEmpty(email)) {
                    Logger.warn(logTag, "Could not get profile email");
                } else {
                    Logger.debug(logTag, "Got profile email");
                    newResult.email = email;
                    authResult = newResult;
                }
            }
            return authResult;
        }

        /**
         * Clears the running task and hides progress, then either shows the failure dialog for a
         * null result, which cancels on dismiss, or completes the login.
         */
        protected void deliverResult(final AuthResult authResult) {
            profileTask = null;
            showProgress(false);

            if (authResult == null) {
                // The new Throwable only records a stack trace in the log.
                Logger.error(logTag, "Could not get email address!", new Throwable());
                showLoginFailedDialog();
            } else {
                completeLogin(authResult);
            }
        }

        @Override
        protected void onCancelled() {
            profileTask = null;
            showProgress(false);
            Logger.error(logTag, "Cancelled!", new Throwable());
        }
    }
}
