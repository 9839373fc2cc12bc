/*
 * Reads the auth token of the account saved in ProfileStore from the Android AccountManager.
 * getAuthToken may block and can let the system prompt for login, while peekAuthToken returns only
 * what is already cached. Both methods check in the same order before asking AccountManager: a
 * non-null context, then a stored account, then that account's presence on the device through
 * hasAccount. Any failed check or caught exception is logged and gives null rather than an
 * exception.
 */
package com.jalsalix.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.jalsalix.profile.data.ProfileStore;

import galralio.Logger;

import java.io.IOException;

public class AccountTokens {
    /**
     * Tag used for every log line written by this class.
     */
    private static final String logTag = AccountTokens.class.getSimpleName();

    /**
     * Retrieves the auth token of the stored account from the Android AccountManager, blocking until
     * it is available.
     *
     * @param context Application context
     * @param promptForLoginIfNecessary If true, the user is notified when the token can't be obtained without input.
     * @return The auth token string OR null if hasn't
     */
    public static String getAuthToken(Context context, boolean promptForLoginIfNecessary)
            throws IOException, AuthenticatorException {
        // Stays null unless every check below passes and AccountManager hands back a token.
        String token = null;
        if (context == null) {
            Logger.warn(logTag, "Null context provided, can't get auth token");
        } else {
            AccountManager accountManager = AccountManager.get(context);
            if (accountManager != null) {
                Account account = ProfileStore.getAccount(context);
                if (account == null) {
                    Logger.debug(logTag, "Stored account is null. Can't get auth token");
                } else if (!hasAccount(context, account)) {
                    Logger.warn(logTag, "Stored account for type: " + account.type
                            + " does not exist in AccountManager.");
                } else {
                    try {
                        // This call waits for the authenticator, which may mean a network round
                        // trip, so callers must not run it on the main thread. IOException and
                        // AuthenticatorException are passed on to the caller; only cancellation
                        // and a bad argument are caught here.
                        token = accountManager.blockingGetAuthToken(
                                account, "GALRALIO", promptForLoginIfNecessary);
                    } catch (OperationCanceledException e) {
                        Logger.error(logTag, "OperationCanceledException", e);
                    } catch (IllegalArgumentException e) {
                        Logger.error(logTag, "IllegalArgumentException retrieving account", e);
                    }
                }
            }
        }
        return token;
    }

    public static String peekAuthToken(Context context) {
        String token = null;
        if (context == null) {
            Logger.warn(logTag, "Null context provided, can't peek auth token");
        } else {
            AccountManager accountManager = AccountManager.get(context);
            if (accountManager == null) {
                Logger.warn(logTag, "AccountManager is null. Can't peek auth token");
            } else {
                Account account = ProfileStore.getAccount(context);
                if (account == null) {
                    Logger.warn(logTag, "Stored account is null. Can't peek auth token");
                } else if (!hasAccount(context, account)) {
                    Logger.warn(logTag, "Stored account for type: " + account.type
                            + " does not exist in AccountManager.");
                } else {
                    try {
                        // Only the cached token is returned and the authenticator is never
                        // contacted, so this can be null even when getAuthToken would succeed.
                        token = accountManager.peekAuthToken(account, "GALRALIO");
                    } catch (IllegalArgumentException e) {
                        Logger.error(logTag, "IllegalArgumentException retrieving account", e);
                    }
                }
            }
        }

        return token;
    }

    /**
     * Looks for the given account among the device accounts of the same type, comparing by name
     * only. Both arguments must be non-null, which both callers ensure. For example, a stored
     * account named "a@b" matches when getAccountsByType lists an account with that exact name,
     * and never matches an account whose name is null.
     */
    public static boolean hasAccount(Context context, Account account) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accountsByType = accountManager.getAccountsByType(account.type);
        if (accountsByType != null) {
            for (Account a : accountsByType) {
                if (a.name != null && a.name.equals(account.name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
