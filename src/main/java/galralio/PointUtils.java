package galralio;

/**
 * Points as float[2] {x, y}. The calls that take an out array write into it and return it.
 */
public class PointUtils {

    public static float[] of(float x, float y) {
        return new float[]{x, y};
    }

    public static float[] create() {
        return new float[2];
    }

    public static float[] set(float[] point, float x, float y) {
        point[0] = x;
        point[1] = y;
        return point;
    }

    /**
     * Copies source into target.
     */
    public static float[] copy(float[] target, float[] source) {
        return set(target, source[0], source[1]);
    }

    public static float[] add(float[] a, float[] b, float[] out) {
        return set(out, a[0] + b[0], a[1] + b[1]);
    }

    public static float[] scale(float[] point, float factor, float[] out) {
        return set(out, point[0] * factor, point[1] * factor);
    }
}
