package tech.ralmetro.dfu.lib.com;

public class HexString {
    /**
     * Appends the low byteCount bytes of value in hex, most significant first, with separator (if not null)
     * between the bytes.
     */
    public static StringBuilder toHexString(int value, int byteCount, boolean upperCase, String separator, StringBuilder builder) {
        String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        for (int i = byteCount - 1; i >= 0; i--) {
            int b = (value >>> (8 * i)) & 0xFF;
            builder.append(digits.charAt(b >> 4)).append(digits.charAt(b & 0xF));
            if (separator != null && i > 0) {
                builder.append(separator);
            }
        }
        return builder;
    }
}
