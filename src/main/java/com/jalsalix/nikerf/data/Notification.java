package com.jalsalix.nikerf.data;

import com.jalsalix.nikerf.NikeConstants;

import java.util.EnumSet;

/**
 * Base class for event notifications received from the NRF.
 */
public class Notification extends BundleData {

    /**
     * Type of notification.
     */
    public final NikeConstants.NotificationType notificationType;

    /**
     * Specifies the envelope type.
     */
    public static enum EnvelopeType {
        /**
         * Each constant has a distinct wire byte, which fromByteValue relies on to map a byte back
         * to exactly one type.
         */
        METRICS((byte) 0x0e),
        EVENT((byte) 0x0d),
        SEEK((byte) 0x01),
        NULL((byte) 0x00);

        private final byte mValue;

        private EnvelopeType(byte value) {
            mValue = value;
        }

        public byte toByteValue() {
            return mValue;
        }

        public static EnvelopeType fromByteValue(byte value) {
            // This is a linear scan in declaration order. Because the values are unique, the order
            // does not change the result.
            for (EnvelopeType type : EnumSet.allOf(EnvelopeType.class)) {
                if (type.toByteValue() == value) {
                    return type;
                }
            }

            // An unknown byte throws instead of mapping to NULL. %d prints the byte as signed, so
            // (byte) 0xff appears as -1.
            throw new IllegalArgumentException(String.format(
                    "value %d could not be associated with an envelope type.", value));
        }
    }

    /**
     * Envelope type.
     */
    public EnvelopeType envelopeType;

    /**
     * The sequence number of the envelope.
     */
    public int envelopeId;

    /**
     * The timestamp for this notification in milliseconds since the epoch (GMT). This may be
     * the current time or a may be a bit further back in time if the notification was delayed.
     */
    public long timestampUtcMillis;

    /**
     * Flag indicating that time offsets may be invalid.
     */
    public boolean timeOffsetsInvalid;

    /**
     * Time zone offset at the time of the notification. This is a simple offset and does not
     * take into account possible ambiguities of the time zone, nor does it take into consideration
     * any Daylight Savings Time offset.
     */
    public int tzSecondsWestOfGmt;

    /**
     * The DST offset in minutes added.
     */
    public int dstMinutes;

    /**
     * The level of the reminder setting of the NRF.
     */
    public int reminderLevel;

    /**
     * Constructs a new Notification instance with the specified marker and notification type.
     *
     * @param marker The marker to associate with the new set of data.
     * @param notificationType The notification type.
     */
    public Notification(String marker, NikeConstants.NotificationType notificationType) {
        // NikeData validates the marker first, so a blank marker is reported before a null type.
        super(marker);

        if (notificationType == null) {
            throw new IllegalArgumentException("type cannot be null");
        }

        this.notificationType = notificationType;

        // This defaults to the construction time. Code that knows the band's time overwrites it
        // and sets isBandTimestamp.
        this.timestampUtcMillis = System.currentTimeMillis();
        // false means the timestamp above is the phone's clock, not the band's RTC.
        this.isBandTimestamp = false;
    }

    /**
     * Flag indicating whether this timestamp was read directly from the band's RTC.
     */
    public boolean isBandTimestamp;
}
