package com.jalsalix.nikerf.data;

import com.jalsalix.nikerf.NikeConstants;

/**
 * Gender data.
 */
public class GenderData extends NikeData {

    /**
     * indicates the gender of the user (male vs female)
     */
    public NikeConstants.Gender gender;

    /**
     *  Constructs a new GenderData instance.
     */
    public GenderData() {
        // gender stays null until assigned.
        super("genderdata");
    }
}
