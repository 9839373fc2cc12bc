package galralio;

/**
 * Two-dimensional points held as float[2] ({x, y}), for the curve drawing in the series views.
 * Methods that take an out array write their result there and return it.
 */
public class PointUtils {

    public static float[] of(float x, float y) {
        return new float[] { x, y };
    }

    public static float[] create() {
        return new float[2];
    }

    public static float[] set(float[] point, float x, float y) {
        point[0] = x;
        point[1] = y;
        return point;
    }

    public static float[] add(float[] a, float[] b, float[] out) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
        return out;
    }

    public static float[] scale(float[] point, float factor, float[] out) {
        out[0] = point[0] * factor;
        out[1] = point[1] * factor;
        return out;
    }

    /**
     * Copies source into target.
     */
    public static float[] copy(float[] target, float[] source) {
        target[0] = source[0];
        target[1] = source[1];
        return target;
    }
}
