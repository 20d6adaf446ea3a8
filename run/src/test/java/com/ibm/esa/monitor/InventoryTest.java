/*
 * Tests scheduled and on-demand inventory collection, the completion status and time kept by the
 * service, how that state survives restart(), and how failures, bad filters and failed
 * transmissions are handled. setUpInventory registers a ranked reporter, creates the system and
 * profile on its first call only, and registers a fresh TestProvider. waitForCall polls that
 * provider's call log for entries such as "collect <id> <kind>". Because systemId stays set across
 * restart(), the second setUpInventory reuses the same system.
 */
package com.ibm.esa.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.esa.comm.IBMCommunicatorEvent;
import com.ibm.esa.comm.IIBMCommunicatorListener;
import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.monitor.provider.IInventoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.osgi.framework.Constants;

/**
 * Inventory collection and the inventory failure policy.
 */
public class InventoryTest extends FrameworkTestCase {

    /**
     * Other threads fill this list, so every access holds its lock.
     */
    final List<Inventory> reported = new ArrayList<Inventory>();
    /**
     * Each registerProvider replaces this, so waitForCall always polls the newest provider.
     */
    TestProvider provider;
    /**
     * Null until the first setUpInventory, and kept afterwards, so a call after restart() skips
     * creating the system again.
     */
    String systemId;

    /** A reporter of another bundle, ranked above the stand-in, an eligible system and a profile. */
    void setUpInventory(int interval, int units) throws Exception {
        // The reporter is registered on every call, including after restart().
        register(IInventoryReporter.class, new IInventoryReporter() {
            public void reportInventory(Inventory inventory) {
                synchronized (reported) {
                    reported.add(inventory);
                }
            }
        }, Constants.SERVICE_RANKING, 100);
        IMonitoredSystemAdmin admin = service(IMonitoredSystemAdmin.class);
        // The system and profile are created only once, so a call after restart() does not add a
        // second system or profile.
        if (systemId == null) {
            systemId = admin.createSystem(ConfigurationTest.machine("inv"));
            createProfile("com.ibm.esa.monitor.InventoryFactory", "Test",
                IMonitoringService.HARDWARE_INVENTORY_SERVICE, interval, units);
        }
        // The provider is paired through its filter on system.serial=inv.
        registerProvider("(system.serial=inv)");
    }

    void registerProvider(String filter) {
        provider = new TestProvider();
        register(IInventoryProvider.class, provider, Constants.SERVICE_PID, "test.provider",
            "provider.supported.service.types", IMonitoringService.HARDWARE_INVENTORY_SERVICE,
            "provider.target.system.filter", filter);
    }

