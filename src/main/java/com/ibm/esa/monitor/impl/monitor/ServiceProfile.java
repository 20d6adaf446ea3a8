/*
 * Keeps one monitoring profile, configured from a property dictionary, and registers it as an
 * IMonitoringServiceProfile service. setProperties runs from the constructor and on every later
 * update: it reads the schedule into a PerformanceCalculator, schedules or cancels the Poller job,
 * and keeps or replaces the ServiceAssociator that pairs systems with providers. Each Poller run
 * records a completion time and queues a scheduled collection for every activated association on
 * the long queue. invokeAll instead queues named actions on the short queue, followed by a
 * completion-time update. close shuts down the queues, job, associator and registration, and the
 * cleared alive flag turns later updates and missed-collection checks into no-ops.
 */
package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IMonitoredSystem;
import com.ibm.esa.monitor.IMonitoringServiceProfile;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.utils.EqualsHelper;
import com.ibm.esa.monitor.utils.HashCodeHelper;
import com.ibm.esa.utils.SerializedTaskQueue;

import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public abstract class ServiceProfile implements IMonitoringServiceProfile {
	
	/**
	 * The copyright notice.
	 */
	private static final String COPYRIGHT = "(C) Copyright Acme 2006."; //$NON-NLS-1$
	
	/**
	 * Used once, on the first setProperties, to register this profile.
	 */
	protected final BundleContext context;
	protected final String pid;

	private String profileId;
	private String serviceType;
	private boolean alive;
	/**
	 * Null until the first setProperties registers the profile; later calls only replace its
	 * properties.
	 */
	private ServiceRegistration registration;
	/**
	 * Created lazily the first time an interval and units are both configured, then reused; close
	 * nulls it, which makes any Poller still running see itself as stale.
	 */
	private Poller job;
	/**
	 * Rebuilt on every setProperties, so the schedule always reflects the latest activation,
	 * interval, units and expiration.
	 */
	private PerformanceCalculator calc;
	protected Calendar lastCompletionTime;	// use in derived classes
	/**
	 * Stays null when the filters fail to parse; every reader either checks for null or runs only
	 * once an associator exists.
	 */
	protected ServiceAssociator associator;
	
	/**
	 * The queues must exist before setProperties runs, because setProperties may clear them when
	 * it replaces an associator.
	 */
	protected ServiceProfile(BundleContext context, String pid, Dictionary properties) {
		this.context = context;
		this.pid = pid;
		logger.setLevel(LogFactory.getJavaLogLevel());
		alive = true;
		shortQueue = new SerializedTaskQueue("ShortQueue." + pid); //$NON-NLS-1$
		longQueue = new SerializedTaskQueue("LongQueue." + pid); //$NON-NLS-1$
		setProperties(properties);
	}
	
	/**
	 * Shares the lock with setProperties, so once close returns, a late configuration update sees
	 * alive false and cannot re-register or reschedule.
	 */
	public synchronized void close() {
		alive = false;
		shortQueue.close();
		longQueue.close();
		if (job != null) {
			job.cancel();
			job = null;
		}
		if (associator != null) {
			associator.close();
			associator = null;
		}
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}
	
	/*
     * monitor.profile.id				Monitor profile's ID
     * monitor.profile.type             The service type this monitoring service will monitor
     * monitor.profile.activation.time  The date this monitor will become active (Calendar or long)
     * monitor.profile.expiration.time  The date this monitor will become inactive (Calendar or long)
     * monitor.profile.interval			The integer interval for monitoring
     * monitor.profile.interval.units	Units of the interval, stored as an integer
     * monitor.profile.enable			Indicates if this monitor is to be enabled or not
     * monitor.profile.missed.collection.policy
     * 									Policy for missed collections: skip or catch up
     * 
     * profile.target.system.filter     Filter for target system selection
	 */
	public synchronized void setProperties(Dictionary properties) {
		// A profile that has been closed ignores configuration updates entirely.
		if (!alive) {
			if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, Messages.monprofile_service_dead);
			return;
		}
		if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, Messages.monprofile_config_updated);
		
		// profileId also names the Poller job and is what toString returns.
		this.profileId = (String) properties.get("monitor.profile.id"); //$NON-NLS-1$
		this.serviceType = (String) properties.get("monitor.profile.type"); //$NON-NLS-1$
		
		Calendar activation = getCalendar(properties.get("monitor.profile.activation.time")); //$NON-NLS-1$
		// With no usable activation time, the schedule starts at the moment of this update.
		if (activation == null) activation = Calendar.getInstance();
		
		Calendar expiration = getCalendar(properties.get("monitor.profile.expiration.time")); //$NON-NLS-1$
		Integer interval = (Integer) properties.get("monitor.profile.interval"); //$NON-NLS-1$
		Integer units = (Integer) properties.get("monitor.profile.interval.units"); //$NON-NLS-1$
		Boolean enable = (Boolean) properties.get("monitor.profile.enable"); //$NON-NLS-1$
		// A missing enable flag means enabled, and a missing policy means 0, which makes
		// checkMissedCollection skip missed collections instead of catching up.
		if (enable == null) enabled = true;
		else enabled = enable.booleanValue();
		Integer policy = (Integer) properties.get("monitor.profile.missed.collection.policy"); //$NON-NLS-1$
		if (policy == null) missedPolicy = 0;
		else missedPolicy = policy.intValue();

		// Without both interval and units, the calculator gets a zero interval and no Poller is
		// created here.
		if (interval == null || units == null) {
			// No polling interval
			calc = new PerformanceCalculator(activation, 0, 0, expiration);
			calc.update(Calendar.getInstance());
		} else {
			// The job is cancelled before each schedule call so that a pending run at the old time
			// is replaced, not added to.
			if (job == null) job = new Poller("Poller." + profileId); //$NON-NLS-1$
			calc = new PerformanceCalculator(activation, interval.intValue(), units.intValue(), expiration);
			calc.update(Calendar.getInstance());
			Calendar npt = calc.getNextPerformanceTime();
			// A null next time means the expiration has passed, so polling stops even if the
			// profile is enabled.
			if (npt == null) {
				job.cancel();
				if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_schedule_expired, this));
			} else {
				if (enabled) {
					if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_schedule_enabled, this));
					job.cancel();
					job.schedule(npt);
				} else {
					if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_schedule_disabled, this));
					job.cancel();
				}
			}
		}
		
		// Subclasses supply the provider filter; the systems filter can be overridden but has a
		// default.
		String providersFilter = getProvidersFilter(properties);		// hook
		String systemsFilter = getSystemsFilter(properties);		// hook
		ServiceAssociator temp = null;
		try {
			// A filter syntax error leaves temp null, which the code below treats as having no
			// associator.
			temp = new ServiceAssociator(this, systemsFilter, providersFilter);
		} catch (InvalidSyntaxException e) {
			logger.log(Level.SEVERE, NLS.bind(Messages.monprofile_create_filter_error, this, e), e);
		}
		properties.put("monitor.profile.type", serviceType); //$NON-NLS-1$
		// The first call registers the service; later calls only update the registration's
		// properties.
		if (registration == null) {
			registration = context.registerService(IMonitoringServiceProfile.class.getName(), this, properties);
		} else {
			registration.setProperties(properties);
		}
		
		// Whack the old associator if any
		if (temp == null) {
			// The queued tasks target the old associations, so they are dropped along with that
			// associator.
			if (associator != null) {
				if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_closing_associator, this));
				associator.close();
				associator = null;
				shortQueue.clear();
				longQueue.clear();
			}
		} else if (temp.equals(associator)) {
			// Filter remains the same, so re-check for missed collections
			checkedMissedCollectionAll();
		} else {
			// Change of associator required
			if (associator != null) {
				if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_closing_associator, this));
				associator.close();
				associator = null;
				shortQueue.clear();
				longQueue.clear();
			}
			// The new associator is opened only after it has been stored in the field.
			associator = temp;
			associator.open();
		}
	}
	
	public String getProfileId() {
		return profileId;
	}

	public String getServiceType() {
		return serviceType;
	}

	public Calendar getLastCompletionTime() {
		return lastCompletionTime;
	}
	
	public Date getLastCompletionDate() {
		return createDate(lastCompletionTime);
	}
	
	/**
	 * Returns null while the profile is disabled; the time argument is not read.
	 */
	public Calendar getNextPerformanceTime(long time) {
		if (enabled)
			return calc.getNextPerformanceTime();
		return null;
	}
	
	public Date getNextPerformanceDate() {
		return createDate(calc.getNextPerformanceTime());
	}
	
	@Override
	public String toString() {
		return getProfileId();
	}
	
	/**
	 * With no associator the loop is skipped, but the completion-time update is still queued.
	 */
	public void invokeAll(String action, Dictionary args) {
		// With no valid filter there is no associator, and so nothing to invoke.
		MonitoringService[] assocs = associator == null ? new MonitoringService[0] : associator.getAssociations();
		for (int i = 0; i < assocs.length; i++) {
			invokeAsynch(assocs[i], action, args);
		}
		shortQueue.add(
			new Runnable() {
				@Override
				public void run() {
					// Update completion time after all outstanding monitoring instances have run
					updateLastCompletionTime();
				}
			}
		);
	}
	
	/**
	 * Associations that are not activated are skipped, with only a log entry.
	 */
	protected void invokeAsynch(MonitoringService assoc, final String action, final Dictionary args) {
		if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_scheduling_short_term, new Object[] {
			assoc,
			action,
			new Integer(shortQueue.size())
		}));
		if (assoc.activated) {
			shortQueue.add(
					new InvokeRunner(assoc, action, args));
		} else {
			if (logger.isLoggable(Level.FINE)) logger.fine(NLS.bind(Messages.monservice_not_activated, assoc));
		}
	}
	
	protected void invoke(MonitoringService assoc, String action, Dictionary args) {
		assoc.invoke(action, args);
	}
	
	protected void serviceAdded(MonitoringService assoc) { }
	
	protected void serviceRemoved(MonitoringService assoc) { }
	
	/**
	 * Each association that becomes active is checked at once for collections it missed.
	 */
	protected void serviceActivated(MonitoringService assoc) {
		checkMissedCollection(assoc);
	}
	
	protected void serviceDeactivated(MonitoringService assoc) { }

	protected abstract String getProvidersFilter(Dictionary properties);
	
	/**
	 * The profile.target.system.filter property wins; the default matches only systems whose
	 * system.eligible equals UpdateProcessor.ELIGIBLE.
	 */
	protected String getSystemsFilter(Dictionary properties) {
		String filter = (String) properties.get("profile.target.system.filter"); //$NON-NLS-1$
		if (filter == null) {
			// Example result:
			// (&(objectClass=com.ibm.esa.monitor.IMonitoredSystem)(system.eligible=2)).
			filter = "(&(objectClass=" + IMonitoredSystem.class.getName() + ")(system.eligible=" + UpdateProcessor.ELIGIBLE + "))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return filter;
	}
	
	protected abstract MonitoringService createAssociation(ServiceReference systemReference, ServiceReference providerReference);
	
	/**
	 * Unlike invokeAll, this queues no completion-time update, because the Poller records that
	 * time itself before calling here.
	 */
	private void invokeAutoAll(final Dictionary args) {
		// Add to the long task queue; the completion time is updated by the poller
		if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, 
			NLS.bind(Messages.monprofile_scheduling_long_term, this, new Integer(longQueue.size())));
		MonitoringService[] assocs = associator == null ? new MonitoringService[0] : associator.getAssociations();
		for (int i = 0; i < assocs.length; i++) {
			invokeAuto(assocs[i], args);
		}
	}
	
	/**
	 * Scheduled collections pass a null action and go through addExclusive on the long queue,
	 * unlike invokeAll's named actions.
	 */
	private void invokeAuto(MonitoringService assoc, final Dictionary args) {
		if (assoc.activated) {
			Runnable runner = new InvokeRunner(assoc, null, args);
			longQueue.addExclusive(runner);
		} else {
			if (logger.isLoggable(Level.FINE)) logger.fine(NLS.bind(Messages.monservice_not_activated, assoc));
		}
	}
	
	/**
	 * Called from setProperties when the new associator equals the current one, so existing
	 * associations are checked against the new schedule.
	 */
	private void checkedMissedCollectionAll() {
		MonitoringService[] assocs = associator.getAssociations();
		for (int i = 0; i < assocs.length; i++) {
			checkMissedCollection(assocs[i]);
		}
	}
	
	/**
	 * Returns true only when it queued a catch-up. With missedPolicy 1, numberMissed 3 and an
	 * active profile, one invokeAuto is queued, not three.
	 */
	private synchronized boolean checkMissedCollection(MonitoringService assoc) {
		if (!alive) {
			if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, Messages.monprofile_service_dead);
			return false;
		}
		if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_collection_checking, assoc));
		Calendar lct = assoc.getLastCompletionTime();
		int missed = calc.numberMissed(lct);
		if (missed > 0) {
			if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_collection_missed, assoc));
			if (missedPolicy == 0) {
				if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_collection_skipped, assoc));
			} else {
				if (isActive()) {
					if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_collection_required, assoc));
					invokeAuto(assoc, null);	// invoke immediately
					return true;
				} else {
					if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_collection_required_disabled, assoc));
				}
			}
		} else {
			if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_no_missed_collection, assoc));
		}
		return false;
	}
	
	/**
	 * Without a Poller, the enable flag decides on its own. With one, the profile also needs the
	 * job to be in some state other than Job.NONE, meaning waiting, sleeping or running.
	 */
	private synchronized boolean isActive() {
		if (job == null)
			return enabled;	// no schedule means inactive unless the setting is to always be enabled
		if (enabled && job.getState() != Job.NONE)
			return true;
		return false;
	}

	/**
	 * Update the completion time
	 */
	private synchronized Calendar updateLastCompletionTime() {
		lastCompletionTime = Calendar.getInstance();
		calc.update(lastCompletionTime);
		return calc.getNextPerformanceTime();
	}

	/**
	 * A null Calendar passes through as a null Date.
	 */
	private static Date createDate(Calendar time) {
		if (time == null) return null;
		return new Date(time.getTimeInMillis());
	}
	
	/**
	 * A Calendar is used as given and a Long is read as epoch milliseconds; any other type,
	 * including Integer, yields null.
	 */
	private static Calendar getCalendar(Object value) {
		Calendar calendar = null;
		if (value instanceof Calendar) {
			calendar = (Calendar) value;
		} else if (value instanceof Long) {
			long ms = ((Long) value).longValue();
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(ms);
		}
		return calendar;
	}
	
	/**
	 * Marked as a system job. It runs at each next performance time and reschedules itself until
	 * the schedule ends.
	 */
	class Poller extends Job {

		public Poller(String name) {
			super(name);
			setSystem(true);
		}
		
		protected void schedule(Calendar nextPerformanceTime) {
			if (nextPerformanceTime == null) {
				cancel();
			} else {
				// The delay never goes below zero: a time 2000 ms in the past gives a delay of 0,
				// so the job runs at once.
				long delay = Math.max(nextPerformanceTime.getTimeInMillis() - System.currentTimeMillis(), 0L);
				if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, NLS.bind(Messages.monprofile_poller_schedule, this, new Long(delay)));
				schedule(delay);
			}
		}

		protected IStatus run(IProgressMonitor monitor) {
			if (logger.isLoggable(Level.FINE)) logger.fine(NLS.bind(Messages.monprofile_poller_running, this));
			// A run whose Poller is no longer the current job, or that has been cancelled, does no
			// work.
			if (job != this || monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			// The completion time is recorded before the collections are queued. The finally block
			// reschedules the job even if queuing throws.
			Calendar npt = updateLastCompletionTime();
			try {
				invokeAutoAll(null);
				return Status.OK_STATUS;
			} finally {
				schedule(npt);
			}
		}
		
	}
	
	/**
	 * Equality uses only assoc and action and ignores args, so two runners that differ only in
	 * args compare equal; hashCode uses the same two fields.
	 */
	class InvokeRunner implements Runnable {
		
		private MonitoringService assoc;
		private String action;
		private Dictionary args;
		
		InvokeRunner(MonitoringService assoc, String action, Dictionary args) {
			this.assoc = assoc;
			this.action = action;
			this.args = args;
		}

		@Override
		public void run() {
			invoke(assoc, action, args);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj instanceof InvokeRunner) {
				InvokeRunner that = (InvokeRunner) obj;
				if (EqualsHelper.equalsNotNull(this.assoc, that.assoc) &&
					EqualsHelper.equalsAllowNull(this.action, that.action))
					return true;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			int rc = 0;
			rc = HashCodeHelper.hashCode(rc, assoc);
			rc = HashCodeHelper.hashCode(rc, action);
			return rc;
		}
		
	}
	
	/**
	 * 0 skips missed collections; any other value queues one catch-up collection.
	 */
	protected int missedPolicy = 0;
	private boolean enabled = true;
	/**
	 * The short queue holds invokeAll actions and their completion updates; the long queue holds
	 * scheduled and catch-up collections.
	 */
	private final SerializedTaskQueue shortQueue;
	private final SerializedTaskQueue longQueue;
	

	public static final Logger logger = Logger.getLogger(ServiceProfile.class.getName());

	public boolean getEnabled() {
		return enabled;
	}
	
}
