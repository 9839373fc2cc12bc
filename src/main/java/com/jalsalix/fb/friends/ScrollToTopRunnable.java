/*
 * Selects row 0 of the fragment's list when run, bringing it back to the top.
 */
package com.jalsalix.fb.friends;

class ScrollToTopRunnable implements Runnable
{
    final BaseFriendsFragment fragment;

    ScrollToTopRunnable(BaseFriendsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        fragment.listView.setSelection(0);
    }
}
