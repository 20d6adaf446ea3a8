/*
 * Stand-in for the agent's symptom bundle (com.ibm.esa.symptom): a filter that
 * the symptom reporter runs on each symptom.
 */
package com.ibm.esa.symptom;

public interface ISymptomFilter {

    /**
     * @param symptom The symptom.
     * @return The symptom to pass on, or null to drop it.
     * @throws FilteredOutException to drop the symptom.
     */
    public Symptom filterSymptom(Symptom symptom) throws FilteredOutException;
}
