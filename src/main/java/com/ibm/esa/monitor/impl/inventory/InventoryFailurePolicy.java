/*
 * Reacts to communicator events by forcing a fresh inventory collection on the affected system's
 * matching services. The constructor registers the object as an IIBMCommunicatorListener service,
 * and close clears the alive flag and unregisters it. For an event with type 0x31 and reason 2,
 * commEvent maps the event descriptor to a service type through the static serviceTypes table. It
 * then finds the system by id through a short-lived MonitoredSystemTracker and calls
 * collectInventory(1) on each IInventoryMonitoringService of that system whose type matches. Any
 * missing step, whether an unknown descriptor or an unmonitored system, ends handling with a FINE
 * log entry.
 */
package com.ibm.esa.monitor.impl.inventory;

import com.ibm.esa.comm.IBMCommunicatorEvent;
import com.ibm.esa.comm.IIBMCommunicatorListener;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IInventoryMonitoringService;
import com.ibm.esa.monitor.IMonitoredSystem;
import com.ibm.esa.monitor.IMonitoringService;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.utils.MonitoredSystemTracker;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 *  Handles communicator failure events for the Inventory service.
 *  This includes the determination of which services are affected by
 *  the communicator event and initiates a forced inventory collection
 *  to get the system back into a known state.
 *
 */
