package com.ibm.esa.monitor;

import java.util.Calendar;
import java.util.Date;

import org.osgi.framework.Filter;

/**
 * A monitoring service: one profile's service for one monitored system,
 * optionally paired with a provider.
 */
public interface IMonitoringService {

    /**
     * Service type of the system metrics inventory.
     */
    public static final String SYSTEM_METRICS_INVENTORY_SERVICE = "com.ibm.esa.SystemMetricsInventory"; //$NON-NLS-1$

    /**
     * Service type of the hardware inventory.
     */
    public static final String HARDWARE_INVENTORY_SERVICE = "com.ibm.esa.HardwareInventory"; //$NON-NLS-1$

    /**
     * Service type of the software inventory.
     */
    public static final String SOFTWARE_INVENTORY_SERVICE = "com.ibm.esa.SoftwareInventory"; //$NON-NLS-1$

    /**
     * Service type of the system configuration inventory.
     */
    public static final String SYSTEM_CONFIG_INVENTORY_SERVICE = "com.ibm.esa.SystemConfigInventory"; //$NON-NLS-1$

    public String getServiceId();

    public String getServiceType();

    public boolean isValid();

    public boolean isEnabled();

    public Object getLastCollected() throws UnsupportedOperationException;

    public Calendar getLastCompletionTime();

    public Date getLastCompletionDate();

    public int getLastCompletionStatus();

    public Calendar getNextPerformanceTime();

    public Date getNextPerformanceDate();

    public int getServiceStatus();

    public String getServiceStatusText();

    public boolean match(Filter filter);

    public String getMonitoringServiceCategory();
}
