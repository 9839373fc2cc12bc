/*
 * Serves AccountManager for this app's account type. addAccount and getAuthToken either answer
 * directly or return a KEY_INTENT bundle that opens LoginActivity. That intent carries the extras
 * from loginExtras together with the account type, the token type and the caller's response, so
 * LoginActivity can report back. Property editing, credential updates and feature checks throw
 * UnsupportedOperationException, and credential confirmation always throws NetworkErrorException.
 */
package com.jalsalix.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Handles account management by way of AbstractAccountAuthenticator and launches an Activity when it needs
 * to get credentials.
 */
public class LoginAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Used to reach AccountManager and as the source of the LoginActivity intents.
     */
    private Context context;

    public LoginAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures,
                             Bundle options) throws NetworkErrorException {
        // Without an auth token type the account can't be added; report a false result.
        if (authTokenType == null) {
            final Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }

        final Intent intent = new Intent(context, LoginActivity.class);
        // The options-based extras go in first, so the explicit putExtra calls below win over any
        // of the same keys in options.
        intent.putExtras(loginExtras(options));
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("com.jalsalix.account.extra.accountType", accountType);
        intent.putExtra("com.jalsalix.account.extra.authType", authTokenType);
        // This flag makes LoginActivity create the account and turn on sync; the getAuthToken path
        // leaves it out, so there LoginActivity only stores a token.
        intent.putExtra("com.jalsalix.account.extra.addAccount", true);

        final Bundle result = new Bundle();
        // A KEY_INTENT result tells AccountManager to start LoginActivity, or to pass the intent
        // on to the caller.
        result.putParcelable(AccountManager.KEY_INTENT, intent);

        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) throws NetworkErrorException {
        throw new NetworkErrorException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) throws NetworkErrorException {

        final AccountManager am = AccountManager.get(context);

        // Example: after LoginActivity has called setAuthToken for this account and type, the
        // cached value is non-empty and is returned at once. A null or empty value sends the user
        // through LoginActivity again.
        String authToken = am.peekAuthToken(account, authTokenType);

        // Return a cached token, otherwise hand over to LoginActivity to log in again
        final Bundle result;
        if (!TextUtils.isEmpty(authToken)) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else {
            final Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtras(loginExtras(options));
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("com.jalsalix.account.extra.accountType", account.type);
            intent.putExtra("com.jalsalix.account.extra.authType", authTokenType);

            result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // For example, "GALRALIO" becomes "GALRALIO (label)".
        return authTokenType + " (label)";
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    /**
     * The login extras LoginActivity reads: those given in options stand, the missing ones get
     * the app's values, so every path that opens LoginActivity carries them.
     */
    public static Bundle loginExtras(Bundle options) {
        // Copies options so the caller's bundle is left unchanged. For example, options holding
        // only a clientId extra keep that value while the other four get defaults, and null
        // options give all five defaults.
        Bundle extras = options == null ? new Bundle() : new Bundle(options);
        String[][] defaults = {{"appId", "galralio"}, {"clientId", "YOUR_CLIENT_ID"},
                {"clientSecret", "YOUR_CLIENT_SECRET"}, {"authority", "api.jalsalix.com"},
                {"webAuthority", "api.jalsalix.com"}};
        for (String[] extra : defaults) {
            if (!extras.containsKey("com.jalsalix.account.extra." + extra[0])) {
                extras.putString("com.jalsalix.account.extra." + extra[0], extra[1]);
            }
        }
        return extras;
    }

    /**
     * Filled by ProfileEmailTask; a result is delivered only when both tokens and the email are
     * non-empty.
     */
    public static class AuthResult {
        String authToken;
        String refreshToken;
        String email;
    }
}
