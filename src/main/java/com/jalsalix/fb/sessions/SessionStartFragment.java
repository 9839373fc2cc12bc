/*
 * Setup screen for a new session. Tapping the type area opens a tag dialog that receives this
 * fragment, and the start button opens the countdown activity. The chosen name is shown on screen
 * and saved, trimmed, as the profile's custom session tag. The tag is cleared each time the view
 * is created, and the in-memory name is cleared in onPause, so onResume shows the default titles
 * unless setSessionName supplies a name again.
 */
package com.jalsalix.fb.sessions;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;

import galralio.ActivityNavigator;
import galralio.FontLoader;
import galralio.FragmentLauncher;

public class SessionStartFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SessionStartFragment.class.getSimpleName();
    private TextView titleView;
    private TextView typeView;
    private String sessionName;
    private Button startButton;
    private ViewGroup typeGroup;

    public SessionStartFragment() {
    }

    public static SessionStartFragment newInstance() {
        return new SessionStartFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sessions_start_fragment, container, false);
        typeGroup = (ViewGroup) view.findViewById(R.id.session_choose_session_type_group);
        typeGroup.setOnClickListener(this);

        titleView = (TextView) view.findViewById(R.id.session_choose_session_title);
        typeView = (TextView) view.findViewById(R.id.session_choose_session_type);

        startButton = (Button) view.findViewById(R.id.session_start_button);
        startButton.setTypeface(FontLoader.getTypeface(getActivity()));
        startButton.setOnClickListener(this);

        // Clears any tag saved earlier, so a choice from a previous visit does not carry into this
        // session.
        ProfileStore.setCustomSessionTag(getActivity(), null);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes items added by others, then adds one always-shown item with no title.
        menu.clear();
        menu.add(null).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.session_start_button:
                // No data is attached to the intent; a chosen type is passed only through the tag
                // saved in ProfileStore.
                Intent startIntent = new Intent(getActivity(), SessionCountdownActivity.class);
                getActivity().startActivity(startIntent);
                break;
            case R.id.session_choose_session_type_group:
                // This fragment is passed into the dialog, and null is passed for both the name
                // and the dialog's extra argument.
                new ActivityNavigator(getActivity()).showDialog(SessionTagFragment.newInstance(null, this), null);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) actionBar.show();
        ((FragmentLauncher) getActivity()).launchFragment(this, getString(R.string.session_setup), 3);
        // A non-empty name shows it as the chosen type and saves it again in trimmed form.
        if (sessionName != null && !"".equals(sessionName)) {
            titleView.setText(R.string.session_edit_session_title);
            typeView.setText(sessionName);
            ProfileStore.setCustomSessionTag(getActivity(), sessionName.trim());
        } else {
            titleView.setText(R.string.session_edit_choose_title);
            typeView.setText(R.string.session_edit_session_title);
        }
    }

    /**
     * Must be called after onCreateView, because it writes to the title and type views. A null or
     * empty name stores "" and restores the default texts but leaves the saved tag as it was.
     */
    public void setSessionName(String sessionName) {

        if (sessionName != null && !"".equals(sessionName)) {
            this.sessionName = sessionName;
            titleView.setText(R.string.session_edit_session_title);
            typeView.setText(this.sessionName.trim());
            ProfileStore.setCustomSessionTag(getActivity() , this.sessionName.trim());
        } else {
            this.sessionName = "";
            titleView.setText(R.string.session_edit_choose_title);
            typeView.setText(R.string.session_edit_session_title);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the in-memory name is cleared; the tag saved in ProfileStore stays.
        sessionName = null;
    }
}
