package com.fenvetro.enumerable;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named constant of a class. Ordinals follow the order of construction, that is the order of
 * declaration; a deserialized constant resolves to the declared one of the same name.
 */
public abstract class Enumerable<T extends Enumerable<T>> implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Map<Class<?>, List<Enumerable<?>>> CONSTANTS = new HashMap<>();

    private final String name;
    private final int ordinal;

    protected Enumerable(String name) {
        this.name = name;
        synchronized (CONSTANTS) {
            List<Enumerable<?>> constants = CONSTANTS.computeIfAbsent(getClass(), c -> new ArrayList<>());
            ordinal = constants.size();
            constants.add(this);
        }
    }

    public final String name() {
        return name;
    }

    public final int ordinal() {
        return ordinal;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The constants of the class declared so far.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Enumerable<T>> EnumerableSet<T> values(Class<T> clazz) {
        synchronized (CONSTANTS) {
            return new FinalEnumerableSet64(CONSTANTS.getOrDefault(clazz, new ArrayList<>()));
        }
    }

    public static <T extends Enumerable<T>> T findByName(Class<T> clazz, String name) {
        for (T value : values(clazz))
            if (value.name().equals(name))
                return value;
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Object readResolve() throws ObjectStreamException {
        return findByName((Class) getClass(), name);
    }
}
