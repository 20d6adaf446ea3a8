/*
 * Tests the utils classes that need a running framework, and the house keeping. ExtensionHelper is
 * reached by reflection through the monitor bundle's class loader so that it parses the live
 * extension registry. OsgiHelper and the two trackers are checked against the primary system and
 * the default profiles. HouseKeeper is run as a thread against a temporary folder, with rules
 * registered as services, one of them added while a pass runs, and the test checks that only old
 * files matching a rule's pattern are removed.
 */
package com.ibm.esa.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.esa.monitor.housekeeping.HouseKeeper;
import com.ibm.esa.monitor.housekeeping.IFileRemoverRules;
import com.ibm.esa.monitor.utils.MonitoredSystemTracker;
import com.ibm.esa.monitor.utils.MonitoringServiceProfileTracker;
import com.ibm.esa.monitor.utils.OsgiHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collection;

import org.junit.Test;

/**
 * The utils library's purposes that need the framework, and the house keeping.
 */
public class FrameworkUtilsTest extends FrameworkTestCase {

    @Test
    public void extensionHelperParsesTheRegistrysExtensions() throws Exception {
        // the monitor bundle's own copy, which sees the running extension registry
        Class helper = monitorBundle().loadClass("com.ibm.esa.monitor.utils.ExtensionHelper");
        // Loading both through the monitor bundle keeps the class, its nested parser interface and
        // the registry it reads from the same class loader.
        Class parser = monitorBundle().loadClass("com.ibm.esa.monitor.utils.ExtensionHelper$ExtensionParser");
        // A dynamic proxy implements the parser interface: it takes each call's first argument as
        // an element and answers that element's "id" attribute, read by reflection.
        Object ids = Proxy.newProxyInstance(parser.getClassLoader(), new Class[] { parser }, (proxy, m, args) -> {
            Object element = args[0];
            return element.getClass().getMethod("getAttribute", String.class).invoke(element, "id");
        });
        Method parse = helper.getMethod("parseExtensions", String.class, String.class, parser);
        // The test expects the content types contributed under org.eclipse.core.contenttype to
        // include the id org.eclipse.core.runtime.xml.
        Collection found = (Collection) parse.invoke(null, "org.eclipse.core.contenttype", "contentTypes", ids);
        assertTrue(found.toString(), found.contains("org.eclipse.core.runtime.xml"));
        // An extension point that does not exist gives an empty collection, not null.
        assertTrue(((Collection) parse.invoke(null, "no.such", "point", ids)).isEmpty());
    }

    @Test
    public void serviceLookupsAndTrackersFindTheMonitorsServices() throws Exception {
        service(IMonitoredSystem.class);
        assertNotNull(OsgiHelper.lookupService(context, "com.ibm.esa.monitor.PrimarySystem", IMonitoredSystem.class));
        // An unknown pid gives null instead of throwing.
        assertNull(OsgiHelper.lookupReference(context, "no.such.pid", null));

        MonitoredSystemTracker systems = new MonitoredSystemTracker(context);
        try {
            assertNotNull(systems.getPrimarySystem());
            assertNotNull(systems.getSystemBySystemId("PrimarySystem"));
            assertNull(systems.getSystemBySystemId("unknown"));
        } finally {
            systems.close();
        }
        MonitoringServiceProfileTracker profiles = new MonitoringServiceProfileTracker(context);
        try {
            // Polled, because the tracker may not yet have the profile right after it is created.
            waitFor(() -> profiles.getProfileByProfileId("DefaultHeartbeat") != null);
            assertEquals("com.ibm.esa.Heartbeat", profiles.getProfileByProfileId("DefaultHeartbeat").getServiceType());
            // The check is at least 7 rather than exactly 7, which would also hold if further
            // profiles existed.
            assertTrue(profiles.getProfiles().length >= 7);
        } finally {
            profiles.close();
        }
    }

    @Test
    public void theHouseKeeperDeletesTheOldFilesThatARuleNames() throws Exception {
        File dir = Files.createTempDirectory("housekeeping").toFile();
        File oldCuod = new File(dir, "cuod1.xml");
        File newCuod = new File(dir, "cuod2.xml");
        File other = new File(dir, "other.xml");
        for (File f : new File[] { oldCuod, newCuod, other }) {
            Files.write(f.toPath(), "x".getBytes());
        }
        File oldLog = new File(dir, "old1.log");
        Files.write(oldLog.toPath(), "x".getBytes());
        // One hour is far past the one-minute olderThan of both rules, while the files written
        // just now are newer than that.
        long hourAgo = System.currentTimeMillis() - 3600000L;
        oldCuod.setLastModified(hourAgo);
        other.setLastModified(hourAgo);
        oldLog.setLastModified(hourAgo);
        // a pattern that ends with a star, registered by another bundle while the pass runs
        IFileRemoverRules logs = new IFileRemoverRules() {
            public long getFrequency() { return ONCE_A_DAY; }
            public String removeWhat() { return dir.getAbsolutePath() + "/old*"; }
            public long olderThan() { return 60000L; }
        };
        boolean[] registered = new boolean[1];
        register(IFileRemoverRules.class, new IFileRemoverRules() {
            public long getFrequency() { return ONCE_A_DAY; }
            public String removeWhat() { return dir.getAbsolutePath() + "/cuod*.xml"; }
            public long olderThan() {
                // The flag makes this registration happen once, on the first call.
                if (!registered[0]) {
                    registered[0] = true;
                    register(IFileRemoverRules.class, logs);
                }
                return 60000L;
            }
        });

        HouseKeeper keeper = new HouseKeeper(context);
        keeper.start();
        keeper.interrupt();
        // After the first interrupt, the test waits for the cuod rule's old match to be gone.
        waitFor(() -> !oldCuod.exists());
        keeper.interrupt();
        // The old* rule registered during the first pass must remove old1.log after the second
        // interrupt.
        waitFor(() -> !oldLog.exists());
        // cuod2.xml is newer than one minute, and other.xml matches neither pattern, so both files
        // remain.
        assertTrue(newCuod.exists() && other.exists());
        keeper.cancel();
        // The thread gets up to 5 s after cancel to end before it is checked for being alive.
        keeper.join(5000);
        assertFalse(keeper.isAlive());
    }
}
