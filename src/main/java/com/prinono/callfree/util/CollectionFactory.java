/*
 * Three generic factories that each return a new, empty, mutable collection, so callers need not
 * repeat type arguments on the constructor.
 */
package com.prinono.callfree.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Makes empty collections with the element types inferred at the call site.
 */
public class CollectionFactory {

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }

    public static <E> ArrayDeque<E> newArrayDeque() {
        return new ArrayDeque<E>();
    }
}
