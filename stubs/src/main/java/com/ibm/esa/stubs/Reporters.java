/*
 * Stand-in for the agent's reporters (inventory, heartbeat and symptom
 * bundles): where the real ones send a report to the server, this logs what it
 * received. Each symptom first runs through the ISymptomFilter services,
 * highest service.ranking first; a FilteredOutException or a null result
 * drops it.
 */
package com.ibm.esa.stubs;

import com.ibm.esa.heartbeat.Heartbeat;
import com.ibm.esa.heartbeat.IHeartbeatReporter;
import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.symptom.FilteredOutException;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.ISymptomReporter;
import com.ibm.esa.symptom.Symptom;

import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class Reporters implements IInventoryReporter, IHeartbeatReporter, ISymptomReporter {

    public static final Logger logger = Logger.getLogger(Reporters.class.getName());

    private final BundleContext context;

    Reporters(BundleContext context) {
        this.context = context;
    }

    public void reportInventory(Inventory inventory) {
        logger.info("INVENTORY reported: " + inventory); //$NON-NLS-1$
    }

    public void reportHeartbeat(Heartbeat heartbeat) {
        logger.info("HEARTBEAT reported: " + heartbeat); //$NON-NLS-1$
    }

    public void reportSymptom(Symptom symptom) {
        ServiceReference[] refs;
        try {
            refs = context.getServiceReferences(ISymptomFilter.class.getName(), null);
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
        if (refs != null) {
            // ServiceReference orders by ranking, so the reverse order gives the highest first.
            Arrays.sort(refs, Collections.reverseOrder());
            for (int i = 0; i < refs.length; i++) {
                ISymptomFilter filter = (ISymptomFilter) context.getService(refs[i]);
                if (filter == null) {
                    continue;
                }
                try {
                    symptom = filter.filterSymptom(symptom);
                } catch (FilteredOutException e) {
                    symptom = null;
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, "Symptom filter " + filter + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
                } finally {
                    context.ungetService(refs[i]);
                }
                if (symptom == null) {
                    logger.info("SYMPTOM filtered out by " + filter); //$NON-NLS-1$
                    return;
                }
            }
        }
        logger.info("SYMPTOM reported: " + symptom); //$NON-NLS-1$
    }
}
