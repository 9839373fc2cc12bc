/*
 * Shows three privacy choices as table rows with radio buttons and keeps them in step with the
 * server. Each bind maps the row ids to their buttons and value names, wires the row clicks, shows
 * the loading view and downloads the current setting with a keyed request on the shared Volley
 * queue. A row click uploads the matching value, with a confirmation dialog first for the private
 * choice. Responses go to listener objects constructed with this preference and a failure message.
 */
package com.jalsalix.fb.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.R;

import galralio.ActivityHelper;
import galralio.ApiRequestFactory;
import galralio.Logger;
import galralio.UserProfileRequests;
import galralio.VolleyProvider;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preference class for showing Privacy settings
 */
public class PrivacyPreference extends Preference implements View.OnClickListener {

    public final static String LOG_TAG = PrivacyPreference.class.getSimpleName();

    private TextView statusMessageView;
    /**
     * Keyed by row id rather than button id, so a clicked row's id picks both its button here and
     * its value name in valueNames with the same key.
     */
    private SparseArray<RadioButton> radioButtons = new SparseArray<RadioButton>();
    private SparseArray<String> valueNames = new SparseArray<String>();
    /**
     * Reverse of valueNames, from value name to row id; package-visible and filled on each bind.
     */
    HashMap<String, Integer> idsByValue = new HashMap<String, Integer>();

    /**
     * statusView and settingsTable are cross-faded by showLoading; both stay null until the first
     * bind.
     */
    View statusView;
    TableLayout settingsTable;

