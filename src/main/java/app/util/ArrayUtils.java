/*
 * Static helpers for searching sorted int and long arrays and for rounding array capacities, plus
 * shared empty arrays.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArrayUtils {
    
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];

    /**
     * Searches only arr[0..until-1], which must be sorted ascending. A miss returns
     * ~insertionPoint, which is negative: for {1, 3, 5} and value 4, low ends at 2 and the result
     * is ~2 = -3.
     */
    public static final int binarySearchInts(int[] arr, int until, int value) {
        Intrinsics.checkNotNullParameter(arr, "array");
        int low = 0;
        int high = (until - 1);

        while (low <= high) {
            // The unsigned shift keeps the midpoint right even when low + high overflows int.
            int mid = (low + high) >>> 1;
            int midVal = arr[mid];

            if (midVal < value) {
                low = (mid + 1);
            } else if (midVal > value) {
                high = (mid - 1);
            } else {
                return mid; // value found
            }
        }
        return (~low); // value not found.
    }

    public static final int binarySearchLongs(long[] arr, int until, long value) {
        Intrinsics.checkNotNullParameter(arr, "array");
        int low = 0;
        int high = (until - 1);

        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midVal = arr[mid];

            if (midVal < value) {
                low = (mid + 1);
            } else if (midVal > value) {
                high = (mid - 1);
            } else {
                return mid; // value found
            }
        }
        return (~low); // value not found.
    }

    public static final boolean contentEquals(Object array1, Object array2) {
        // Delegates to Intrinsics.areEqual, so two nulls count as equal and otherwise
        // array1.equals(array2) decides.
        return Intrinsics.areEqual(array1, array2);
    }

    /**
     * Returns the smallest 2^i - 12, for i from 4 up, that is at least need: need 20 gives 20,
     * need 100 gives 116.
     */
    public static final int idealByteArraySize(int need) {
        for (int i = 4; i < 32; ++i) {
            int limit = (1 << i) - 12;

            if (need <= limit) {
                return limit;
            }
        }
        return need;
    }

    public static final int idealIntArraySize(int need) {
        // Rounds in bytes, then converts back to elements: need 10 gives 40 bytes, rounded to 52,
        // so 13 ints.
        return idealByteArraySize(need * 4) / 4;
    }

    public static final int idealLongArraySize(int need) {
        return idealByteArraySize(need * 8) / 8;
    }
}
