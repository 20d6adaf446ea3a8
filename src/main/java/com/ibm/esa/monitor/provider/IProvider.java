package com.ibm.esa.monitor.provider;

import com.ibm.esa.monitor.IMonitoringService;

import java.util.Hashtable;

import org.osgi.framework.ServiceReference;

/**
 * A provider of monitoring data for the monitoring services it is paired with.
 */
public interface IProvider {

    /**
     * Start a monitoring service for a system.
     * @param system The monitored system's service reference.
     * @param service The monitoring service.
     * @param session Session information kept until stopService.
     * @throws Exception if the service cannot be started.
     */
    public void startService(ServiceReference system, IMonitoringService service, Hashtable session) throws Exception;

    /**
     * Stop a monitoring service for a system.
     * @param system The monitored system's service reference.
     * @param service The monitoring service.
     * @param session The session given to startService.
     * @throws Exception if the service cannot be stopped.
     */
    public void stopService(ServiceReference system, IMonitoringService service, Hashtable session) throws Exception;

    /**
     * @return The data last collected, or null.
     * @throws Exception if the data cannot be read.
     */
    public Object getLastCollected() throws Exception;
}
