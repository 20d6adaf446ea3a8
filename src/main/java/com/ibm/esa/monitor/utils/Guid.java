/*
 * Wraps an identifier string. Equality and hash both use that string, and createGuid builds a new
 * identifier from the current time and a random number.
 */
package com.ibm.esa.monitor.utils;

import java.io.Serializable;
import java.util.Date;

public final class Guid implements Serializable, Cloneable
{
    private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$

    static final long serialVersionUID = 10000L;

    /**
     * May be null when set through the public constructor. equals and hashCode handle that through
     * their null-allowing helpers.
     */
    protected String str;

    private Guid()
    {
        super();
    }

    public Guid(String str) throws IllegalArgumentException
    {
        super();
        this.str = str;
    }

    /**
     * This is a shallow copy, so the clone shares the same string. The catch cannot run because
     * the class implements Cloneable.
     */
    protected Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError();
        }
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj instanceof Guid)
        {
            Guid that = (Guid) obj;
            return EqualsHelper.equalsAllowNull(toExternalForm(), that.toExternalForm());
        }
        return false;
    }

    public int hashCode()
    {
        return HashCodeHelper.hashCode(0, toExternalForm());
    }

    public String toExternalForm()
    {
        return str;
    }

    public String toString()
    {
        return toExternalForm();
    }

    /**
     * Produces lowercase hex of the epoch milliseconds, a dash, then hex of the absolute hash of a
     * random double, e.g. "10a2b3c4d5e-5f1e2a7". Two calls in the same millisecond differ only in
     * the random part.
     */
    public static Guid createGuid()
    {
        Double rand = new Double(Math.random() * java.lang.Integer.MAX_VALUE);
        int rani = Math.abs(rand.hashCode());
        String rans = Integer.toHexString(rani);

        long now = (new Date()).getTime();
        String hexdate = java.lang.Long.toHexString(now);

        String guid = hexdate.toString() + "-" + rans; //$NON-NLS-1$
        Guid g = new Guid();
        g.str = new String(guid);
        return g;
    }
}
