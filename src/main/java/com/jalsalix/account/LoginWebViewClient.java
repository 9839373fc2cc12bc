/*
 * Drives LoginActivity's WebView. It answers HTTP auth with the credentials parsed from
 * webAuthority and shows or hides progress as pages start and finish. Load errors and redirect
 * hints lead to a failure dialog, a Facebook session, the email lookup, or cancellation.
 * Navigation is routed on the uihint query parameter of each requested URL.
 */
package com.jalsalix.account;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.Session;

import galralio.Logger;

class LoginWebViewClient extends WebViewClient {
    final LoginActivity activity;

    LoginWebViewClient(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // The match ignores case and accepts the configured host with or without ":443". Example:
        // with host "h" and a username set, a challenge from "H:443" gets those credentials, while
        // one from "h:8080" is cancelled.
        if (host != null && (host.equalsIgnoreCase(activity.host) ||
                host.equalsIgnoreCase(activity.host + ":443")) && activity.username != null) {
            handler.proceed(activity.username, activity.password);
        } else {
            Logger.warn(LoginActivity.logTag, "Received HTTP auth request for unconfigured host: " + host);
            handler.cancel();
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // loadFailed is set before the dialog opens so that a later onPageFinished keeps progress
        // in place.
        activity.loadFailed = true;
        activity.showLoginFailedDialog();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageFinished(view, url);
        Logger.debug(LoginActivity.logTag, "Page started loading: " + url);

        activity.showProgress(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Logger.debug(LoginActivity.logTag, "Page finished loading: " + url);

        if (!activity.loadFailed) {
            activity.showProgress(false);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String hint = uri.getQueryParameter("uihint");
        Logger.debug(LoginActivity.logTag, "hint: " + hint);
        Logger.debug(LoginActivity.logTag, "Requested uri: " + url);

        if ("externallogin".equals(hint)) {
            Logger.debug(LoginActivity.logTag, "Received external network login");
            String network = uri.getQueryParameter("network");
            if ("facebook".equals(network)) {
                Logger.debug(LoginActivity.logTag, "Opening active facebook session (if exists)");
                // Passing true allows the Facebook login UI to appear; state changes go to the
                // activity's SessionStatusCallback.
                Session.openActiveSession(activity, true, activity.sessionCallback);
                return true;
            }
        } else if ("complete".equals(hint)) {
            Logger.debug(LoginActivity.logTag, "Received Complete");
            String accessToken = uri.getQueryParameter("access_token");
            String refreshToken = uri.getQueryParameter("refresh_token");

            // Kick off a background task to get the email
            activity.profileTask = activity .new ProfileEmailTask();
            activity.profileTask.execute(accessToken, refreshToken);
            activity.showProgress(true);
            // Returning true stops the WebView from loading the completion URL itself.
            return true;
        } else if ("error".equals(hint)) {
            Logger.debug(LoginActivity.logTag, "Received Error");
            // Unlike cancel, the error case falls through, so the error URL still loads behind the
            // dialog.
            activity.loadFailed = true;
            activity.showLoginFailedDialog();
        } else if ("cancel".equals(hint)) {
            Logger.debug(LoginActivity.logTag, "Received Cancel");
            activity.cancelLogin();
            // Returns before loadUrl, so nothing more loads while the activity finishes.
            return false;
        } else if ("selectnetwork".equals(hint)) {
            Logger.debug(LoginActivity.logTag, "Received select network");
            // Do nothing, just load new page
        }

        // Reached for the error and select-network hints, for an external login on a network other
        // than Facebook, and for any other URL; the page is loaded in this same WebView.
        view.loadUrl(url);
        return false;
    }
}
