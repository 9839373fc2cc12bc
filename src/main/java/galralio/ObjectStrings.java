package galralio;

/**
 * Utility methods for generating string representations of objects.
 * 
 */
public class ObjectStrings {

    /**
     * Append an identity string for an object. The format is
     * &lt;class-basename&gt;{&lt;hex-id-code&gt; (without a closing brace).
     * 
     * @param object
     *            any object.
     * @param out
     *            the string builder to receive the identification
     */
    public static void appendObjectSummary(Object object, StringBuilder out) {

        if (object == null) {
            out.append("null");
        } else {
            String cn = object.getClass().getSimpleName();
            // getSimpleName() is empty for anonymous classes. The fallback strips the package from
            // the binary name, so "a.b.Outer$1" becomes "Outer$1".
            if (cn == null || cn.length() <= 0) {
                cn = object.getClass().getName();
                int pkgEnd = cn.lastIndexOf('.');
                if (pkgEnd > 0) {
                    cn = cn.substring(pkgEnd + 1);
                }
            }
            out.append(cn);
            out.append('{');
            out.append(Integer.toHexString(System.identityHashCode(object)));
        }
    }
}
