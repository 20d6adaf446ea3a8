/*
 * Stand-in for the agent's symptom bundle (com.ibm.esa.symptom): receives the
 * symptoms to report.
 */
package com.ibm.esa.symptom;

public interface ISymptomReporter {

    public void reportSymptom(Symptom symptom);
}
