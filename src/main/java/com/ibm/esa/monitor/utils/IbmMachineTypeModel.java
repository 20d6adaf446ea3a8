/*
 * Parses a product string into a four-character machine type and a model of up to three
 * characters. Instances are compared, hashed and printed by that pair.
 */
package com.ibm.esa.monitor.utils;

import java.io.Serializable;

import org.eclipse.osgi.util.NLS;

public class IbmMachineTypeModel implements Serializable
{
    private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$

    private String type;

    private String model;

    static final long serialVersionUID = 10000L;

    public IbmMachineTypeModel(String product) throws IllegalArgumentException
    {
        this(product, false);
    }

    public IbmMachineTypeModel(String product, boolean strict) throws IllegalArgumentException
    {
        super();
        // Parsing starts right after "-[" when present, otherwise at the start. "x-[8677ABC]"
        // gives type "8677" and model "ABC", and so does "8677ABC9", because characters past the
        // seventh are ignored. A null product throws NullPointerException here, outside the try
        // blocks.
        int p = product.indexOf("-["); //$NON-NLS-1$
        if (p == -1)
        {
            p = 0;
        }
        else
        {
            p += 2;
        }
        try
        {
            // Fewer than four characters from p always throws IllegalArgumentException, in strict
            // mode or not.
            this.type = product.substring(p, p + 4);
        }
        catch (Exception e)
        {
            throw new java.lang.IllegalArgumentException(NLS.bind(Messages.ibm_mtm_ill_formed_mtm,
                    product));
        }
        try
        {
            // The model needs exactly three more characters. With fewer, strict mode throws;
            // otherwise the model becomes empty, so even "8677AB" gives model "" rather than "AB".
            this.model = product.substring(p + 4, p + 7);
        }
        catch (Exception e)
        {
            if (strict)
            {
                throw new java.lang.IllegalArgumentException(NLS.bind(
                        Messages.ibm_mtm_ill_formed_mtm, product));
            }
        }
        if (this.model == null)
        {
            this.model = ""; //$NON-NLS-1$
        }
    }

    /**
     * Concatenates type and model without a separator, e.g. "8677ABC".
     */
    public String getProductName()
    {
        StringBuffer s = new StringBuffer();
        s.append(this.type);
        s.append(this.model);
        return s.toString();
    }

    public String getMachineType()
    {
        return this.type;
    }

    public String getMachineModel()
    {
        return this.model;
    }

    public boolean equals(Object object)
    {
        if (object == this)
            return true;
        if (!(object instanceof IbmMachineTypeModel))
            return false;

        IbmMachineTypeModel that = (IbmMachineTypeModel) object;
        if (EqualsHelper.equalsAllowNull(this.type, that.type)
                && EqualsHelper.equalsAllowNull(this.model, that.model))
            return true;
        return false;
    }

    public int hashCode()
    {
        int rc = 0;
        rc = HashCodeHelper.hashCode(rc, this.type);
        rc = HashCodeHelper.hashCode(rc, this.model);
        return rc;
    }

    public String toString()
    {
        return getProductName();
    }
}
