/*
 * Inventory collection for one monitored system and one inventory provider. Both collectInventory
 * overloads only queue a "collectInventory" action through invokeAsynch, with the requested kind
 * stored under "inventory.collectionKind". doInvoke reads that kind, defaults it to automatic, and
 * forces a full collection when no completion time has been recorded. It then asks the provider
 * for an Inventory and hands any result to the reporter service. It returns 0 when the inventory
 * is reported or there is nothing to report, and 2 on failure or when the service is deactivated
 * during collection.
 */
package com.ibm.esa.monitor.impl.inventory;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IInventoryMonitoringService;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.impl.monitor.MonitoringService;
import com.ibm.esa.monitor.provider.IInventoryProvider;
import com.ibm.esa.monitor.provider.IProvider;
import com.ibm.esa.monitor.utils.MonitoredSystemTracker;
import com.ibm.esa.notification.NotificationManager;
import com.ibm.esa.notification.NotificationSNMPInfo;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class InventoryMonitoringService extends MonitoringService implements IInventoryMonitoringService {

    private static final String COPYRIGHT = "(C) Copyright Example Corp. 2006.";
    /**
     * Name of the action that collects inventory.
     * The collection kind is passed under the "inventory.collectionKind" key.
     */
    private static final String COLLECT_INVENTORY = "collectInventory";

    /**
     * Constructs a new instance of this class given its associated profile,
     * a service reference for the monitored system, and a service reference
     * for the inventory provider.
     * @param profile the profile
     * @param systemRef the service reference for the system
     * @param providerRef the service reference for the provider
     */
    public InventoryMonitoringService(InventoryProfile profile,
            ServiceReference systemRef, ServiceReference providerRef) {
        super(profile, systemRef, providerRef);
        // The logger is static, so each construction resets the level for every instance of this
        // class.
        logger.setLevel(LogFactory.getJavaLogLevel());
    }

    /**
     * @see com.ibm.esa.monitor.IInventoryMonitoringService#collectInventory(int)
     */
    public void collectInventory(int kind) {
        // Boxing lets the kind be stored in a Hashtable and compared with FULL_COLLECTION through
        // equals.
        Integer k = new Integer(kind);
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, NLS.bind(Messages.inventory_collection_manual, this, k));
        Hashtable p = new Hashtable();
        p.put("inventory.collectionKind", k);
        invokeAsynch(COLLECT_INVENTORY, p);
    }

    /**
     * Requests an asynchronous inventory collection of the given kind,
     * passing along the supplied properties.
     */
    public void collectInventory(int kind, Dictionary p) {
        Integer k = new Integer(kind);
        if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, NLS.bind(Messages.inventory_collection_manual, this, k));
        // A caller's non-null dictionary is modified in place, so the caller will see the added
        // kind key.
        if (p == null) p = new Hashtable();
        p.put("inventory.collectionKind", k);
        invokeAsynch(COLLECT_INVENTORY, p);
    }

    /**
     * @see com.ibm.esa.monitor.impl.monitor.MonitoringService#doInvoke(com.ibm.esa.monitor.provider.IProvider, java.lang.String, java.util.Dictionary)
     */
    protected int doInvoke(IProvider provider, String action, Dictionary args) {
        Calendar lct = getLastCompletionTime();
        if (logger.isLoggable(Level.FINE) && lct == null) {
        	logger.log(Level.FINE, NLS.bind(Messages.inventory_collection_initial, this));
        }
        // kind keeps the value read before any defaulting, so a missing kind is still null in the
        // promotion test below.
        Object kind = args.get("inventory.collectionKind");
        if (kind == null) {
        	// "automatic" is the default inventory collection mode
            args.put("inventory.collectionKind", AUTO_COLLECTION);
        }
        // With no completion time, any kind except 1 becomes full; for example, a first request of
        // kind 2, or one with no kind, is sent as 1.
        if (lct == null && !FULL_COLLECTION.equals(kind)) {
        	if (logger.isLoggable(Level.FINE)) {
        		logger.log(Level.FINE, NLS.bind(Messages.inventory_collection_promoted_to_full, this));
        	}
            args.put("inventory.collectionKind", FULL_COLLECTION);
        }
        // 2 remains the result when collection throws or the service is deactivated before it
        // finishes.
        int rc = 2;
        try {
        	if (logger.isLoggable(Level.FINE)) {
        		logger.log(Level.FINE, NLS.bind(Messages.inventory_collection_initiated, providerRef.getProperty("service.pid")));
        	}
            IInventoryProvider iip = (IInventoryProvider) provider;
            // Both casts fail inside the try block when the provider or args has another type,
            // which yields 2 through the catch block below.
            Inventory inv = iip.collectInventory(systemRef, this, (Hashtable)args);
            // activated is checked after the provider returns because collection may outlast
            // deactivation; the inventory is then dropped and the result stays 2.
            if (!activated) {
            	if (logger.isLoggable(Level.FINE)) {
            		logger.log(Level.FINE, NLS.bind(Messages.inventory_collection_cancelled, this));
            	}
            } else 
            	if (inv == null) {
            		if (logger.isLoggable(Level.FINE)) {
            			logger.log(Level.FINE, NLS.bind(Messages.inventory_nothing_to_report, this));
            		}
            		rc = 0;
            	} else {
            		rc = submitInventory(inv);
            	}
        } catch (Exception e) {
        	logger.log(Level.SEVERE, NLS.bind(Messages.inventory_service_provider_error, provider,e));
            // A deactivated service only logs the error, with no audit entry or notification.
            if (activated) {
                AuditLogManager.log("da_inventory_service_provider_error", new Object[] {provider, e});
                NotificationSNMPInfo info = MonitoredSystemTracker.createNotificationInfo(systemRef);
                info.setIbmSaEventType(20);
                info.setIbmSaEventDesc(e.getMessage());
				String s = NLS.bind(Messages.inventory_collection_failed, providerRef.getProperty("service.pid"));
				// A notification failure is only logged, so doInvoke still returns 2.
				try {
					NotificationManager.sendNotification(2, Messages.operational_notification_subject, s, info);
				} catch (Exception e1) {
					logger.log(Level.SEVERE,e1.getMessage());
				}

            }
        }
        return rc;
    }

    /**
     * Passes the collected inventory to the inventory reporter service.
     * @param inventory an Inventory object describing what was collected
     * @return a provider return code
     */
    private int submitInventory(Inventory inventory) {
        Runtime.getRuntime().gc();
        BundleContext context = InventoryActivator.context;
        // The reporter is looked up on every submission; if it is absent, the inventory is dropped
        // and 2 is returned.
        ServiceReference ref = context.getServiceReference(IInventoryReporter.class.getName());
        if (ref == null) {
        	logger.log(Level.WARNING, NLS.bind(Messages.inventory_reporter_unavailable, inventory.getSystemId(), inventory));
            return 2;
        }
        try {
            IInventoryReporter reporter = (IInventoryReporter) context.getService(ref);
            reporter.reportInventory(inventory);
        } finally {
            context.ungetService(ref);
        }
        return 0;
    }

    /**
     * Identifies a full inventory collection.
     */
    private static final Integer FULL_COLLECTION = new Integer(1);
    /**
     * Identifies an automatic inventory collection.
     */
    private static final Integer AUTO_COLLECTION = new Integer(2);

    public static final Logger logger = Logger.getLogger(InventoryMonitoringService.class.getName());

}
