/*
 * Holds a null-safe equality check for use without an instance.
 */
package com.mivorio.dev628657.app617728;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        // equal(null, null) is true, equal(null, "a") is false, and equal("a", "a") defers to
        // String.equals.
        return a == b || (a != null && a.equals(b));
    }
}
