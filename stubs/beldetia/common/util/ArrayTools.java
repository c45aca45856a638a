/*
 * Stand-in for the common library's array helpers (not part of this program).
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * Helpers on int arrays sorted in increasing order.
 */
public final class ArrayTools {

    private ArrayTools() {
    }

    /**
     * @param a a sorted array
     * @param b a sorted array
     * @return the sorted values present in both arrays, each once
     */
    public static int[] sortedIntersection(int[] a, int[] b) {
        int[] result = new int[Math.min(a.length, b.length)];
        int n = 0;
        int i = 0;
        int j = 0;
        while (i < a.length && j < b.length) {
            if (a[i] < b[j]) {
                i++;
            } else if (a[i] > b[j]) {
                j++;
            } else {
                if (n == 0 || result[n - 1] != a[i]) {
                    result[n++] = a[i];
                }
                i++;
                j++;
            }
        }
        return Arrays.copyOf(result, n);
    }

    /**
     * @param a a sorted array
     * @param b a sorted array
     * @return the sorted values present in either array, each once
     */
    public static int[] sortedUnion(int[] a, int[] b) {
        int[] result = new int[a.length + b.length];
        int n = 0;
        int i = 0;
        int j = 0;
        while (i < a.length || j < b.length) {
            int next;
            if (j >= b.length || (i < a.length && a[i] <= b[j])) {
                next = a[i++];
            } else {
                next = b[j++];
            }
            if (n == 0 || result[n - 1] != next) {
                result[n++] = next;
            }
        }
        return Arrays.copyOf(result, n);
    }
}
