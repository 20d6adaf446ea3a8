/*
 * Registers one object under both ICapacityUpgrade and ISymptomFilter and screens symptoms by
 * error code through CUoDHelper. A matching symptom is converted to inventory and sent to the
 * current IInventoryReporter service, then withheld by throwing FilteredOutException. Any other
 * symptom comes back unchanged. The BundleContext saved by the constructor serves each later
 * service lookup, and close withdraws the registration.
 */
package com.ibm.esa.monitor.impl.symptom;

import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.cuod.CUoDHelper;
import com.ibm.esa.monitor.cuod.ICapacityUpgrade;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.symptom.FilteredOutException;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * This class provides a filter for CUoD events.
 * 
 */
public class CapacityUpgradeFilterer implements
        ICapacityUpgrade, ISymptomFilter {
    
    /**
     * Constructor.
     * 
     */
    public CapacityUpgradeFilterer(BundleContext context) {
        // The logger is static and shared by every instance, so each construction reapplies
        // LogFactory's current level to it.
        logger.setLevel(LogFactory.getJavaLogLevel());
        this.alive = true;
        this.context = context;
        
        // register filter service interface
        Hashtable p = new Hashtable();
        // 4000 ranks this ISymptomFilter registration above the 3000 that ErrorCodeFilterMgr uses
        // for its own ISymptomFilter registration.
        p
                .put("service.ranking", new Integer(CapacityUpgradeFilterer.DEFAULT_RANKING)); //$NON-NLS-1$
        p.put("service.vendor", "IBM"); //$NON-NLS-1$ //$NON-NLS-2$
        p
                .put("service.description", Messages.cuod_filter_service_description); //$NON-NLS-1$
        registration = context.registerService(new String[] {
                ICapacityUpgrade.class.getName(),
                ISymptomFilter.class.getName() }, this, p);
    }

    /** Default ranking used for the new ISymptomFilter service registration. */
    public static final int DEFAULT_RANKING = 4000;
   
    public static final Logger logger = Logger.getLogger(CapacityUpgradeFilterer.class.getName());
    
    private BundleContext context;
    
    private ServiceRegistration registration;

    private boolean alive;

    /* (non-Javadoc)
     * @see com.ibm.esa.symptom.ISymptomFilter#filterSymptom(com.ibm.esa.symptom.Symptom)
     */
    public Symptom filterSymptom(Symptom symptom) throws FilteredOutException {

        if (isCUoDEvent(symptom)) {
            logger.log(Level.FINE, NLS.bind(Messages.cuod_event,symptom.getDescription()));
            // Reporting happens before the throw, so the inventory is sent even though the symptom
            // itself is dropped.
            reportCUoD(symptom);
            throw new FilteredOutException(NLS.bind(Messages.cuod_event,symptom.getDescription()));
        }
        return symptom;

    }

    /**
     * Closes this CapacityUpgradeFiltererService.
     */
    public void close() {

        alive = false;

        /* Unregister the filter services. */
        if (registration != null) {
            registration.unregister();
            // Clearing the field turns a second close into a no-op instead of a second unregister.
            registration = null;
        }
    }

    public void reportCUoD(Object event) {
        // The reporter is looked up on every call and released in the finally, so its use count is
        // returned even if reportInventory throws. Any Throwable is printed and swallowed, so
        // filterSymptom still goes on to throw FilteredOutException.
        Inventory inv = CUoDHelper.asInventory(event);
        try {
            ServiceReference ref = context.getServiceReference(IInventoryReporter.class.getName());
            IInventoryReporter irs = (IInventoryReporter)context.getService(ref);
            try {
                irs.reportInventory(inv);
            } finally {
                context.ungetService(ref);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Anything that is not a Symptom yields false without consulting CUoDHelper.
     */
    public boolean isCUoDEvent(Object event) {
        boolean isCuOD = false;
        if (event instanceof Symptom) {
            String err_code = ((Symptom)event).getErrorCode();
            isCuOD = CUoDHelper.isIncluded(err_code);
        }
        return isCuOD;
    }
    
}
