/*
 * Tracks monitoring requests by system id and service type and matches completion events back to
 * them. The static request methods build a property table, and postRequest stamps it with a fresh
 * job id, finds or creates the ActiveJob for that pair, posts the event and marks the job pending.
 * handleEvent then passes each job-complete event to the job whose current id matches. All of this
 * shares the static activeJobs list, which the code reads and changes only while holding its lock.
 */
package com.ibm.esa.monitor.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * <p>JobServer is a subclass of JobClient which sends requests
 * to collect monitoring data for some service on some system.</p>
 */

public class JobServer extends JobClient {
	
	private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006.";

        public JobServer(BundleContext context) {
            super(context);
        }

	protected String[] getEventTopics() {
		return new String[]
            {JOB_COMPLETE_TOPIC};
	}

	public void handleEvent(Event event) {
		String topic = event.getTopic();
		
        	String jobId = null;
		if (JOB_COMPLETE_TOPIC.equals(topic)) {
			jobId = (String) event.getProperty(JOB_ID);
		}
		// A null id means either another topic or a completion event without a job id; both are
		// only printed with their properties and then ignored.
		if (jobId == null) {
            System.out.println("Unknown event received: "+topic);
                String[] names = event.getPropertyNames();
                System.out.println();
                for (int i=0; i < names.length; i++)
                    System.out.println("\t" + names[i] + "=" + event.getProperty(names[i]));
			return;
		}
		
                ActiveJob job = null;
		// The lookup is by the job's current id, so a reply to a request that a newer request for
		// the same system and service has since replaced finds no job and is dropped.
		synchronized (activeJobs) {
			job = getActiveJob(jobId);
			if (job != null)
				job.responseUpdate(event);
		}
	}
	
	/**
	 * Neither argument may be null; the result is postRequest's job id, or null if posting failed.
	 */
	public static String requestInventoryCollection(
                String systemId, String serviceType, int kind) {
		Hashtable props = new Hashtable();
		props.put(SYSTEM_ID, systemId);
		props.put(SERVICE_TYPE, serviceType);
		props.put(COLLECTION_KIND, new Integer(kind));
		return postRequest(
			COLLECT_INVENTORY_TOPIC, props);
	}
	
	public static String requestHeartbeat(
			String systemId, String serviceType) {
		Hashtable props = new Hashtable();
		props.put(SYSTEM_ID, systemId);
		props.put(SERVICE_TYPE, serviceType);
		return postRequest(
			REPORT_HEARTBEAT_TOPIC, props);
	}
	
	public static String requestTestSymptom(
			String systemId, String serviceType) {
		Hashtable props = new Hashtable();
		props.put(SYSTEM_ID, systemId);
		props.put(SERVICE_TYPE, serviceType);
		return postRequest(
			REPORT_TEST_SYMPTOM_TOPIC, props);
	}
	
	/**
	 * Stamps its own job id but creates no ActiveJob, so no status is kept for this request and
	 * handleEvent finds no job for a reply to it.
	 */
	public static void enableSystem(String systemId, boolean enabled) {
		Hashtable props = new Hashtable();
		props.put(SYSTEM_ID, systemId);
		props.put(JOB_ID, JobServer.getNextJobId());
		sendEvent((enabled) ? ENABLE_SYSTEM_TOPIC :
            DISABLE_SYSTEM_TOPIC, props);
	}
	
	/**
	 * Adds JOB_ID to the caller's table; SYSTEM_ID and SERVICE_TYPE must be present as strings, or
	 * the job lookup throws IllegalArgumentException.
	 */
	public static String postRequest(String topic, Dictionary props) {
		if (props == null)
			throw new IllegalArgumentException("Missing properties");

		String jobId = getNextJobId();
		props.put(JOB_ID, jobId);
		String systemId = (String) props.get(SYSTEM_ID);
		String serviceType = (String) props.get(SERVICE_TYPE);
		
		ActiveJob job = null;
		// A completion event handled on another thread waits for this lock, so it is matched only
		// after requestUpdate has stored the new job id.
		synchronized (activeJobs) {
			job = getActiveJob(systemId, serviceType, true);
			Event evt = null;
			try {
				evt = postEvent(topic, props);
			} catch (Exception e) {
				// setStatus records a completion time for values at or below zero, so a failed
				// post shows status -1 completed now, and the caller gets null instead of a job
				// id.
				job.setStatus(-1);
				return null;
			}	
			
			job.requestUpdate(evt);	// set status to pending
			return jobId;			
		}
	}
	
	public static ActiveJob getActiveJob(
			String systemId, String serviceType) {

		synchronized (activeJobs) {
			return getActiveJob(systemId, serviceType, false);
		}
		
	}
	
