package com.ibm.esa.monitor.symptom;

/**
 * Reads the error reference codes that are filtered out from reporting.
 */
public interface IReferenceCodeFilterAdmin {

    public boolean isClosed();

    public void close();

    /**
     * @return A copy of the reference codes that are filtered out.
     */
    public String[] getReferenceCodes();
}
