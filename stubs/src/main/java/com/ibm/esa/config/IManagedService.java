/*
 * Stand-in for the agent's config bundle (com.ibm.esa.config): a service that
 * receives the configuration of its service.pid.
 */
package com.ibm.esa.config;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

public interface IManagedService {

    /**
     * @param properties The configuration, or null when there is none.
     * @throws ConfigurationException if the configuration is refused.
     */
    public void updated(Dictionary properties) throws ConfigurationException;
}