    public PrivacyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayoutResource(R.layout.preference_privacy_settings);
    }

    /**
     * Each put replaces an existing key, so rebinding does not grow the maps; every bind also
     * starts a fresh download of the current setting.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        radioButtons.put(R.id.privacy_setting_public, (RadioButton) view.findViewById(R.id.privacy_setting_public_button));
        radioButtons.put(R.id.privacy_setting_social, (RadioButton) view.findViewById(R.id.privacy_setting_social_button));
        radioButtons.put(R.id.privacy_setting_private, (RadioButton) view.findViewById(R.id.privacy_setting_private_button));

        valueNames.put(R.id.privacy_setting_public, "PUBLIC");
        valueNames.put(R.id.privacy_setting_social, "SOCIAL");
        valueNames.put(R.id.privacy_setting_private, "PRIVATE");

        idsByValue.put("PUBLIC", R.id.privacy_setting_public);
        idsByValue.put("SOCIAL", R.id.privacy_setting_social);
        idsByValue.put("PRIVATE", R.id.privacy_setting_private);

        // The click listener goes on each row, not its radio button, so onClick receives the row's
        // id.
        TableRow row = (TableRow) view.findViewById(R.id.privacy_setting_public);
        row.setOnClickListener(this);
        row = (TableRow) view.findViewById(R.id.privacy_setting_social);
        row.setOnClickListener(this);
        row = (TableRow) view.findViewById(R.id.privacy_setting_private);
        row.setOnClickListener(this);

        statusMessageView = (TextView) view.findViewById(R.id.privacy_status_message);
        statusView = view.findViewById(R.id.privacy_status);

        settingsTable = (TableLayout) view.findViewById(R.id.privacy_settings);


        // The table is hidden behind the status view until a download outcome ends loading; the
        // early exits in downloadPrivacySettings call showLoading(false) themselves.
        showLoading(true);

        downloadPrivacySettings();
    }

    @Override
    public void onClick(View view) {
        Logger.debug(LOG_TAG, "onClick");

        int id = view.getId();

        // Only the private choice asks for confirmation first; public and social upload right
        // away.
        if (id == R.id.privacy_setting_private) {
            confirmPrivateSelection(id);
        } else {
            uploadPrivacySetting(id);
        }
    }

    /**
     * Checks the button whose row id equals id and unchecks all others; an id not among the three
     * rows unchecks every button.
     */
    void setCheckedOption(int id) {
        if (radioButtons == null) return;

        for (int n = 0; n < radioButtons.size(); ++n) {
            int buttonId = radioButtons.keyAt(n);
            RadioButton button = radioButtons.valueAt(n);

            if (id == buttonId) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }
    }

    /**
     * Connectivity is checked before the dialog so the user is not asked to confirm an upload that
     * cannot start; uploadPrivacySetting checks again when it runs.
     */
    private void confirmPrivateSelection(final int id) {
        if (!isNetworkAvailable()) {
            showToast(getContext().getResources().getString(R.string.prefs_account_privacy_upload_no_network_connectivity));
            return;
        }

        Context context = getContext();
        Resources resources = context.getResources();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
                context, android.R.style.Theme_Holo_Dialog));

        alertDialog.setTitle(resources.getString(R.string.prefs_account_privacy_private_toast_title));
        alertDialog.setMessage(resources.getString(R.string.prefs_account_privacy_private_toast_message));

        // Cancel has no listener, so it only closes the dialog and nothing is uploaded.
        alertDialog.setNegativeButton(R.string.cancel, null);

        // Continue hands the row id to a listener object holding this preference; nothing is
        // uploaded before it runs.
        alertDialog.setPositiveButton(resources.getString(R.string.prefs_account_privacy_private_toast_continue),
                new PrivacyChoiceClickListener(this, id));

        alertDialog.show();
    }

    /**
     * Sets the status text, then stops with a toast when there is no network or no auth token;
     * otherwise it queues a keyed request whose outcome goes to the download listeners.
     */
    private void downloadPrivacySettings() {
        Resources resources = getContext().getResources();

        statusMessageView.setText(resources.getString(R.string.prefs_account_privacy_download_status_message));

        // The same failure message is shown when the token is missing and is passed to both
        // listeners.
        String failMessage = resources.getString(R.string.prefs_account_privacy_download_failed_network);
        if (!isNetworkAvailable()) {
            showLoading(false);
            showToast(resources.getString(R.string.prefs_account_privacy_download_no_network_connectivity));
            return;
        }

        String authToken = AccountTokens.peekAuthToken(getContext());
        if (authToken == null) {
            Logger.warn(LOG_TAG, "Can't download privacy data from NSL because authToken is null");
            showLoading(false);
            showToast(failMessage);
            return;
        }

        com.android.volley.toolbox.JsonObjectRequest request = ApiRequestFactory.createKeyedRequest(authToken,
                "galralio", "api.vendor.example", new PrivacyDownloadListener(this, failMessage),
                new PrivacyDownloadErrorListener(this, failMessage));

        VolleyProvider.getRequestQueue(getContext()).add(request);
    }

    /**
     * Shows loading and the upload status text, maps the row id to its value name, then stops with
     * a toast on no network or no token; otherwise it builds a JSON visibility body and queues the
     * request with that value for the upload listener.
     */
    final void uploadPrivacySetting(final int id) {

        Resources resources = getContext().getResources();
        showLoading(true);
        statusMessageView.setText(resources.getString(R.string.prefs_account_privacy_upload_status_message));

        final String value = valueNames.get(id);
        String failMessage = resources.getString(R.string.prefs_account_privacy_upload_failed_network);
        if (!isNetworkAvailable()) {
            showLoading(false);
            showToast(resources.getString(R.string.prefs_account_privacy_upload_no_network_connectivity));
            return;
        }


        String authToken = AccountTokens.peekAuthToken(getContext());
        if (authToken == null) {
            Logger.warn(LOG_TAG, "Can't upload privacy update to " + value + "because authToken is null");
            showLoading(false);
            showToast(failMessage);
            return;
        }

        JSONObject body = null;

        try {
            body = UserProfileRequests.visibilityBody(value);
        } catch (JSONException je) {
            Logger.warn(LOG_TAG, "Error building update privacy body " + failMessage);
            showToast(failMessage);
        }

        com.android.volley.toolbox.JsonObjectRequest request = ApiRequestFactory.createJsonBodyRequest(authToken,
                "galralio", body, "api.vendor.example", new PrivacyUploadListener(this, value, failMessage),
                new PrivacyUploadErrorListener(this, failMessage));

        VolleyProvider.getRequestQueue(getContext()).add(request);
    }

    /**
     * Short toast at the top centre, pushed down by the vertical offset ActivityHelper gives for
     * this context.
     */
    void showToast(CharSequence message) {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.show();
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ActivityHelper.getToastYOffset(getContext()));
    }

    /**
     * True only when there is an active network and it reports connected; no active network counts
     * as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * On API 13 and later both views fade over the short animation time: while loading the status
     * goes to alpha 1 and the table to 0, and the reverse when done.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    void showLoading(final boolean shouldShow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int aniTime = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible first so either fade can be seen; the animator listener
            // objects are given shouldShow.
            statusView.setVisibility(View.VISIBLE);
            statusView.animate().setDuration(aniTime).alpha(
                    shouldShow ? 1 : 0).setListener(new ShowViewAnimatorListener(this, shouldShow));

            settingsTable.setVisibility(View.VISIBLE);
            settingsTable.animate().setDuration(aniTime).alpha(
                    shouldShow ? 0 : 1).setListener(new HideViewAnimatorListener(this, shouldShow));
        } else {
            // Older versions switch visibility directly, with no animation.
            statusView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            settingsTable.setVisibility(shouldShow ? View.GONE : View.VISIBLE);
        }
    }
}
