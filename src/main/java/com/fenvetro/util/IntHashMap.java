package com.fenvetro.util;

import java.util.HashMap;

/**
 * Map with int keys.
 */
public class IntHashMap<V> extends HashMap<Integer, V> {
    private static final long serialVersionUID = 1L;
}
