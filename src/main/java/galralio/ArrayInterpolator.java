package galralio;

/**
 * Blends two value arrays element by element.
 */
public class ArrayInterpolator {

    /**
     * out[i] = from[i] + (to[i] - from[i]) * t, so t 0 gives from and t 1 gives to. The arrays
     * share one length.
     */
    public static void interpolate(float[] from, float[] to, float t, float[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = from[i] + (to[i] - from[i]) * t;
        }
    }
}
