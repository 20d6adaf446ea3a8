/*
 * Stand-in for the agent's config bundle (com.ibm.esa.config): a factory that
 * receives each factory configuration of its service.pid.
 */
package com.ibm.esa.config;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

public interface IManagedServiceFactory {

    public String getName();

    /**
     * @param pid The pid of the factory configuration.
     * @param properties Its properties.
     * @throws ConfigurationException if the configuration is refused.
     */
    public void updated(String pid, Dictionary properties) throws ConfigurationException;

    /**
     * @param pid The pid of the deleted factory configuration.
     */
    public void deleted(String pid);
}
