package com.ibm.esa.monitor;

import java.util.Dictionary;

/**
 * A monitored system, registered as a service with its properties.
 */
public interface IMonitoredSystem {

    public boolean isClosed();

    public void close();

    /**
     * @return A copy of the system's properties.
     */
    public Dictionary getProperties();

    /**
     * @param id The monitoring service id.
     * @return The system's monitoring service with that id, or null.
     */
    public IMonitoringService getService(String id);

    /**
     * @return The system's monitoring services.
     */
    public IMonitoringService[] getServices();
}
