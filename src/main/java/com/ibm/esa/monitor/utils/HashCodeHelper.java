/*
 * Each overload folds one value into a running hash as PRIME * source + the value's hash, so
 * chained calls starting from 0 combine fields in order. For example, hashCode(hashCode(0, "a"),
 * 5) is 1000003 * 97 + 5 = 97000296, and int overflow wraps silently.
 */
package com.ibm.esa.monitor.utils;

public final class HashCodeHelper
{
    private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$

    static final int PRIME = 1000003;

    static final long serialVersionUID = 10000L;

    public static final int hashCode(int source, boolean x)
    {
        return PRIME * source + (x ? 1 : 0);
    }

    public static final int hashCode(int source, int x)
    {
        return PRIME * source + x;
    }

    public static final int hashCode(int source, long x)
    {
        return PRIME * source + (int) (PRIME * (x >>> 32) + (x & 0xffffffff));
    }

    public static final int hashCode(int source, float x)
    {
        // 0.0f == -0.0f, so both zeros hash to 0 although their bit patterns differ.
        return hashCode(source, (x == 0.0f) ? 0 : Float.floatToIntBits(x));
    }

    public static final int hashCode(int source, double x)
    {
        return hashCode(source, (x == 0.0d) ? 0 : Double.doubleToLongBits(x));
    }

    public static final int hashCode(int source, Object x)
    {
        // A null value leaves the hash unchanged instead of being multiplied in.
        return (x == null) ? source : PRIME * source + x.hashCode();
    }

    public static final int hashCode(int source, Object[] x)
    {
        // A null array throws NullPointerException, while null elements are skipped as above.
        for (int i = 0; i < x.length; i++)
        {
            source = hashCode(source, x[i]);
        }
        return source;
    }
}
