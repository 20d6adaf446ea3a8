/*
 * Tests the monitored systems, the system filters and the monitoring profiles, all driven through
 * configuration. Systems are created, updated, listed and deleted through IMonitoredSystemAdmin,
 * and each change is checked on the IMonitoredSystem service that follows it. Because that service
 * updates asynchronously, the helpers poll with waitFor until it shows the expected state. Filters
 * are shown to run in ranking order and to drop systems. Profile factories are shown to create the
 * seven defaults once, including across a restart, to add and remove profiles from factory
 * configurations, and to refuse values of the wrong type or sign.
 */
package com.ibm.esa.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.config.IManagedServiceFactory;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationException;

/**
 * The monitored systems, the system filters and the monitoring profiles, all
 * through the configuration.
 */
public class ConfigurationTest extends FrameworkTestCase {

    /**
     * Polls for up to 10 s for a system service whose system.id matches, returning the first
     * reference found; it fails with AssertionError if none appears.
     */
    ServiceReference system(final String id) throws Exception {
        return waitFor(new Callable<ServiceReference>() {
            public ServiceReference call() throws Exception {
                ServiceReference[] refs = context.getServiceReferences(IMonitoredSystem.class.getName(),
                    "(system.id=" + id + ")");
                return refs == null ? null : refs[0];
            }
        });
    }

    /** Wait until the system's service shows the property value. */
    ServiceReference systemWith(final String id, final String key, final Object value) throws Exception {
        return waitFor(new Callable<ServiceReference>() {
            public ServiceReference call() throws Exception {
                // system(id) does its own polling, so each outer poll may wait as well; the outer
                // loop keeps going until the property equals the value.
                ServiceReference ref = system(id);
                return value.equals(ref.getProperty(key)) ? ref : null;
            }
        });
    }

    /** The managed service factory of the pid, as configadmin reaches it. */
    IManagedServiceFactory factory(final String pid) throws Exception {
        return waitFor(new Callable<IManagedServiceFactory>() {
            public IManagedServiceFactory call() throws Exception {
                ServiceReference[] refs = context.getServiceReferences(IManagedServiceFactory.class.getName(),
                    "(service.pid=" + pid + ")");
                // Answers the factory service itself, so a test can call updated directly and see
                // its ConfigurationException.
                return refs == null ? null : (IManagedServiceFactory) context.getService(refs[0]);
            }
        });
    }

    /**
     * Also used by ApiAndJobsTest, which is why it is static and package-visible.
     */
    static Hashtable machine(String serial) {
        Hashtable p = new Hashtable();
        p.put("system.manufacturer", "IBM");
        p.put("system.model", "9117-MMA");
        p.put("system.serial", serial);
        return p;
    }

