/*
 * Tests heartbeat and error monitoring for the system PrimarySystem, using OSGi services. Each
 * test registers its own reporter or provider, makes the primary system eligible, and looks up the
 * monitoring service by a filter on system id and eligibility. Delivery happens on other threads,
 * so the tests wait on recorded calls or log lines rather than on return values.
 */
package com.ibm.esa.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.esa.heartbeat.Heartbeat;
import com.ibm.esa.heartbeat.IHeartbeatReporter;
import com.ibm.esa.monitor.impl.monitor.PerformanceCalculator;
import com.ibm.esa.monitor.provider.ISymptomProvider;
import com.ibm.esa.symptom.Symptom;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * The heartbeat and error reporting, on the primary system.
 */
public class HeartbeatAndErrorTest extends FrameworkTestCase {

    /** Make the primary system eligible and answer its monitoring service of that class. */
    <T> T primaryService(final Class<T> c) throws Exception {
        // The system is updated before every lookup, so the second primaryService call in the
        // heartbeat test updates it again.
        service(IMonitoredSystemAdmin.class).updateSystem("PrimarySystem", ConfigurationTest.machine("primary"));
        // The filter needs both the id and system.eligible=2; the null id accepts any service of
        // that class.
        return monitoringService("(&(system.id=PrimarySystem)(system.eligible=2))", c, null);
    }

    @Test
    public void heartbeatsGoToTheReporterOnScheduleAndOnRequest() throws Exception {
        final List<String> beats = new ArrayList<String>();
        // Ranking 100 puts this reporter ahead of lower-ranked ones. Other threads fill beats, so
        // every read and write holds its lock.
        register(IHeartbeatReporter.class, new IHeartbeatReporter() {
            public void reportHeartbeat(Heartbeat heartbeat) {
                synchronized (beats) {
                    // Each entry is the first system id plus the service id, such as
                    // "PrimarySystem com.ibm.esa.monitor.HeartbeatService".
                    beats.add(heartbeat.getSystemIds()[0] + " " + heartbeat.getServiceId());
                }
            }
        }, Constants.SERVICE_RANKING, 100);
        // beats.get(0) is read without waiting, so a requested beat must be delivered before
        // sendHeartbeat returns.
        primaryService(IHeartbeatMonitoringService.class).sendHeartbeat();
        assertEquals("PrimarySystem com.ibm.esa.monitor.HeartbeatService", beats.get(0));
        // a heartbeat has no provider, so nothing was collected
        assertNull(primaryService(IHeartbeatMonitoringService.class).getLastCollected());
        PerformanceCalculator schedule = new PerformanceCalculator(1, 1);
        assertEquals(schedule.hashCode(), schedule.clone().hashCode());

        // The profile has interval 1 and units 1. Three entries, counting the requested one, show
        // that the schedule repeats.
        createProfile("com.ibm.esa.monitor.HeartbeatFactory", "EverySecond", "com.ibm.esa.Heartbeat", 1, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (beats) {
                    return beats.size() >= 3;
                }
            }
        });
    }

    @Test
    public void symptomProvidersReportThroughTheirReporter() throws Exception {
        TestProvider provider = new TestProvider();
        ServiceRegistration reg = register(ISymptomProvider.class, provider, Constants.SERVICE_PID, "test.symptoms",
            "provider.supported.service.types", "com.ibm.esa.ErrorReporting",
            "provider.target.system.filter", "(system.id=PrimarySystem)");
        // The test symptom names the error monitoring service itself as provider, which the log
        // line below checks.
        primaryService(IErrorMonitoringService.class).generateTestError();
        waitForLog("SYMPTOM reported: Symptom[system=PrimarySystem, provider="
            + "com.ibm.esa.monitor.impl.symptom.ErrorMonitoringService, code=ElectronicService.Test");

        // The reporter is handed over through enableSymptoms on another thread, so the test polls
        // for it before use.
        waitFor(() -> provider.reporter != null);
        assertTrue(console("symp").contains("service.pid=test.symptoms"));
        Symptom s = new Symptom("Error", "PrimarySystem", "test.symptoms");
        s.setErrorCode("B1234567");
        s.setDescription("fan failed");
        provider.reporter.reportSymptom(s);
        waitForLog("SYMPTOM reported: Symptom[system=PrimarySystem, provider=test.symptoms, code=B1234567");

        // Unregistering must lead the monitor to call disableSymptoms, which is recorded as
        // "disable".
        reg.unregister();
        waitFor(() -> provider.calls().contains("disable"));
    }
}
