/*
 * Answers monitoring requests that arrive as OSGi events and replies with job-complete events.
 * Each instance registers itself as an EventHandler for the topics getEventTopics returns, and
 * opens a ServiceTracker for EventAdmin services. handleEvent picks a do* method by topic; that
 * method builds a Heartbeat, Inventory or Symptom, hands it to the matching reporter service and
 * sends the resulting status back through sendResponse. The EventAdmin used for sending is static
 * and shared by all instances and is kept current by their trackers, so sending works only while
 * some open client has seen an EventAdmin. close unregisters the handler and releases the tracker.
 */
package com.ibm.esa.monitor.utils;

import com.ibm.esa.heartbeat.Heartbeat;
import com.ibm.esa.heartbeat.IHeartbeatReporter;
import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.symptom.ISymptomReporter;
import com.ibm.esa.symptom.Symptom;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

public class JobClient implements EventHandler
{
    private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$

    // *********************************************************************************************
    // Constants and Field Names
    // *********************************************************************************************
    public static final int STATUS_REJECTED = -2;

    /**
     * Status values are carried under JOB_STATUS. The do* methods send STATUS_OK when a report
     * completes, STATUS_FAILED when it throws, and STATUS_REJECTED for enable and disable
     * requests.
     */
    public static final int STATUS_FAILED = -1;

    public static final int STATUS_OK = 0;

    public static final int STATUS_RUNNING = 2;

    /**
     * These are the topics this client listens for by default. Replies go out on
     * JOB_COMPLETE_TOPIC instead.
     */
    public static final String COLLECT_INVENTORY_TOPIC = "com/ibm/esa/MonitoringEvent/CollectInventory"; //$NON-NLS-1$

    public static final String REPORT_HEARTBEAT_TOPIC = "com/ibm/esa/MonitoringEvent/ReportHeartbeat"; //$NON-NLS-1$

    public static final String REPORT_TEST_SYMPTOM_TOPIC = "com/ibm/esa/MonitoringEvent/ReportTestSymptom"; //$NON-NLS-1$

    public static final String ENABLE_SYSTEM_TOPIC = "com/ibm/esa/MonitoringEvent/EnableSystem"; //$NON-NLS-1$

    public static final String DISABLE_SYSTEM_TOPIC = "com/ibm/esa/MonitoringEvent/DisableSystem"; //$NON-NLS-1$

    public static final String JOB_COMPLETE_TOPIC = "com/ibm/esa/MonitoredServiceEvent/JobComplete"; //$NON-NLS-1$

    /**
     * Event property keys. Requests carry JOB_ID, SYSTEM_ID and SERVICE_TYPE as Strings. Replies
     * carry JOB_ID, JOB_STATUS as an Integer and NEXT_PERFORMANCE as a Long.
     */
    public static final String JOB_ID = "job.id"; //$NON-NLS-1$

    public static final String JOB_STATUS = "job.status"; //$NON-NLS-1$

    public static final String NEXT_PERFORMANCE = "next.performance"; //$NON-NLS-1$

    public static final String SYSTEM_ID = "system.id"; //$NON-NLS-1$

    public static final String SERVICE_TYPE = "service.type"; //$NON-NLS-1$

    public static final String COLLECTION_KIND = "inventory.collectionKind"; //$NON-NLS-1$

    /**
     * Values for the Integer COLLECTION_KIND property. handleEvent falls back to FULL_COLLECTION
     * when the property is missing or is not an Integer.
     */
    public static final int FULL_COLLECTION = 1;

    public static final int AUTOMATIC_COLLECTION = 2;

    // *********************************************************************************************
    // Fields
    // *********************************************************************************************
    protected final BundleContext context;

    private AdminTracker tracker;

    private ServiceRegistration registration;

    /**
     * Static, so all instances share it. It is one of the EventAdmins that the open clients hold.
     * sendEvent and postEvent throw IllegalStateException while it is null.
     */
    private static EventAdmin admin;

    /**
     * The EventAdmins held by the trackers of all open clients, so that another takes admin's
     * place when the client holding it is closed.
     */
    private static final List held = new ArrayList();

    /**
     * The class name, reported as the provider of every Inventory and Symptom this client creates.
     */
    private static final String PROVIDER_ID;

    static
    {
        PROVIDER_ID = JobClient.class.getName();
    }

    // *********************************************************************************************
    // Constructors
    // *********************************************************************************************
    public JobClient(BundleContext context)
    {
        super();
        // The tracker is opened only after the handler is registered. An event delivered in
        // between finds admin still null unless another open client has set it, and sendResponse
        // then throws IllegalStateException.
        tracker = new AdminTracker(context);
        this.context = context;
        Dictionary d = new Hashtable();
        // The topic property is a String array, so one registration subscribes to every topic that
        // getEventTopics lists. Overriding that method changes the subscription.
        d.put(EventConstants.EVENT_TOPIC, getEventTopics());
        registration = context.registerService(EventHandler.class.getName(), this, d);
        tracker.open();
    }

