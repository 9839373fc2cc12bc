/*
 * Binds one row of the setup device list: the band image from a color value, the device name in
 * the fragment's typeface, and the radio button's checked state. Each case casts data to the type
 * its view expects, so the adapter's column-to-view mapping must supply an Integer color, a String
 * name and a Long device id. For ids outside these three cases it returns false, which makes
 * SimpleAdapter apply its own default binding.
 */
package com.jalsalix.fb.setup;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalsalix.fb.R;

/**
 * A SimpleAdapter ViewBinder for device list entries
 */
class DeviceViewBinder implements SimpleAdapter.ViewBinder
{
    final DeviceDiscoveryFragment owner;
    final Activity activity;

    DeviceViewBinder(DeviceDiscoveryFragment o, Activity a)
    {
        owner = o;
        activity = a;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation)
    {
        // Stays false for views not handled below, so SimpleAdapter binds them itself.
        boolean bound = false;

        switch (view.getId())
        {
            case R.id.img_list_item_device_image:
                int bandColor = (Integer) data;
                // Colors missing from BAND_IMAGES_SMALL fall back to 0 instead of a drawable id.
                int bandDrawable = DeviceDiscoveryFragment.BAND_IMAGES_SMALL.get(bandColor, Integer.valueOf(0));
                ImageView image = (ImageView) view;
                if (image != null)
                {
                    image.setImageDrawable(activity.getResources().getDrawable(bandDrawable));
                    bound = true;
                }
                break;

            case R.id.tv_list_item_device_name:
                String deviceName = (String) data;
                TextView name = (TextView) view;
                if (name != null)
                {
                    name.setTypeface(owner.typeface);
                    name.setText(deviceName);
                    bound = true;
                }
                break;

            case R.id.rb_list_item_device_selected:
                // Sync the radio with the selected device and remember
                // which device this radio belongs to.
                long deviceId = (Long) data;
                ((RadioButton) view).setChecked((deviceId == owner.selectedDeviceId) ? true : false);
                // Rows are reused, so the checked state is set on every bind. The id is stored in
                // the tag so a click handler can read back which device the radio belongs to.
                view.setTag(deviceId);
                bound = true;
                break;
        }

        return bound;
    }
}
