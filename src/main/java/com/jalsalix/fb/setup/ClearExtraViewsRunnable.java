/*
 * Trims the fragment's content flipper down to its final child, switching animations off first
 * whenever there is something to remove.
 */
package com.jalsalix.fb.setup;

/**
 * Removes all but the last child view from the container.
 */
class ClearExtraViewsRunnable implements Runnable
{
    final DeviceDiscoveryFragment owner;

    ClearExtraViewsRunnable(DeviceDiscoveryFragment o)
    {
        owner = o;
    }

    @Override
    public void run()
    {
        if (owner.contentFlipper.getChildCount() > 1)  {
            // Animations are turned off only when at least one view is about to go, so a flipper
            // with one child keeps its animation setting.
            owner.setAnimationsEnabled(false);
            while (owner.contentFlipper.getChildCount() > 1) {
                // Removing index 0 on each pass leaves the child that was last.
                owner.contentFlipper.removeViewAt(0);
            }
        }
    }
}
