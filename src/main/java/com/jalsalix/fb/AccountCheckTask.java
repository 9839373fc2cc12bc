/*
 * Runnable that checks the stored profile account and sends the user to the right screen. With no
 * account it starts setup; with an account the token store no longer holds, it starts the logout
 * screen. SetupLogoutReceiver.register posts it to the receiver's handler thread, so it runs off
 * the main thread.
 */
package com.jalsalix.fb;

import android.accounts.Account;
import android.content.Context;

import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.setup.SetupActivity;
import com.jalsalix.profile.data.ProfileStore;

import galralio.Logger;

class AccountCheckTask implements Runnable {
    final SetupLogoutReceiver receiver;
    final Context context;
    AccountCheckTask(SetupLogoutReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void run() {
        Account account = ProfileStore.getAccount(context);
        if (account == null) {
            Logger.warn(SetupLogoutReceiver.tag, "Setup required. Starting setup.");
            context.startActivity(SetupActivity.createIntent(context));
        } else if (!AccountTokens.hasAccount(context, account)) {
            Logger.warn(SetupLogoutReceiver.tag, "Requesting logout.");
            context.startActivity(MainActivity.createLogoutIntent(context));
        }
    }
}
