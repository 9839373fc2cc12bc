package galralio;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Get an interpolated version of the color value that exists at the given
     * value for the given stops.
     */
    public static int interpolateColor(int lowerBoundColor, int upperBoundColor, float score) {
        float[] lowerHsv = new float[3];
        float[] upperHsv = new float[3];
        Color.colorToHSV(lowerBoundColor, lowerHsv);
        Color.colorToHSV(upperBoundColor, upperHsv);
        for (int i=0; i<3; i++) {
            // Each HSV component is blended linearly: score 0 gives the lower color and 1 the
            // upper. Hue does not wrap, so a blend from 350 to 10 passes through 180.
            upperHsv[i] = lowerHsv[i] + (upperHsv[i]-lowerHsv[i]) * score;
        }
        // The result is opaque, and input alpha is dropped.
        return Color.HSVToColor(upperHsv);
    }

    /**
     * Get an interpolated version of the color value that exists at the given
     * value for the given stops.
     */
    public static int colorForStops(int[] colorStops, float[] stopRange, float score) {
        int minColor = 0, maxColor = 1;
        // find highest stop that the value is lower than
        if (score<=stopRange[0]) {
            // value is less than lowest stop
            return colorStops[0];
        } else {
            int i;
            for (i=1; i<colorStops.length; i++) {
                if (score<=stopRange[i]) {
                    minColor = colorStops[i-1];
                    maxColor = colorStops[i];
                    break;
                }
            }
            if (i>=colorStops.length) {
                return colorStops[colorStops.length-1];
            } else {
                // grab hsv for min/max colors
                score = (score-stopRange[i-1])/(stopRange[i]-stopRange[i-1]);
                return interpolateColor(minColor, maxColor, score);
            }
        }
    }
}
