package com.ibm.esa.monitor;

import java.util.Dictionary;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Creates, updates, reads, lists and deletes the monitored systems.
 */
public interface IMonitoredSystemAdmin {

    public boolean isClosed();

    public void close();

    /**
     * @param properties The system's properties.
     * @return The new system's id, or null if it could not be created.
     */
    public String createSystem(Dictionary properties);

    public boolean deleteSystem(String systemId);

    public boolean updateSystem(String systemId, Dictionary properties);

    public Dictionary getSystem(String systemId);

    public Dictionary[] listSystems(String expression) throws InvalidSyntaxException;
}
