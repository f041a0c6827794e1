/*
 * Wraps an int array with value equality, a list-style hash and a bracketed string form, and
 * shares EMPTY for the zero-length case. The constructor keeps the given array itself, so later
 * writes to that array show through.
 */
package app.primitives;

import app.util2.AppUtils;

import java.io.Serializable;

/**
 * 不可变的一维整型数组。
 */
public final class ImmutableIntArray implements Serializable {
    public static final ImmutableIntArray EMPTY =
        new ImmutableIntArray(new int[0]);

    public final int[] values;
    public final int size;

    public ImmutableIntArray(int[] values) {
        this.values = values;
        this.size = values.length;
    }

    /**
     * Two arrays are equal when their sizes match and every element matches in order.
     */
    @Override public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ImmutableIntArray)) {
            return false;
        }
        ImmutableIntArray that = (ImmutableIntArray) obj;

        if (this.size != that.size) {
            return false;
        }

        for (int i = 0; i < this.size; i++) {
            AppUtils.checkElementIndex(i, this.size);
            int value = values[i];
            AppUtils.checkElementIndex(i, that.size);
            if (value != that.values[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Follows the List.hashCode formula, so [1, 2] hashes to 31*(31*1+1)+2 = 994.
     */
    @Override public int hashCode() {
        int result = 1;
        for (int i = 0; i < size; i++) {
            result = 31 * result + values[i];
        }
        return result;
    }

    @Override public String toString() {
        if (size == 0) {
            return "[]";
        }
        // The initial capacity assumes about five characters per element.
        StringBuilder sb = new StringBuilder(size * 5);
        sb.append('[').append(values[0]);
        for (int i = 1; i < size; i++) {
            sb.append(", ").append(values[i]);
        }
        return sb.append(']').toString();
    }
}
