/*
 * A dialog base for fixed information screens. onCreate drops the title bar, and onCreateView
 * inflates the layout id the subclass passed in and sets a click listener, built on this dialog,
 * on that layout's root view.
 */
package com.jalsalix.fb.profile;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An untitled dialog showing one information layout; a tap anywhere on it closes it.
 */
public class InfoDialog extends DialogFragment {

    private final int layoutId;

    protected InfoDialog(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached to container here, because the dialog adds the returned view
        // itself.
        View view = inflater.inflate(layoutId, container, false);
        view.setOnClickListener(new InfoDialogDismissListener(this));
        return view;
    }
}