public class InventoryFailurePolicy
implements IIBMCommunicatorListener {
    
    /**
     * Constructs the Inventory version of the failure policy.
     *
     */
    public InventoryFailurePolicy(BundleContext context) {
    	logger.setLevel(LogFactory.getJavaLogLevel());
        
        // Both fields are set before registerService, because the framework may deliver an event
        // as soon as the listener is registered, and commEvent reads alive and context.
        this.context = context;
        alive = true;
        Hashtable ht = new Hashtable();
        ht.put(Constants.SERVICE_VENDOR, "ExampleCorp");
        ht.put(Constants.SERVICE_DESCRIPTION, 
            Messages.inventory_monitoring_service_description);
        
        // The registration handle is kept only so close can unregister the listener.
        registration = 
            context.registerService(IIBMCommunicatorListener.class.getName(),
                                    this, 
                                    ht);
        
    }
    
    /**
     * Stops handling events and unregisters the listener.
     */
    public synchronized void close() {
        
        // Clearing alive before unregistering makes any event that arrives during or after
        // unregistration take the warning path in commEvent instead of starting a collection.
        alive = false;
        if (registration != null) {
            registration.unregister();
            // Nulling the handle makes a second close a no-op instead of a second unregister call.
            registration = null;
        }

    }
    
    /**
     * Runs on the caller's thread without taking this object's lock; the volatile alive flag is
     * the only coordination with close.
     */
    public void commEvent(IBMCommunicatorEvent event) {

        // Events that arrive after close are logged and dropped, with no collection attempted.
        if (!alive) {
            logger.log(Level.WARNING, 
                NLS.bind(Messages.inventory_policy_service_dead, 
                Messages.inventory_monitoring_service_description )); 
            return;
        }
        
        int type = event.getType();
        int reason = event.getReason();
        String systemId = event.getSystemId();
        String desc = event.getDescriptor();
        
        // Every live event is logged at FINE before filtering, whatever its type or reason.
        logger.log(Level.FINE, 
            NLS.bind(Messages.inventory_policy_inventory_failed, 
                     new Object[] {
                        new Integer(type),
                        new Integer(reason),
                        desc,
                        systemId } ));
        // Failure events have a type 0x31
        if ((type == 0x31) 
            &&
            (reason == 2)) {
            if (reason == 2) {
                logger.log(Level.FINE, 
                       NLS.bind(Messages.inventory_policy_processing_out_of_sequence, 
                                desc,
                                systemId));
            } else {
                logger.log(Level.FINE, 
                           "Processing inventory failure for descriptor "+
                           desc + 
                           " and system with id " + systemId);                
            }
            //
        // Map the descriptor to an Inventory service type for
        // which we will be collecting undefined or possibly invalid
        // information.
        // 
            String serviceType = determineServiceType(desc);
        // A descriptor missing from serviceTypes yields null here. For example,
        // "data/ibm.pseries.snap" maps to the system config inventory type, while an unlisted
        // descriptor stops handling at this point.
        if (serviceType == null) {
                logger.log(Level.FINE, 
                       NLS.bind(Messages.inventory_policy_service_type_not_found, 
                            desc,
                            systemId));
                
                return;
            }
            logger.log(Level.FINE, 
                   NLS.bind(Messages.inventory_policy_service_type_found, 
                            desc,
                            systemId));
            //
            // Now, get the matched system from the monitored systems.
            //
            MonitoredSystemTracker mst = new MonitoredSystemTracker(context);
            // The tracker is created and closed for each event, so no tracker stays open between
            // events.
            IMonitoredSystem system = mst.getSystemBySystemId(systemId);
            mst.close();
        // A system id that no monitored system matches ends handling here.
        if (system == null) {                
                logger.log(Level.FINE, 
                    NLS.bind(Messages.inventory_policy_system_not_found, 
                        systemId));
                return;
            }
        //
        // Gather all the services for the system and force a
        // collection on each inventory service of the matching
        // service type.
            //
            IMonitoringService[] services = system.getServices();
            // One event can force several collections, one for each inventory service of the
            // system with the mapped type. Services that are not IInventoryMonitoringService
            // instances are skipped even if their type matches.
            for (int i=0; i<services.length; i++) {
                IMonitoringService service = services[i];
            if ((service instanceof IInventoryMonitoringService) &&
                    serviceType.equals(service.getServiceType())) {
                    //
                    // Force the collection 
                    //
                logger.log(Level.FINE, 
                    NLS.bind(Messages.inventory_policy_force_collection, 
                                new Object[] {
                                    service.getServiceId(),
                                    serviceType,
                                    systemId   
                                }));
                // Each collection is wrapped on its own, so an exception from one service is
                // logged as a warning and the loop goes on to the remaining services.
                try {
                    ((IInventoryMonitoringService)service).
                        collectInventory(1);
                } catch(Exception e) {
                    logger.log(Level.WARNING, 
                        NLS.bind(Messages.inventory_policy_force_collection_error, 
                                 new Object[] {
                                     service.getServiceId(),
                                     serviceType,
                                     systemId,
                                     e } ));     
                }
            }
            }
        }
    }
    
    /**
     * Returns the type mapped to the descriptor, or null when it is absent; a null descriptor also
     * gives null, since no null key is ever stored.
     */
    protected String determineServiceType(String descriptor) {
        
        return (String)serviceTypes.get(descriptor);
        
    }
    
    //
    // Class Variables
    //
    private static final Map serviceTypes = new HashMap();
    static {
        // Several descriptors share one type: full and delta variants, and the VIOS variants, map
        // to the same hardware or software inventory type.
        serviceTypes.put("data/ibm.pseries.inventory.legacy.hardware", 
                         IMonitoringService.HARDWARE_INVENTORY_SERVICE);
        serviceTypes.put("data/ibm.pseries.vios.inventory.legacy.hardware", 
                IMonitoringService.HARDWARE_INVENTORY_SERVICE);
        serviceTypes.put("data/ibm.pseries.inventory.software_full", 
                IMonitoringService.SOFTWARE_INVENTORY_SERVICE);
        serviceTypes.put("data/ibm.pseries.inventory.software_delta", 
                IMonitoringService.SOFTWARE_INVENTORY_SERVICE);
        serviceTypes.put("data/ibm.pseries.inventory.hardware_full", 
                IMonitoringService.HARDWARE_INVENTORY_SERVICE);
        serviceTypes.put("data/ibm.pseries.inventory.hardware_delta", 
                IMonitoringService.HARDWARE_INVENTORY_SERVICE);
        serviceTypes.put("data/ibm.pseries.inventory.fix_full", 
                IMonitoringService.SOFTWARE_INVENTORY_SERVICE);
        serviceTypes.put("data/ibm.pseries.inventory.fix_delta", 
                IMonitoringService.SOFTWARE_INVENTORY_SERVICE);
        // Performance descriptors map to the literal type string that InventoryActivator also uses
        // for its DefaultPerformanceMgt profile, so the two must stay equal for forced collections
        // to find those services.
        serviceTypes.put("data/ibm.director.power.aix.performance", 
                "com.ibm.esa.PerformanceManagement");
        
        serviceTypes.put("data/ibm.pseries.snap", 
                IMonitoringService.SYSTEM_CONFIG_INVENTORY_SERVICE);
        serviceTypes.put("data/ibm.pseries.vios.snap",
                IMonitoringService.SYSTEM_CONFIG_INVENTORY_SERVICE);
        serviceTypes.put("data/ibm.pseries.cuod", 
                IMonitoringService.SYSTEM_CONFIG_INVENTORY_SERVICE);
        serviceTypes.put("data/inventory/vnd.ibm.csa-full", 
                IMonitoringService.SOFTWARE_INVENTORY_SERVICE);
        serviceTypes.put("data/inventory/vnd.ibm.csa-delta", 
                IMonitoringService.SOFTWARE_INVENTORY_SERVICE);

        serviceTypes.put("data/ibm.xseries.bbp.performance", 
                "com.ibm.esa.PerformanceManagement");

    }
  /**
   *  Debugging logger.
   *
   */
  public static final Logger logger = 
    Logger.getLogger(InventoryFailurePolicy.class.getName());


    /**
     * The context is used only to build the MonitoredSystemTracker in commEvent and to register
     * the listener.
     */
    private final BundleContext context;
    /**
     * Volatile so a commEvent thread sees the false value written by close without synchronizing.
     */
    private volatile boolean alive;
    private ServiceRegistration registration;
    static final long serialVersionUID = 10000L;
    private static final String COPYRIGHT = 
		"(C) Copyright ExampleCorp 2006.";

}
