package com.ibm.esa.monitor.provider;

import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.monitor.IInventoryMonitoringService;

import java.util.Hashtable;

import org.osgi.framework.ServiceReference;

/**
 * A provider that collects the inventory of a system.
 */
public interface IInventoryProvider extends IProvider {

    /**
     * @param system The monitored system's service reference.
     * @param service The inventory monitoring service.
     * @param args Collection arguments (inventory.collectionKind).
     * @return The inventory, or null when there is nothing to report.
     * @throws Exception if the collection fails.
     */
    public Inventory collectInventory(ServiceReference system, IInventoryMonitoringService service, Hashtable args) throws Exception;
}
