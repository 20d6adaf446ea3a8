package com.ibm.esa.monitor;

import java.util.Dictionary;

/**
 * Changes or refuses the properties of a monitored system before it is registered.
 */
public interface IMonitoredSystemFilter {

    /**
     * @param properties The system's properties.
     * @param existing true if the system is already registered.
     * @return The properties to use, or null to keep the system out.
     */
    public Dictionary filterSystem(Dictionary properties, boolean existing);
}
