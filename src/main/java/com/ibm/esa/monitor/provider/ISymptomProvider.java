package com.ibm.esa.monitor.provider;

import com.ibm.esa.symptom.ISymptomReporter;

/**
 * A provider that reports the symptoms of a system to its reporter.
 */
public interface ISymptomProvider extends IProvider {

    /**
     * @param reporter The reporter to give each symptom to.
     */
    public void enableSymptoms(ISymptomReporter reporter);

    /**
     * Stop reporting symptoms.
     */
    public void disableSymptoms();
}