    // *********************************************************************************************
    // Cleanup Methods
    // *********************************************************************************************
    public void close()
    {
        // Each field is nulled once released, so a second call does nothing. Closing the tracker
        // calls removedService, which passes admin on to another open client's EventAdmin if this
        // tracker held it, or clears it.
        if (registration != null)
        {
            registration.unregister();
            registration = null;
        }
        if (tracker != null)
        {
            tracker.close();
            tracker = null;
        }
    }

    // *********************************************************************************************
    // Initialization Methods
    // *********************************************************************************************
    protected String[] getEventTopics()
    {
        // Called from the constructor, so an override runs before any subclass fields are
        // initialised.
        return new String[]
            { COLLECT_INVENTORY_TOPIC, REPORT_HEARTBEAT_TOPIC, REPORT_TEST_SYMPTOM_TOPIC,
                    ENABLE_SYSTEM_TOPIC, DISABLE_SYSTEM_TOPIC };
    }

    // *********************************************************************************************
    // Event Handling Methods
    // *********************************************************************************************
    private class AdminTracker extends ServiceTracker
    {
        public AdminTracker(BundleContext context)
        {
            // A null customizer makes the tracker use its own addingService and removedService
            // overrides.
            super(context, EventAdmin.class.getName(), null);
        }

        public Object addingService(ServiceReference ref)
        {
            // Every client tracks the EventAdmins; the first one seen becomes admin.
            synchronized (held)
            {
                // super.addingService gets the service object from the bundle context. The lock
                // makes adding to held and choosing admin one step with respect to the other
                // clients' trackers.
                Object service = super.addingService(ref);
                held.add(service);
                if (admin == null)
                {
                    admin = (EventAdmin) service;
                }
                return service;
            }
        }

        public void removedService(ServiceReference ref, Object service)
        {
            // When the held admin goes, another client's EventAdmin takes its place, if any.
            synchronized (held)
            {
                // List.remove drops only the first equal entry, so an EventAdmin tracked by
                // several clients stays in the list for the others.
                held.remove(service);
                if (admin == service)
                {
                    admin = held.isEmpty() ? null : (EventAdmin) held.get(0);
                }
            }
            // The lock is released before the superclass call, which ungets the service from the
            // bundle context.
            super.removedService(ref, service);
        }
    }

    public void handleEvent(Event event)
    {
        // The properties are cast to String, so a non-String value throws ClassCastException. An
        // absent property arrives as null and is passed on unchanged.
        String topic = event.getTopic();
        String systemId = (String) event.getProperty(SYSTEM_ID);
        String serviceType = (String) event.getProperty(SERVICE_TYPE);
        String jobId = (String) event.getProperty(JOB_ID);

        // Topics not listed here are ignored and get no reply. A subclass that adds topics in
        // getEventTopics has to extend this method too.
        if (COLLECT_INVENTORY_TOPIC.equals(topic))
        {
            int kind = FULL_COLLECTION;
            Object kindProp = event.getProperty(COLLECTION_KIND);
            if (kindProp instanceof Integer)
            {
                kind = ((Integer) kindProp).intValue();
            }
            doCollectInventory(jobId, systemId, serviceType, kind);
        }
        else if (REPORT_HEARTBEAT_TOPIC.equals(topic))
        {
            doReportHeartbeat(jobId, systemId, serviceType);
        }
        else if (REPORT_TEST_SYMPTOM_TOPIC.equals(topic))
        {
            doReportTestSymptom(jobId, systemId, serviceType);
        }
        else if (ENABLE_SYSTEM_TOPIC.equals(topic))
        {
            doEnableSystem(jobId, systemId);
        }
        else if (DISABLE_SYSTEM_TOPIC.equals(topic))
        {
            doDisableSystem(jobId, systemId);
        }
    }

