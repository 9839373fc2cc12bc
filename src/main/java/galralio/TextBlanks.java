package galralio;

import android.text.TextUtils;

/**
 * Default utility for detecting blank Strings
 */
public class TextBlanks {

    /**
     * Does the String not contain any characters besides whitespace?
     * 
     * @return whether or not the string is "blank"
     */
    public static boolean isBlank(final CharSequence str) {
        // Null short-circuits before toString(). trim() strips only characters up to U+0020.
        return TextUtils.isEmpty(str) || TextUtils.isEmpty(str.toString().trim());
    }
}
