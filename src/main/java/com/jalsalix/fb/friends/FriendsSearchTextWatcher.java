/*
 * Restarts loader 0 of the given FriendsSearchFragment on each text change, with the fragment as
 * the loader callbacks; the before and after hooks do nothing.
 */
package com.jalsalix.fb.friends;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The friends query reads the search box, so every change reruns it.
 */
class FriendsSearchTextWatcher implements TextWatcher {
    final FriendsSearchFragment fragment;

    FriendsSearchTextWatcher(FriendsSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Unlike initLoader, restartLoader builds a new loader through onCreateLoader, so each
        // keystroke's query uses the current text.
        fragment.getLoaderManager().restartLoader(0, null, fragment);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
