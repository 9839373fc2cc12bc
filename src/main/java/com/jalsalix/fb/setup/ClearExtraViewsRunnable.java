package com.jalsalix.fb.setup;

/**
 * Removes all but the last child view from the container.
 */
class ClearExtraViewsRunnable implements Runnable
{
    final DeviceSelector owner;

    ClearExtraViewsRunnable(DeviceSelector o)
    {
        owner = o;
    }

    /**
     * Keeps only the last-added child. Loading is switched off only when there was something to
     * remove.
     */
    @Override
    public void run()
    {
        if (owner.container.getChildCount() > 1)  {
            owner.setLoading(false);
            while (owner.container.getChildCount() > 1) {
                owner.container.removeViewAt(0);
            }
        }
    }
}
