/*
 * Presents the ints from start (inclusive) to end (exclusive) of a shared array as a random-access
 * list of Integer, reading and writing that array directly. List indices are relative to start.
 * subList returns a narrower view over the same array, or an immutable empty list when the range
 * is empty. Equality with another view compares elements pairwise; equality with any other object
 * falls back to AbstractList.
 */
package app.primitives;

import app.util2.AppUtils;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * 整型数组某一区间的列表视图。
 */
public final class IntArrayView
    extends AbstractList<Integer> implements RandomAccess, Serializable {

    public final int[] values;
    public final int start;
    public final int end;

    public IntArrayView(int start, int end, int[] values) {
        this.values = values;
        this.start = start;
        this.end = end;
    }

    /**
     * Callers must keep start <= end within the array, since the constructor checks neither.
     */
    @Override public int size() {
        return end - start;
    }

    @Override public boolean isEmpty() {
        return false;
    }

    @Override public boolean contains(Object o) {
        return indexOf(o) != -1;
    }

    /**
     * Scans forward from start and converts the matching array index back to a list index.
     * Example: with start 2 and a first match at values[4], the result is 2. Targets that are not
     * Integer give -1.
     */
    @Override public int indexOf(Object target) {
        if (target instanceof Integer) {
            int value = (Integer) target;
            int i = -1;
            for (int j = start; j < end; j++) {
                if (values[j] == value) {
                    i = j;
                    break;
                }
            }
            if (i >= 0) {
                return i - start;
            }
        }
        return -1;
    }

    /**
     * Works like indexOf but scans backward from end - 1, so the last match wins.
     */
    @Override public int lastIndexOf(Object target) {
        if (target instanceof Integer) {
            int value = (Integer) target;
            int i = -1;
            for (int j = end - 1; j >= start; j--) {
                if (values[j] == value) {
                    i = j;
                    break;
                }
            }
            if (i >= 0) {
                return i - start;
            }
        }
        return -1;
    }

    @Override public Integer get(int index) {
        int size = size();
        AppUtils.checkElementIndex(index, size);
        return values[start + index];
    }

    /**
     * The write goes through to the backing array, so every view and holder of that array sees it.
     * A null newValue fails when it is unboxed.
     */
    @Override public Integer set(int index, Integer newValue) {
        int size = size();
        AppUtils.checkElementIndex(index, size);
        index += start;
        int result = values[index];
        values[index] = newValue;
        return result;
    }

    /**
     * Offsets are shifted by start. Example: a view over 3..8 asked for subList(1, 4) covers array
     * indices 4..7.
     */
    @Override public List<Integer> subList(int fromIndex, int toIndex) {
        int size = size();
        AppUtils.checkPositionIndexes(fromIndex, toIndex, size);
        if (fromIndex == toIndex) {
            return Collections.emptyList();
        }
        return new IntArrayView(
            start + fromIndex, start + toIndex, values);
    }

    @Override public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntArrayView)) {
            // Other objects are compared by AbstractList's element-by-element list equality.
            return super.equals(obj);
        }
        IntArrayView that = (IntArrayView) obj;

        int size = size();
        if (that.size() != size) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            int index1 = start + i;
            int index2 = that.start + i;
            if (values[index1] != that.values[index2]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same formula as List.hashCode, so it agrees with any list holding the same values.
     */
    @Override public int hashCode() {
        int result = 1;
        for (int i = start; i < end; i++) {
            result = 31 * result + values[i];
        }
        return result;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(size() * 5);
        sb.append('[');
        // An element is appended before end is checked, so this relies on the view being
        // non-empty; subList keeps to that by returning an empty list instead of an empty view.
        for (int i = start;; ) {
            sb.append(values[i]);
            if (++i < end) {
                sb.append(", ");
            } else {
                break;
            }
        }
        return sb.append(']').toString();
    }
}
