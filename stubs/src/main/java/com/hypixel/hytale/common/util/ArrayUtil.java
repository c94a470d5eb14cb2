// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.common.util;

import java.util.Arrays;

public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** Splits bytes into parts of at most {@code size}. */
    public static byte[][] split(byte[] data, int size) {
        int count = Math.max(1, (data.length + size - 1) / size);
        byte[][] parts = new byte[count][];
        for (int i = 0; i < count; i++) {
            parts[i] = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
        }
        return parts;
    }
}
