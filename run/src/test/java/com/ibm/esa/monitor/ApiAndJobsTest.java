/*
 * Tests that drive the monitor bundle through its API provider service and through job requests
 * sent over EventAdmin, on the framework that FrameworkTestCase boots. The first test changes the
 * primary system, calls the provider that advertises sendTestNotification, and checks that the
 * logged notification line carries that system's data. It then stops the bundle and expects the
 * service it still holds to throw. The second test registers reporters and a job-complete handler,
 * sends heartbeat, inventory and test-symptom requests through JobServer's static methods, and
 * checks that each reaches its reporter and that the answers update the active job. Those static
 * methods work only while a JobClient and a JobServer are open: after both close, a request
 * answers null and sending throws.
 */
package com.ibm.esa.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.esa.apiservice.IApiProvider;
import com.ibm.esa.heartbeat.Heartbeat;
import com.ibm.esa.heartbeat.IHeartbeatReporter;
import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.monitor.utils.JobClient;
import com.ibm.esa.monitor.utils.JobServer;
import com.ibm.esa.symptom.ISymptomReporter;
import com.ibm.esa.symptom.Symptom;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The test notification API and job requests over EventAdmin.
 */
public class ApiAndJobsTest extends FrameworkTestCase {

    @Test
    public void sendTestNotificationCarriesThePrimarySystemsData() throws Exception {
        // machine gives manufacturer IBM, model 9117-MMA and this serial; the added system.name
        // lets the log line be checked for sysName=lpar1.
        Hashtable p = ConfigurationTest.machine("10ABCDE");
        p.put("system.name", "lpar1");
        service(IMonitoredSystemAdmin.class).updateSystem("PrimarySystem", p);
        // Waits until the updated system's service shows the new name, so the notification is
        // built from the changed data.
        waitFor(() -> context.getServiceReferences(IMonitoredSystem.class.getName(), "(system.name=lpar1)") != null);
        // The provider is found by the command it lists in api.supported.commands; a null answer
        // keeps waitFor polling until a reference exists.
        IApiProvider api = waitFor(() -> {
            org.osgi.framework.ServiceReference[] refs = context.getServiceReferences(IApiProvider.class.getName(),
                "(api.supported.commands=sendTestNotification)");
            return refs == null ? null : (IApiProvider) context.getService(refs[0]);
        });
        Dictionary answer = api.executeCommand("sendTestNotification", new Hashtable(), "en");
        assertEquals(0, answer.get("result"));
        // The notification reaches java.util.logging, where the base class's handler records it as
        // "loggerName message".
        String line = waitForLog("NOTIFICATION severity=0");
        assertTrue(line, line.contains("manufacturer=IBM") && line.contains("model=9117-MMA")
            && line.contains("serial=10ABCDE") && line.contains("sysName=lpar1") && line.contains("eventType=10"));

        // Stopping the bundle unregisters its services, but the api object obtained earlier is
        // still held, so calling it must throw IllegalStateException.
        monitorBundle().stop();
        try {
            api.executeCommand("sendTestNotification", new Hashtable(), "en");
            fail("answered after the bundle stopped");
        } catch (IllegalStateException e) {
            // the service is gone
        }
    }

    @Test
    public void requestsReachTheReportersAndTheAnswerUpdatesTheActiveJob() throws Exception {
        final List<String> received = new ArrayList<String>();
        // Ranking 100 puts each reporter above any registered at the default ranking of 0.
        register(IHeartbeatReporter.class, new IHeartbeatReporter() {
            public void reportHeartbeat(Heartbeat heartbeat) {
                received.add("heartbeat " + heartbeat.getSystemIds()[0]);
            }
        }, Constants.SERVICE_RANKING, 100);
        register(IInventoryReporter.class, new IInventoryReporter() {
            public void reportInventory(Inventory inventory) {
                received.add("inventory " + inventory.getSystemId());
            }
        }, Constants.SERVICE_RANKING, 100);
        register(ISymptomReporter.class, new ISymptomReporter() {
            public void reportSymptom(Symptom symptom) {
                received.add("symptom " + symptom.getSystemId() + " " + symptom.getDescription());
            }
        }, Constants.SERVICE_RANKING, 100);
        final List<Object> answers = new ArrayList<Object>();
        // The handler subscribes to JOB_COMPLETE_TOPIC and keeps only the status property of each
        // answer.
        register(EventHandler.class, new EventHandler() {
            public void handleEvent(Event event) {
                answers.add(event.getProperty(JobClient.JOB_STATUS));
            }
        }, EventConstants.EVENT_TOPIC, JobClient.JOB_COMPLETE_TOPIC);

        // Both must exist before the static request methods are used; both are closed in the
        // finally block.
        JobClient client = new JobClient(context);
        JobServer server = new JobServer(context);
        try {
            JobServer.requestHeartbeat("sys1", "com.ibm.esa.Heartbeat");
            JobServer.requestInventoryCollection("sys1", IMonitoringService.HARDWARE_INVENTORY_SERVICE, 1);
            JobServer.requestTestSymptom("sys1", "com.ibm.esa.ErrorReporting");
            waitFor(() -> received.size() == 3);
            assertTrue(received.toString(), received.contains("heartbeat sys1") && received.contains("inventory sys1")
                && received.contains("symptom sys1 Test Symptom"));
            for (String type : new String[] { "com.ibm.esa.Heartbeat", IMonitoringService.HARDWARE_INVENTORY_SERVICE,
                "com.ibm.esa.ErrorReporting" }) {
                // A reporter's answer shows up as the active job's last completion status, so each
                // of the three job types is polled until it reads STATUS_OK.
                waitFor(() -> JobServer.getActiveJob("sys1", type).getLastCompletionStatus() == JobClient.STATUS_OK);
            }

            JobServer.enableSystem("sys1", true);
            // Enabling the system leads to an answer with status REJECTED on the complete topic.
            waitFor(() -> answers.contains(JobClient.STATUS_REJECTED));
            // the server still answers once the client that found EventAdmin first is closed
            client.close();
            JobClient.sendResponse("after close", JobClient.STATUS_FAILED);
            // Checked at once, with no polling, after sendResponse returns.
            assertTrue(answers.contains(JobClient.STATUS_FAILED));
        } finally {
            // The client may already be closed here, so close runs on it a second time.
            client.close();
            server.close();
        }
        // With the client and server both closed, a request answers null instead of a job.
        assertNull(JobServer.requestHeartbeat("sys1", "com.ibm.esa.Heartbeat"));
        try {
            JobClient.sendEvent(JobClient.JOB_COMPLETE_TOPIC, null);
            fail("sent with no EventAdmin");
        } catch (IllegalStateException e) {
            // as written
        }
    }
}
