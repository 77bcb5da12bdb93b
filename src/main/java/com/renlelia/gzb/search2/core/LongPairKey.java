/*
 * Orders pairs of longs ascending by the first value and, on a tie, descending by the second;
 * equals and hashCode use both values.
 */
package com.renlelia.gzb.search2.core;

import android.support.annotation.NonNull;

public class LongPairKey implements Comparable<Object> {

    @Override
    public int compareTo(@NonNull Object another) {
        return compareKeys(LongPairKey.class.cast(another));
    }

    private Long first;
    private Long second;

    public LongPairKey(long first, long second) {
        this.first = Long.valueOf(first);
        this.second = Long.valueOf(second);
    }

    /**
     * Both fields are boxed in the constructor and so never null, which lets them be compared
     * directly. Example: (1, 5) sorts before (1, 3), which sorts before (2, 9). Long.compareTo
     * returns -1, 0 or 1, so negating it cannot overflow. A null argument returns -1.
     */
    public int compareKeys(@NonNull LongPairKey another) {
        if (another == null) {
            return -1;
        } else {
            int order = this.first.compareTo(another.first);
            if (order == 0) {
                order = -(this.second.compareTo(another.second));
            }
            return order;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof LongPairKey)) {
            return false;
        } else {
            LongPairKey other = LongPairKey.class.cast(o);
            return (this.first != null ? this.first
                    .equals(other.first) : other.first == null)
                    && (this.second != null ? this.second.equals(other.second)
                    : other.second == null);
        }
    }

    @Override
    public int hashCode() {
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }

}
