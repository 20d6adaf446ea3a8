package com.ibm.esa.monitor;

/**
 * A monitoring service that reports the symptoms of its system.
 */
public interface IErrorMonitoringService extends IMonitoringService {

    /**
     * Report the test symptom.
     */
    public void generateTestError();
}
