package galralio;

/**
 * Equality that takes null: two nulls are equal.
 */
class EqualityHelper {

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
