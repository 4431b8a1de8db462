/*
 * Keeps a fixed set of Enumerable constants as a 64-bit mask of their ordinals and a 64-slot array
 * from ordinal to constant. Enumerable.values builds one from the constants a class has declared
 * so far. Size, membership and iteration read only the mask and the array, so the set never
 * changes after construction, and iteration runs in ascending ordinal order.
 */
package com.fenvetro.enumerable;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Unmodifiable set of constants with ordinals below 64.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class FinalEnumerableSet64 extends AbstractSet implements EnumerableSet, Serializable {

    private static final long serialVersionUID = 1L;

    // Slot i holds the constant whose ordinal is i; slots whose bit is clear stay null.
    private final Enumerable[] byOrdinal = new Enumerable[64];
    private final long bits;

    public FinalEnumerableSet64(Collection<? extends Enumerable> values) {
        long set = 0;
        for (Enumerable value : values) {
            // Ordinals must lie in 0..63: a larger or negative one fails here with
            // ArrayIndexOutOfBoundsException. Two values with one ordinal share a slot, the later
            // one is kept, and they count once.
            byOrdinal[value.ordinal()] = value;
            set |= 1L << value.ordinal();
        }
        bits = set;
    }

    public Enumerable findByOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < 64 ? byOrdinal[ordinal] : null;
    }

    @Override
    public int size() {
        return Long.bitCount(bits);
    }

    @Override
    public boolean contains(Object o) {
        // Compares by identity, so an object of another class with a matching ordinal is not a
        // member.
        return o instanceof Enumerable && findByOrdinal(((Enumerable) o).ordinal()) == o;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            private long left = bits;

            public boolean hasNext() {
                return left != 0;
            }

            public Object next() {
                if (left == 0)
                    throw new NoSuchElementException();
                int ordinal = Long.numberOfTrailingZeros(left);
                // Clears the lowest set bit: from 0b1010 the first call returns ordinal 1 and
                // leaves 0b1000, and the next call returns 3.
                left &= left - 1;
                return byOrdinal[ordinal];
            }
        };
    }
}