    void waitForCall(final String call) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return provider.calls().contains(call);
            }
        });
    }

    IInventoryMonitoringService inventoryService() throws Exception {
        return inventoryService(null);
    }

    /** The system's active inventory service of that id, or any when the id is null. */
    IInventoryMonitoringService inventoryService(final String id) throws Exception {
        // Builds a filter such as "(system.id=<created id>)" from systemId, so setUpInventory must
        // run first.
        return monitoringService("(system.id=" + systemId + ")", IInventoryMonitoringService.class, id);
    }

    @Test
    public void providersAreCollectedOnScheduleFirstFullThenAuto() throws Exception {
        // services made from here on log at FINE
        System.setProperty("com.ibm.esa.logging.level", "FINE");
        setUpInventory(1, 1);
        waitForCall("start " + systemId);
        // The first scheduled collection passes kind 1 and the next kind 2, as read from the
        // inventory.collectionKind argument.
        waitForCall("collect " + systemId + " 1");
        waitForCall("collect " + systemId + " 2");
        assertTrue(console("invp").contains("service.pid=test.provider"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (reported) {
                    return !reported.isEmpty();
                }
            }
        });
        assertEquals(systemId, reported.get(0).getSystemId());
        IInventoryMonitoringService inventoryService = inventoryService();
        // Status 0 follows a successful collection; the failure test below expects 2.
        assertEquals(0, inventoryService.getLastCompletionStatus());

        Hashtable p = ConfigurationTest.machine("inv");
        // The same machine properties with system.enable set to false must stop the provider and
        // deactivate the service.
        p.put("system.enable", Boolean.FALSE);
        service(IMonitoredSystemAdmin.class).updateSystem(systemId, p);
        waitForCall("stop " + systemId);
        waitForLog("Monitoring service " + inventoryService.getServiceId() + " deactivated.");
        // The call count is taken after deactivation and must be unchanged after a 2.5 s pause, so
        // no scheduled call may arrive.
        int calls = provider.calls().size();
        Thread.sleep(2500);
        assertEquals(calls, provider.calls().size());
    }

    @Test
    public void collectInventoryCollectsAtOnceAndTheStatusSurvivesARestart() throws Exception {
        // From here on the tests use units 3 and drive collection through collectInventory.
        setUpInventory(1, 3);
        final IInventoryMonitoringService first = inventoryService();
        // A request of 2 still yields a kind 1 call before any completion exists. After restart,
        // the same request yields only kind 2.
        first.collectInventory(2);
        waitForCall("collect " + systemId + " 1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return first.getLastCompletionTime() != null;
            }
        });
        // The monitor's state file must exist under the data area before restart for the
        // completion time to come back.
        assertTrue(new File(data, ".metadata/.plugins/com.ibm.esa.monitor/Monitor.xml").isFile());

        restart();
        setUpInventory(1, 3);
        // The lookup is by the first service's id, so the state read back belongs to that same
        // service.
        IInventoryMonitoringService service = inventoryService(first.getServiceId());
        assertNotNull(service.getLastCompletionTime());
        service.collectInventory(2);
        waitForCall("collect " + systemId + " 2");
        // The absence of a kind 1 call after restart shows the earlier completion was carried
        // over.
        assertFalse(provider.calls().contains("collect " + systemId + " 1"));
    }

    @Test
    public void aFailingProviderGivesStatus2AnAuditEntryAndANotification() throws Exception {
        setUpInventory(1, 3);
        // From now on, every collection the provider receives is recorded and then throws this
        // exception.
        provider.failure = new Exception("disk gone");
        final IInventoryMonitoringService service = inventoryService();
        service.collectInventory(1);
        // The failure must produce an audit entry and a severity 2 notification, and the service
        // status must become 2.
        waitForLog("AUDIT da_inventory_service_provider_error");
        waitForLog("NOTIFICATION severity=2");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getLastCompletionStatus() == 2;
            }
        });
    }

    @Test
    public void aProviderWithABadFilterIsPairedWithNoSystem() throws Exception {
        setUpInventory(1, 3);
        inventoryService();
        // This filter lacks its closing parenthesis and cannot be parsed. The result must be an
        // audit entry and no provider call within 300 ms.
        registerProvider("(system.serial=inv");
        waitForLog("AUDIT da_inventory_provider_bad_filter");
        Thread.sleep(300);
        assertTrue(provider.calls().isEmpty());
    }

    @Test
    public void aFailedTransmissionForcesAFullCollectionOfThatType() throws Exception {
        setUpInventory(1, 3);
        inventoryService().collectInventory(1);
        waitForCall("collect " + systemId + " 1");
        IIBMCommunicatorListener listener = service(IIBMCommunicatorListener.class);

        // None of these three events may start a collection: the software type, an unknown system,
        // and status 1 instead of 2.
        listener.commEvent(new IBMCommunicatorEvent(0x31, 2, systemId, "data/ibm.pseries.inventory.software_full"));
        listener.commEvent(new IBMCommunicatorEvent(0x31, 2, "unknown", "data/ibm.pseries.inventory.hardware_full"));
        listener.commEvent(new IBMCommunicatorEvent(0x31, 1, systemId, "data/ibm.pseries.inventory.hardware_full"));
        Thread.sleep(500);
        // At this point only the single collection from collectInventory(1) may be recorded.
        assertEquals(1, provider.calls().stream().filter(c -> c.startsWith("collect")).count());

        // A status-2 event for hardware_delta on this system must force kind 1 collections. The
        // expected total of three is the earlier call plus one per pairing.
        listener.commEvent(new IBMCommunicatorEvent(0x31, 2, systemId, "data/ibm.pseries.inventory.hardware_delta"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the test profile and the default hardware profile each pair the provider
                return provider.calls().stream().filter(c -> c.equals("collect " + systemId + " 1")).count() == 3;
            }
        });
    }
}
