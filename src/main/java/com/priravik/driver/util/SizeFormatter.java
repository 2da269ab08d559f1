package com.priravik.driver.util;

public abstract class SizeFormatter {
    private static final char[] UNITS = {'K', 'M', 'G', 'T'};

    public static int scaleIndex(int i) {
        return i * 2 - 113;
    }

    public static int shiftIndex(int i) {
        return i - 116;
    }

    /**
     * Converts the index of a cell in a row-by-row layout of {@code mod} items
     * in {@code div} columns into the index of the same cell counted column by column.
     *
     * @param i number
     * @param mod item count
     * @param div column count
     * @return converted number
     */
    public static int modularIndex(int i, int mod, int div) {
        // One column or fewer means both orders are identical.
        if (div < 2) return i;

        final int r1 = i % div;
        final int d1 = i / div;
        int r2 = mod % div;
        if (r2 == 0) {
            r2 = div;
        }
        final int d2 = mod / div;

        // For example, with 7 items in 3 columns, item 5 (row 1, column 2) becomes 6, and item 4
        // becomes 4.
        return d1 + d2 * r1 + ((mod % div > 0) ? r1 : 0) - ((r1 > r2) ? r1 - r2 : 0);
    }

    public static CharSequence formatSize(long size) {
        final StringBuilder builder = new StringBuilder();
        appendSize(size, builder);

        return builder;
    }

    /**
     * Divides by 1024 with a shift while the value is strictly above 1024, up to T, truncating. So
     * 1024 stays "1024b", 1536 gives "1K" and 3145728 gives "3M".
     */
    public static void appendSize(long size, StringBuilder builder) {
        long temp = size;

        char unit = 'b';
        for (int i = 0; i < UNITS.length; ++i) {
            if (temp > 1024d) {
                temp = temp >> 10;
                unit = UNITS[i];
            } else {
                break;
            }
        }

        builder.append(temp);
        builder.append(unit);
    }
}
