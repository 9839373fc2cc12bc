package com.jalsalix.nikerf.data;

/**
 * class for daily start bitfield.
 */
public final class DailyStartBitfield extends NikeData {

    /**
     * The actual daily stars bit field. Having the bit set on represents 1 star were the bit not set
     * represents no star.
     */
    public int dailyStars;

    /**
     * Each set bit is one star, so Integer.bitCount gives the star count. For example, 0b101 means
     * 2 stars.
     */
    public DailyStartBitfield() {
        super("dailystartbitfield");
        dailyStars = 0;
    }
}
