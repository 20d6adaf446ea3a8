package com.ibm.esa.monitor.utils;

/**
 * Checks of arguments and states; a failed check throws IllegalArgumentException.
 */
public final class Assert
{
    public static void isNotNull(Object o)
    {
        if (o == null) {
            throw new IllegalArgumentException("null argument"); //$NON-NLS-1$
        }
    }

    public static void isTrue(boolean expression)
    {
        if (!expression) {
            throw new IllegalArgumentException("assertion failed"); //$NON-NLS-1$
        }
    }
}