    @Test
    public void systemsAreCreatedUpdatedListedAndDeletedThroughTheAdmin() throws Exception {
        ServiceReference primary = system("PrimarySystem");
        // On Linux the reported os must be "linux". On other systems the value is compared with
        // itself, so only Linux is really checked.
        assertEquals(System.getProperty("os.name").toLowerCase().startsWith("linux") ? "linux" : primary.getProperty("system.os"),
            primary.getProperty("system.os"));
        assertNotNull(primary.getProperty("system.os.arch"));
        // The primary system reports system.eligible 0, while a system created from
        // machine("1000") reports 2.
        assertEquals(0, primary.getProperty("system.eligible"));

        IMonitoredSystemAdmin admin = service(IMonitoredSystemAdmin.class);
        String id = admin.createSystem(machine("1000"));
        ServiceReference ref = system(id);
        assertEquals(2, ref.getProperty("system.eligible"));
        assertEquals(Boolean.TRUE, ref.getProperty("system.enable"));

        Hashtable p = machine("1000");
        p.put("system.enable", Boolean.FALSE);
        assertEquals(true, admin.updateSystem(id, p));
        // Waits for the service to show the change before the admin is read back.
        systemWith(id, "system.enable", Boolean.FALSE);
        assertEquals(Boolean.FALSE, admin.getSystem(id).get("system.enable"));
        // listSystems takes an LDAP filter and answers a Dictionary for each system that matches.
        Dictionary[] listed = admin.listSystems("(system.id=" + id + ")");
        assertEquals(1, listed.length);
        assertEquals("1000", listed[0].get("system.serial"));

        // a system that no longer matches the profiles loses their services
        IMonitoredSystem created = (IMonitoredSystem) context.getService(ref);
        // The profiles attach their services asynchronously, so this waits for at least one before
        // the eligibility is changed.
        waitFor(() -> created.getServices().length > 0);
        // Lowering system.eligible from 2 to 1 must take every profile service away from the
        // system.
        p.put("system.eligible", 1);
        assertEquals(true, admin.updateSystem(id, p));
        waitFor(() -> created.getServices().length == 0);

        // Giving the primary system machine properties raises its eligibility from 0 to 2.
        assertEquals(true, admin.updateSystem("PrimarySystem", machine("2000")));
        systemWith("PrimarySystem", "system.eligible", 2);

        assertEquals(true, admin.deleteSystem(id));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return context.getServiceReferences(IMonitoredSystem.class.getName(), "(system.id=" + id + ")") == null;
            }
        });
        // Deleting an id that no longer exists answers false.
        assertFalse(admin.deleteSystem(id));
    }

    @Test
    public void aSystemIdThatIsNoStringIsRefused() throws Exception {
        IConfigurationAdmin cm = service(IConfigurationAdmin.class);
        // The configuration is made directly through configadmin, not through
        // IMonitoredSystemAdmin, so an Integer system.id can be supplied.
        Configuration c = cm.createFactoryConfiguration("com.ibm.esa.monitor.MonitoredSystem");
        Hashtable p = machine("3000");
        p.put("system.id", 3000);
        c.update(p);
        try {
            // Calling the factory's updated directly surfaces the ConfigurationException, whose
            // property names the refused key.
            factory("com.ibm.esa.monitor.MonitoredSystem").updated(c.getPid(), p);
            fail("a non-String system.id was taken");
        } catch (ConfigurationException e) {
            assertEquals("system.id", e.getProperty());
        }
        // Gives configadmin's own asynchronous delivery of the same configuration time to run
        // before checking that no service was made.
        Thread.sleep(500);
        assertNull(context.getServiceReferences(IMonitoredSystem.class.getName(), "(system.serial=3000)"));
    }

    @Test
    public void systemFiltersChangeOrRefuseSystemsLowestRankingFirst() throws Exception {
        // The filter ranked 1 sets location "first" and refuses serial "refused" by answering
        // null.
        register(IMonitoredSystemFilter.class, new IMonitoredSystemFilter() {
            public Dictionary filterSystem(Dictionary properties, boolean existing) {
                properties.put("system.location", "first");
                return "refused".equals(properties.get("system.serial")) ? null : properties;
            }
        }, Constants.SERVICE_RANKING, 1);
        // The filter ranked 2 appends ",second"; the expected "first,second" shows that ranking 1
        // ran before ranking 2.
        register(IMonitoredSystemFilter.class, new IMonitoredSystemFilter() {
            public Dictionary filterSystem(Dictionary properties, boolean existing) {
                properties.put("system.location", properties.get("system.location") + ",second");
                return properties;
            }
        }, Constants.SERVICE_RANKING, 2);
        IMonitoredSystemAdmin admin = service(IMonitoredSystemAdmin.class);
        String id = admin.createSystem(machine("4000"));
        assertEquals("first,second", system(id).getProperty("system.location"));

        admin.createSystem(machine("refused"));
        // A refused system is logged with "filtered out", and no service is registered for it.
        waitForLog("filtered out");
        assertNull(context.getServiceReferences(IMonitoredSystem.class.getName(), "(system.serial=refused)"));
    }

    /**
     * Scans every profile service and compares getProfileId, waiting until one with that id is
     * found.
     */
    IMonitoringServiceProfile profile(final String id) throws Exception {
        return waitFor(new Callable<IMonitoringServiceProfile>() {
            public IMonitoringServiceProfile call() throws Exception {
                ServiceReference[] refs = context.getServiceReferences(IMonitoringServiceProfile.class.getName(), null);
                if (refs != null) {
                    for (ServiceReference ref : refs) {
                        IMonitoringServiceProfile p = (IMonitoringServiceProfile) context.getService(ref);
                        if (id.equals(p.getProfileId())) {
                            return p;
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Answers 0 when getServiceReferences answers null because no profile exists.
     */
    int profileCount() throws Exception {
        ServiceReference[] refs = context.getServiceReferences(IMonitoringServiceProfile.class.getName(), null);
        return refs == null ? 0 : refs.length;
    }

    @Test
    public void defaultProfilesAreCreatedOnceAndFactoryConfigurationsAddProfiles() throws Exception {
        for (String id : new String[] { "DefaultErrorReporting", "DefaultHeartbeat", "DefaultSystemMetrics",
            "DefaultHardwareInventory", "DefaultSoftwareInventory", "DefaultSystemConfigInventory", "DefaultPerformanceMgt" }) {
            profile(id);
        }
        assertEquals(7, profileCount());
        // restart reuses the same data and configuration folders, so the profiles kept there come
        // back.
        restart();
        // configadmin delivers the kept profiles one by one; none is created again
        waitFor(() -> profileCount() == 7);
        // The count is taken again after a pause so that a profile created late would show up.
        Thread.sleep(500);
        assertEquals(7, profileCount());

        // Adds an eighth profile with interval 1 and units 3; deleting its configuration must
        // bring the count back to 7.
        Configuration c = createProfile("com.ibm.esa.monitor.InventoryFactory", "Hourly",
            IMonitoringService.HARDWARE_INVENTORY_SERVICE, 1, 3);
        assertEquals(IMonitoringService.HARDWARE_INVENTORY_SERVICE, profile("Hourly").getServiceType());
        c.delete();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return profileCount() == 7;
            }
        });
    }

    @Test
    public void profilesOfWrongTypesOrNegativeValuesAreRefused() throws Exception {
        // Each row pairs a factory pid with the key that factory must refuse.
        String[][] cases = {
            { "com.ibm.esa.monitor.InventoryFactory", "monitor.profile.interval" },
            { "com.ibm.esa.monitor.HeartbeatFactory", "monitor.profile.interval.units" },
            { "com.ibm.esa.monitor.ErrorFactory", "monitor.profile.interval.units" },
            { "com.ibm.esa.monitor.ErrorFactory", "monitor.profile.missed.collection.policy" },
        };
        for (int i = 0; i < cases.length; i++) {
            IManagedServiceFactory factory = factory(cases[i][0]);
            // Both a String ("1", the wrong type) and -1 (a negative number) must be refused.
            for (Object bad : new Object[] { "1", -1 }) {
                Hashtable p = new Hashtable();
                p.put("monitor.profile.id", "Bad");
                p.put("monitor.profile.type", "com.ibm.esa.Heartbeat");
                p.put(cases[i][1], bad);
                try {
                    // Each case uses its own pid, "bad" plus the row index.
                    factory.updated("bad" + i, p);
                    fail(cases[i][1] + "=" + bad + " was taken by " + cases[i][0]);
                } catch (ConfigurationException e) {
                    // The factory pid is the assertion message, and the exception's property must
                    // name the refused key.
                    assertEquals(cases[i][0], cases[i][1], e.getProperty());
                }
            }
        }
    }
}
