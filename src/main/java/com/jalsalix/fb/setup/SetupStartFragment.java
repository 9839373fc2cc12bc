package com.jalsalix.fb.setup;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalsalix.fb.R;

import galralio.FontLoader;

/**
 * This is the starting point for setup.
 */
public class SetupStartFragment extends Fragment  
{
    private static final String TAG = SetupStartFragment.class.getSimpleName();

    /**
     * The layout must contain the nikeplus, galralio and button_login views. attachToRoot is false
     * because the fragment framework adds the returned view itself. All three views get the same
     * typeface from FontLoader.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.setup_start_fragment, container, false);
        TextView nikeplus = (TextView)view.findViewById(R.id.nikeplus);
        Typeface font = FontLoader.getTypeface(getActivity());
        nikeplus.setTypeface(font);
        TextView galralio = (TextView)view.findViewById(R.id.galralio);
        galralio.setTypeface(font);
        Button login = (Button)view.findViewById(R.id.button_login);
        login.setTypeface(font);
        return view;
    }
}
