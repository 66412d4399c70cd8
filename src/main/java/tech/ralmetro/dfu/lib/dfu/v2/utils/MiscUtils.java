/*
 * Writes address ranges as hex text into a caller's StringBuilder for overlap messages, returning
 * that builder so calls can chain.
 */
package tech.ralmetro.dfu.lib.dfu.v2.utils;

import tech.ralmetro.dfu.lib.com.HexString;

public class MiscUtils {
    public static StringBuilder appendOverlapInfo(StringBuilder builder, int begin, int length) {
        builder.append("<0x");
        HexString.toHexString(begin, 4, true, null, builder);
        builder.append(" - 0x");
        // The end shown is begin + length, so begin 16 with length 16 shows the hex forms of 16
        // and 32.
        HexString.toHexString(begin + length, 4, true, null, builder);
        builder.append(">");
        return builder;
    }

    public static StringBuilder appendOverlapInfo(StringBuilder builder, int begin1, int length1, int begin2, int length2) {
        appendOverlapInfo(builder, begin1, length1).append(" overlaps ");
        return appendOverlapInfo(builder, begin2, length2);
    }
}
