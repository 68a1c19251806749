/*
 * Converts between byte arrays and hex text. toHex splits each byte into two nibbles and looks
 * each up in a digit table. fromHex strips spaces and rebuilds bytes from pairs of digits. The
 * constant digit tables are the only shared state.
 */
package hex;

public final class HexUtil {
    private static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static char[] BIN_DIGITS = {'0', '1'};

    /**
     * Convert the specified byte array into an equivalent hex string.
     *
     * @param toConvert byte[] to convert to an hex string.
     * @return String containing the hex equivalent of data
     */
    public static final String toHex(final byte[] toConvert) {
        return HexUtil.toHex(toConvert, 0, toConvert.length);
    }

    /**
     * Encodes length bytes starting at offset and upper-cases the output, so {0xAB, 0x05} gives
     * "AB05". An empty range gives an empty string.
     */
    public static final String toHex(final byte[] toConvert, final int offset, final int length) {
        final StringBuffer buffer = new StringBuffer(length << 1);
        for (int i = offset; i < offset + length; i++) {
            // The byte is sign-extended to int before the shift, so the mask is what keeps only
            // the high nibble: 0xAB becomes 0x0FFFFFFA, which masks to 0xA.
            buffer.append(HEX_DIGITS[(toConvert[i] >>> 4) & 0x0F]);
            buffer.append(HEX_DIGITS[toConvert[i] & 0x0F]);
        }
        return buffer.toString().toUpperCase();
    }

    /**
     * Convert the specified byte into an equivalent hex string.
     *
     * @param toConvert byte to convert to an hex string.
     * @return String containing the hex equivalent of data
     */
    public static final String toHex(final byte toConvert) {
        // Unlike the array forms, this keeps lower-case digits, so 0xAB gives "ab".
        final StringBuffer buffer = new StringBuffer(2);
        buffer.append(HEX_DIGITS[(toConvert >>> 4) & 0x0F]);
        buffer.append(HEX_DIGITS[toConvert & 0x0F]);
        return buffer.toString();
    }

    /**
     * Returns the value of a single hex digit.
     *
     * @param ch hex digit to convert
     * @return value of the digit
     */
    private static byte fromHexDigit(final char ch) {
        if (ch >= '0' && ch <= '9') {
            return (byte) (ch - '0');
        }
        if (ch >= 'A' && ch <= 'F') {
            return (byte) (ch - 'A' + 10);
        }
        if (ch >= 'a' && ch <= 'f') {
            return (byte) (ch - 'a' + 10);
        }
        // Any character outside 0-9, A-F and a-f is rejected, including tabs and line breaks,
        // because only spaces are stripped.
        throw new IllegalArgumentException("Invalid hex digit " + ch);
    }

    /**
     * Convert the specified hex string, ignoring spaces, into a byte array.
     *
     * @param hex String to convert to a byte array
     * @return byte[] containing the decoded value of hex string
     */
    public static byte[] fromHex(final String hex) {
        String spaceLess = "";
        for (int i = 0; i < hex.length(); i++) {
            if (hex.charAt(i) != ' ') {
                spaceLess += hex.charAt(i);
            }
        }
        // An odd digit count rounds up. For example, "ABC" gives two bytes: the lone first digit
        // becomes 0x0A and the rest becomes 0xBC.
        final byte[] bts = new byte[(spaceLess.length() + 1) / 2];
        int j = 0;
        int i = 0;
        if (spaceLess.length() % 2 == 1) {
            bts[i++] = fromHexDigit(spaceLess.charAt(j++));
        }
        while (i < bts.length) {
            final byte p, q;
            p = fromHexDigit(spaceLess.charAt(j++));
            q = fromHexDigit(spaceLess.charAt(j++));
            bts[i++] = (byte) (p << 4 | q);
        }
        return bts;
    }

}
