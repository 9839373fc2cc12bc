package com.jalsalix.fb.setup;

import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;

import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.ViewFinder;

/**
 * A ListView.OnItemClickListener used to manage selection state of
 * rows in the device list, allowing only one device to be selected.
 */
class RadioItemClickListener implements AdapterView.OnItemClickListener
{
    /**
     * The selector whose selectedDeviceId is updated on each tap. DeviceViewBinder reads the same
     * field when rows are bound.
     */
    final DeviceDiscoveryFragment owner;

    RadioItemClickListener(DeviceDiscoveryFragment o)
    {
        owner = o;
    }

    /**
     * Rows that are rebound later get their checked state from DeviceViewBinder, which compares
     * against owner.selectedDeviceId. That is why the id is stored here as well as the radio
     * state.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int i, long id)
    {
        // find all radio buttons in the list and turn OFF selection of all radios
        for (View r : ViewFinder.ofExcludingRoot(owner.listView).addClassMatcher(RadioButton.class).findAll())
        {
            ((RadioButton) r).setChecked(false);
        }

        // Select the radio button for the row the user has selected
        RadioButton selectedRadio = (RadioButton) v.findViewById(R.id.rb_list_item_device_selected);
        // The tag read below must be the Long that DeviceViewBinder set on this radio.
        selectedRadio.setChecked(true);

        // Grab the device ID stored in the radio so we know
        // which device the selected radio corresponds to.
        owner.selectedDeviceId = (Long) selectedRadio.getTag();
    }
}
