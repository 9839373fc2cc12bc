package com.jalsalix.nikerf.data;

/**
 *  NikeData for steps.
 */
public final class Steps extends NikeData {

    /**
     * Number of steps made.
     */
    public int numberOfSteps;

    /**
     * The marker is fixed, and the count starts at 0.
     */
    public Steps() {
        super("steps");
        numberOfSteps = 0;
    }
}