    // *********************************************************************************************
    // Job Handling Methods
    // *********************************************************************************************
    protected void doCollectInventory(final String jobId, final String systemId,
            final String serviceType, int kind)
    {
        // Inventory is reported in an Eclipse Job delayed by 3000 ms rather than on the event
        // thread. Heartbeat and test symptom instead report synchronously before handleEvent
        // returns.
        Job job = new Job("client") { //$NON-NLS-1$

            protected IStatus run(IProgressMonitor progress)
            {
                // Any exception from the report leaves the status at STATUS_FAILED, and the job
                // still returns OK_STATUS. The outcome is conveyed only through the reply event.
                int status = STATUS_FAILED;
                try
                {
                    status = reportInventory(systemId);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // If no EventAdmin is available, the IllegalStateException from sendResponse
                // escapes run, because the call sits outside the try.
                sendResponse(jobId, status);
                return Status.OK_STATUS;
            }
        };
        job.schedule(3000);
    }

    protected void doReportHeartbeat(String jobId, String systemId, String serviceType)
    {
        int status = STATUS_FAILED;
        try
        {
            status = reportHeartbeat(systemId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // sendResponse is outside the try, so a missing EventAdmin surfaces to the event
        // dispatcher as IllegalStateException rather than as a failed status.
        sendResponse(jobId, status);
    }

    protected void doReportTestSymptom(String jobId, String systemId, String serviceType)
    {
        int status = STATUS_FAILED;
        try
        {
            status = reportTestSymptom(systemId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        sendResponse(jobId, status);
    }

    protected void doEnableSystem(String jobId, String systemId)
    {
        // Not supported here; the request is rejected.
        sendResponse(jobId, STATUS_REJECTED);
    }

    protected void doDisableSystem(String jobId, String systemId)
    {
        // Not supported here; the request is rejected.
        sendResponse(jobId, STATUS_REJECTED);
    }

    public static void sendResponse(String jobId, int status)
    {
        // Replies without a next performance time by sending -1 in NEXT_PERFORMANCE.
        sendResponse(jobId, status, -1);
    }

    public static void sendResponse(String jobId, int status, long nextPerformanceTime)
    {
        Hashtable p = new Hashtable();
        p.put(JOB_ID, jobId);
        p.put(JOB_STATUS, new Integer(status));
        p.put(NEXT_PERFORMANCE, new Long(nextPerformanceTime));
        // Sent synchronously, so the handlers of the job-complete topic have run before this call
        // returns.
        sendEvent(JOB_COMPLETE_TOPIC, p);
    }

    public static Event sendEvent(String topic, Dictionary props)
    {
        if (admin == null)
        {
            throw new IllegalStateException();
        }
        if (props == null)
        {
            props = new Hashtable();
        }
        // The timestamp is written into the caller's dictionary, so a passed-in Dictionary is
        // changed and a reused one carries the latest timestamp.
        props.put(EventConstants.TIMESTAMP, new Long(System.currentTimeMillis()));
        Event event = new Event(topic, props);
        // EventAdmin.sendEvent delivers the event and returns only after all handlers have run.
        // postEvent below queues the event and returns at once. Both methods return the Event
        // built here.
        admin.sendEvent(event);
        return event;
    }

    public static Event postEvent(String topic, Dictionary props)
    {
        if (admin == null)
        {
            throw new IllegalStateException();
        }
        if (props == null)
        {
            props = new Hashtable();
        }
        props.put(EventConstants.TIMESTAMP, new Long(System.currentTimeMillis()));
        Event event = new Event(topic, props);
        admin.postEvent(event);
        return event;
    }

    protected int reportHeartbeat(String systemId) throws Exception
    {
        Heartbeat hb = new Heartbeat();
        hb.setSystemIds(new String[]
            { systemId });

        // If no reporter is registered, this throws IllegalStateException, which doReportHeartbeat
        // turns into STATUS_FAILED.
        ServiceReference ref = this.context.getServiceReference(IHeartbeatReporter.class.getName());
        if (ref == null)
        {
            throw new java.lang.IllegalStateException("Heartbeat reporter not registered!"); //$NON-NLS-1$
        }
        try
        {
            IHeartbeatReporter reporter = (IHeartbeatReporter) this.context.getService(ref);
            reporter.reportHeartbeat(hb);
        }
        finally
        {
            // ungetService in finally balances getService even when reporting throws. getService
            // may return null if the service has gone away; the resulting NullPointerException is
            // also reported as STATUS_FAILED.
            this.context.ungetService(ref);
        }
        return STATUS_OK;
    }

    protected int reportInventory(String systemId) throws Exception
    {
        // The Inventory carries only the system id and PROVIDER_ID. It is reported as built, with
        // no collected data added here.
        Inventory inv = new Inventory(systemId, PROVIDER_ID);

        ServiceReference ref = this.context
                .getServiceReference(IInventoryReporter.class.getName());
        if (ref == null)
        {
            throw new java.lang.IllegalStateException("Inventory reporter not registered!"); //$NON-NLS-1$
        }
        try
        {
            IInventoryReporter reporter = (IInventoryReporter) this.context.getService(ref);
            reporter.reportInventory(inv);
        }
        finally
        {
            this.context.ungetService(ref);
        }
        return STATUS_OK;
    }

    protected int reportTestSymptom(String systemId) throws Exception
    {
        // Builds a fixed test Symptom for the system, tagged with PROVIDER_ID, and reports it
        // through the same lookup and release steps as the heartbeat.
        Symptom sym = new Symptom("TestError", systemId, PROVIDER_ID); //$NON-NLS-1$
        sym.setDescription("Test Symptom"); //$NON-NLS-1$

        ServiceReference ref = this.context.getServiceReference(ISymptomReporter.class.getName());
        if (ref == null)
        {
            throw new java.lang.IllegalStateException("Symptom reporter not registered!"); //$NON-NLS-1$
        }
        try
        {
            ISymptomReporter reporter = (ISymptomReporter) this.context.getService(ref);
            reporter.reportSymptom(sym);
        }
        finally
        {
            this.context.ungetService(ref);
        }
        return STATUS_OK;
    }
}
