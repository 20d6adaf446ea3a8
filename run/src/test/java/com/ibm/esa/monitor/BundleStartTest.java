/*
 * Checks that starting the monitor bundle registers its services and that stopping it removes them
 * all. It also checks that the console commands invp and symp report when no provider is
 * registered, and that they list registered providers with the highest service ranking first.
 */
package com.ibm.esa.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.esa.apiservice.IApiProvider;
import com.ibm.esa.config.IManagedServiceFactory;
import com.ibm.esa.monitor.provider.IInventoryProvider;
import com.ibm.esa.monitor.provider.ISymptomProvider;
import com.ibm.esa.symptom.ISymptomFilter;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Bundle start and stop, and the console commands invp and symp.
 */
public class BundleStartTest extends FrameworkTestCase {

    @Test
    public void startRegistersTheServicesAndStopRemovesThem() throws Exception {
        Bundle monitor = monitorBundle();
        assertEquals(Bundle.ACTIVE, monitor.getState());
        // Waiting for IMonitoredSystem gives the bundle time to finish its registrations before
        // they are listed.
        service(IMonitoredSystem.class);
        Set<String> names = new HashSet<String>();
        for (ServiceReference ref : monitor.getRegisteredServices()) {
            // OBJECTCLASS holds every interface name a registration was made under, so a service
            // registered under several names counts for each.
            for (String name : (String[]) ref.getProperty(Constants.OBJECTCLASS)) {
                names.add(name);
            }
        }
        for (Class c : new Class[] { CommandProvider.class, IApiProvider.class, IManagedServiceFactory.class,
            ISymptomFilter.class, IMonitoredSystemAdmin.class, IMonitoredSystem.class, IMonitoringServiceProfile.class }) {
            assertTrue(c.getName(), names.contains(c.getName()));
        }

        monitor.stop();
        // OSGi answers null, not an empty array, for a bundle with no registered services.
        assertNull(monitor.getRegisteredServices());
        assertEquals(Bundle.RESOLVED, monitor.getState());
    }

    @Test
    public void invpAndSympListProvidersHighestRankingFirst() throws Exception {
        // Before any provider is registered, both commands print "none registered!".
        assertTrue(console("invp").contains("none registered!"));
        assertTrue(console("symp").contains("none registered!"));

        register(IInventoryProvider.class, new TestProvider(), Constants.SERVICE_PID, "low", Constants.SERVICE_RANKING, 1);
        register(IInventoryProvider.class, new TestProvider(), Constants.SERVICE_PID, "high", Constants.SERVICE_RANKING, 5);
        register(ISymptomProvider.class, new TestProvider(), Constants.SERVICE_PID, "errors");
        String invp = console("invp");
        // high (ranking 5) must be listed before low (ranking 1), even though low was registered
        // first.
        assertTrue(invp, invp.indexOf("service.pid=high") < invp.indexOf("service.pid=low"));
        // Entries are numbered, and "(1) " comes before high, so numbering starts at 1 with the
        // top-ranked provider.
        assertTrue(invp, invp.indexOf("(1) ") < invp.indexOf("service.pid=high"));
        assertTrue(console("symp").contains("service.pid=errors"));
    }
}
