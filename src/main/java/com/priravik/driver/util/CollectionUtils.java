/*
 * Static helpers for arrays and collections: a search that matches by reference or equals, a join
 * that skips null items, null-tolerant emptiness checks and a byte copy capped at the source
 * length.
 */
package com.priravik.driver.util;

import java.util.Collection;
import java.util.List;

public abstract class CollectionUtils {
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static int indexOfItem(Object[] array, Object item) {
        if (!isEmpty(array) && null != item) {
            for (int i = 0; i < array.length; ++i) {
                // First match wins; a null array, an empty array or a null item gives -1, so null
                // is never found even when the array holds it.
                if (array[i] == item || null != array[i] && array[i].equals(item)) {
                    return i;
                }
            }

        }

        return -1;
    }

    public static CharSequence joinItems(String delimeter, Collection<?> items) {
        final StringBuilder builder = new StringBuilder();

        if (null != items)
            for (Object item : items) {
                if (null == item) {
                    continue;
                }

                // A delimiter goes in only once the builder holds text, so none leads; an item
                // that prints as empty does not count, e.g. ["", "a"] gives "a".
                if (builder.length() > 0 && null != delimeter) {
                    builder.append(delimeter);
                }

                builder.append(item);
            }

        return builder;
    }

    public static <T> boolean isEmpty(List<T> list) {
        return (null == list) || (list.size() <= 0);
    }

    public static <T> boolean isEmpty(T[] array) {
        return (null == array) || (array.length <= 0);
    }

    public static byte[] copyOf(byte[] src, int len) {
        int min = Math.min(src.length, len);
        byte[] dest = new byte[min];

        System.arraycopy(src, 0, dest, 0, min);

        return dest;
    }
}
