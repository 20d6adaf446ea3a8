package com.ibm.esa.monitor;

import java.util.Dictionary;

/**
 * A monitoring service that collects inventory through its provider.
 */
public interface IInventoryMonitoringService extends IMonitoringService {

    /**
     * Collect inventory of the given kind.
     * @param kind The collection kind.
     */
    public void collectInventory(int kind);

    /**
     * Collect inventory of the given kind with extra arguments.
     * @param kind The collection kind.
     * @param p Keyword-value arguments, may be null.
     */
    public void collectInventory(int kind, Dictionary p);
}
