package com.jalsalix.nikerf.data;

import com.jalsalix.nikerf.NikeConstants;

/**
 * Class for Battery State Notification data.
 */
public class BatteryStateNotification extends Notification {
    /**
     * Percent of the charge (0-100)
     */
    public int chargePct;

    /**
     * A level of the charge as a raw number
     */
    public int chargeLevel;

    /**
     * Flag indicating if the band is currently charging
     */
    public boolean isCharging;

    /**
     * Constructs a new BatteryStateNotification instance with the specified marker and data type.
     *
     * @param marker The marker to associate with the new set of data.
     */
    public BatteryStateNotification(String marker) {
        // The type is fixed to BatteryState, so callers choose only the marker.
        super(marker, NikeConstants.NotificationType.BatteryState);
    }
}
