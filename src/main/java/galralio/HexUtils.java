package galralio;

public class HexUtils {

    private static final char[] HEX_DIGITS =
            "0123456789ABCDEF".toCharArray();

    /**
     * Convert a string containing characters (0-9, A-F) to an array of byte
     * values.
     *
     * @param hex A string containing values to convert
     * @return An array of bytes which correlate to each pair of hex characters
     */
    public static byte[] hexToBytes(CharSequence hex) {
        // Length must be even, because an odd length makes charAt(i + 1) throw. Lowercase digits
        // are accepted.
        int len = hex.length();
        byte[] rawBytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            rawBytes[i / 2] =
                    (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                            + Character.digit(hex.charAt(i + 1), 16));
        }
        return rawBytes;
    }

    /**
     * Encode a byte array into a series of hexidecimal characters.
     *
     * @param rawBytes An array of data to encode to a string.
     * @return A string of hexidecimal characters which represents raw byte
     * data
     */
    public static String bytesToHex(byte[] rawBytes) {
        char[] hex = new char[rawBytes.length * 2];
        for (int i = 0; i < rawBytes.length; i++) {
            // Masking undoes sign extension: byte 0xAF is -81, masked to 175, giving "AF". Output
            // is always uppercase.
            final int v = rawBytes[i] & 255;
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0xF];
        }
        return new String(hex);
    }
}