	/**
	 * Callers must hold the activeJobs lock. An entry is added only after the scan finds no match,
	 * so each system and service pair has at most one entry.
	 */
	private static ActiveJob getActiveJob(
			String systemId, String serviceType, boolean create) {
		
		if (systemId == null || serviceType == null)
			throw new IllegalArgumentException(
					"Missing system id or service type");
		
		ActiveJob job = null;
		int sz = activeJobs.size();
		for (int i=0; i < sz; i++) {
			job = (ActiveJob) activeJobs.get(i);
			if (systemId.equals(job.systemId)) {
				if (serviceType.equals(job.serviceType))
					return job;
			}
		}
		
		if (create) {
			job = new ActiveJob(systemId, serviceType);
			activeJobs.add(job);
			return job;
		}
		
		return null;	
	}
	
	private static ActiveJob getActiveJob(String jobId) {
		
		if (jobId == null)
			return null;
		
		int sz = activeJobs.size();
		for (int i=0; i < sz; i++) {
			ActiveJob job = (ActiveJob) activeJobs.get(i);
			if (jobId.equals(job.jobId))
				return job;
		}
		return null;
	}
	
	private static String getNextJobId() {

		// hex timestamp followed by a random hex suffix
		Double rand = new Double(Math.random() * Integer.MAX_VALUE); 
        int rani = Math.abs(rand.hashCode());
		String rans = Integer.toHexString(rani);
		long now = System.currentTimeMillis();
        String hexdate = Long.toHexString(now);

        // Example: a clock of 255 ms and a random hash of 4096 give "ff-1000".
        return hexdate.toString() + "-" + rans;
	}

	/**
	 * ActiveJob represents the status of a job.  These don't get stored
	 * so the only real use of it is to provide the current job status
	 * to clients who present the system id and service type.
	 */
	public static class ActiveJob {
	
		private String systemId;
		private String serviceType;
		private String jobId;
		private long timestamp;
		private int lastCompleteStatus;
		private long lastCompleteTime;
		private long nextPerformanceTime;
		
		private ActiveJob(String systemId, String serviceType) {
			this.systemId = systemId;
			this.serviceType = serviceType;
		}
		
		/**
		 * Starts a new request cycle: status becomes pending, and both time getters return null
		 * until a matching response arrives.
		 */
		void requestUpdate(Event event) {
			jobId = (String) event.getProperty(JOB_ID);
			timestamp = System.currentTimeMillis();
			lastCompleteStatus = 1;		// status 1 means pending
			lastCompleteTime = -1;
			nextPerformanceTime = -1;
		}
		
		/**
		 * Runs only after requestUpdate has stored an id, and only for that id. A missing or
		 * non-integer status leaves the job pending; a String "0", for example, becomes 0 and
		 * records a completion time.
		 */
		void responseUpdate(Event event) {
			if (jobId == null)
				return;
			
			String newJobId = (String) event.getProperty(JOB_ID);
			if (jobId.equals(newJobId)) {
				int status = 1;
				Object statusProp = event.getProperty(JOB_STATUS);
				if (statusProp instanceof Integer)
					status = ((Integer) statusProp).intValue();
				else if (statusProp instanceof String) {
					try {
						status = Integer.parseInt((String) statusProp);
					} catch (NumberFormatException e) {	
						e.printStackTrace();
						// defaulted to pending
					}
				}
				Object nptProp = event.getProperty(NEXT_PERFORMANCE);
				if (nptProp instanceof Long)
					this.nextPerformanceTime = ((Long) nptProp).longValue();
				else
					this.nextPerformanceTime = -1;
				
				setStatus(status);
			}		
		}
		
		/**
		 * Values at or below zero stamp the completion time with now, and any value above zero
		 * clears it; timestamp is updated in every case.
		 */
		private void setStatus(int status) {
			this.lastCompleteStatus = status;
			if (lastCompleteStatus <= 0)
				this.lastCompleteTime = System.currentTimeMillis();
			else
				this.lastCompleteTime = -1; // status < 0 means error 
											// status 1 means pending
			timestamp = System.currentTimeMillis();		
		}
		
		public int getLastCompletionStatus() {
			return lastCompleteStatus;
		}
		
		public Calendar getLastCompletionTime() {
			if (lastCompleteTime < 0)
				return null;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(lastCompleteTime);
			return c;
		}

		public Calendar getNextPerformanceTime() {
			if (nextPerformanceTime < 0)
				return null;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(nextPerformanceTime);
			return c;
		}

	}

	/**
	 * Shared by all instances, it keeps one entry per requested system and service pair and is the
	 * lock for every access.
	 */
	private static List activeJobs = new ArrayList(500);

}
