package com.fenvetro.enumerable;

import java.util.Set;

/**
 * Set of constants of one {@link Enumerable} class.
 */
public interface EnumerableSet<T extends Enumerable<T>> extends Set<T> {
    /**
     * @return the constant of that ordinal in this set, or null
     */
    T findByOrdinal(int ordinal);
}
