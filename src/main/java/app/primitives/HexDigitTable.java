/*
 * Maps every ASCII code below 128 to its digit value for bases up to 36. Digits give 0–9 and
 * letters of either case give 10–35, so 'f' and 'F' both give 15; all other codes give -1.
 */
package app.primitives;

import java.util.Arrays;

public abstract class HexDigitTable {
    public static final byte[] DIGIT_VALUES;

    static {
        // 字符 0-9、A-Z、a-z 对应的数值（0-35），其余为 -1
        DIGIT_VALUES = new byte[128];
        Arrays.fill(DIGIT_VALUES, (byte) -1);
        for (byte i = 0; i < 10; i++) {
            DIGIT_VALUES['0' + i] = i;
        }
        for (byte i = 0; i < 26; i++) {
            DIGIT_VALUES['A' + i] = (byte) (i + 10);
            DIGIT_VALUES['a' + i] = (byte) (i + 10);
        }
    }
}
