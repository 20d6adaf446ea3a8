package com.ibm.esa.monitor.utils;

/**
 * Equality of fields that may be null.
 */
public final class EqualsHelper
{
    /**
     * @return true if both are null, or if both are equal.
     */
    public static final boolean equalsAllowNull(Object a, Object b)
    {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * @return false if either is null, else true if both are equal.
     */
    public static final boolean equalsNotNull(Object a, Object b)
    {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }
}
