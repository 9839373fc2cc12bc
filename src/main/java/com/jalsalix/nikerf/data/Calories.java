package com.jalsalix.nikerf.data;

/**
 * Total amount of calories in the band.
 */
public final class Calories extends NikeData {
    /**
     * Calorie value in kcals.
     */
    public int calorieValue;

    /**
     * The marker is fixed, and calorieValue starts at 0.
     */
    public Calories() {
        super("calories");
        calorieValue = 0;
    }
}
