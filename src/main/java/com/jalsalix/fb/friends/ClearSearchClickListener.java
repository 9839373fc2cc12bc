/*
 * Empties the fragment's search box, takes focus off it and hides the keyboard, in that order,
 * when the view it is set on is clicked.
 */
package com.jalsalix.fb.friends;

import android.view.View;

import galralio.ActivityHelper;

class ClearSearchClickListener implements View.OnClickListener
{
    final BaseFriendsFragment fragment;

    ClearSearchClickListener(BaseFriendsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        fragment.searchBox.setText("");
        fragment.searchBox.clearFocus();

        ActivityHelper.hideKeyboard(fragment.getActivity(), fragment.searchBox);
    }
}
