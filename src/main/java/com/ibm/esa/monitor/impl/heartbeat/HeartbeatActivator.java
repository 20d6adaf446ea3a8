/*
 * Starts the heartbeat managed service factory and makes sure at least one heartbeat profile
 * configuration exists once a configuration admin service appears. start stores the bundle context
 * in a static field that HeartbeatMonitoringService reads, builds the HeartbeatConfiguration, and
 * then opens a tracker with this activator as its customizer. When addingService runs, it looks up
 * the factory's stored configurations and creates a default profile if none match. stop closes the
 * tracker, then the configuration, and clears the context.
 */
package com.ibm.esa.monitor.impl.heartbeat;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Heartbeat service activator. The activator starts the <code>HeartbeatConfiguration</code> managed service factory.
 */
public class HeartbeatActivator implements BundleActivator, ServiceTrackerCustomizer {
	public final static String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$

	public final static Logger logger = Logger.getLogger(HeartbeatActivator.class.getName());

	/**
	 * Static so that HeartbeatMonitoringService can reach it as HeartbeatActivator.context; it is
	 * null before start and after stop.
	 */
	protected static BundleContext context;
	private HeartbeatConfiguration config;
	private ServiceTracker configTracker;

	/**
	 * LDAP filter that matches configurations created under the heartbeat factory pid, used to
	 * tell whether any heartbeat profile is already stored.
	 */
	private static final String CONFIG_FILTER = "(service.factoryPid=" + HeartbeatConfiguration.HEARTBEATSERVICEFACTORY_PID + ")"; //$NON-NLS-1$ //$NON-NLS-2$

	public HeartbeatActivator() {
		logger.setLevel(LogFactory.getJavaLogLevel());
	}

	/** Start the heartbeat bundle */
	public void start(BundleContext ctx) throws Exception {
		context = ctx;

		// open the Heartbeat configuration
		config = new HeartbeatConfiguration(context);

		// Passing this activator as the customizer means addingService is called once a
		// configuration admin service is found.
		configTracker = new ServiceTracker(context, IConfigurationAdmin.class.getName(), this);
		configTracker.open();
	}

	/** Stop the heartbeat bundle */
	public void stop(BundleContext ctx) throws Exception {
		// The null checks let stop run even when start failed before the tracker or configuration
		// was created.
		if (configTracker != null) {
			configTracker.close();
			configTracker = null;
		}
		if (config != null) {
			config.close();
			config = null;
		}
		context = null;
	}

	/**
	 * When the configuration admin. service is ready, IF no Heartbeat monitoring service profiles are defined, a default
	 * one is created
	 */
	public Object addingService(ServiceReference ref) {
		// remove the listener
		configTracker.close();

		ConfigurationAdmin cm = (ConfigurationAdmin) context.getService(ref);
		Configuration[] configs;
		try {
			// listConfigurations returns null when no configuration matches the filter.
			configs = cm.listConfigurations(CONFIG_FILTER);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, NLS.bind(Messages.heartbeat_service_list_configs_error, e.getMessage()));
			AuditLogManager.log("da_heartbeat_service_list_configs_error", e); //$NON-NLS-1$
			// A failed lookup is treated the same as finding no profiles, so a default profile is
			// still created.
			configs = null;
		}
		// The default profile activates ten minutes after now, so a lookup at 12:00 gives an
		// activation time of 12:10.
		if (configs == null) {
			// default to now
			Calendar now = Calendar.getInstance();
			// create default profile
			update(cm, createDefaultProfile(HeartbeatConfiguration.DEFAULT_PROFILE_ID, "com.ibm.esa.Heartbeat", now, 10)); //$NON-NLS-1$
		}

		// Returning the service keeps it tracked, and removedService ungets it later.
		return cm;
	}

	protected void update(ConfigurationAdmin cm, Dictionary properties) {
		try {
			// Each call creates a new factory configuration, so calling this twice adds a second
			// profile instead of replacing the first; failures are only logged and audited.
			Configuration config = cm.createFactoryConfiguration(HeartbeatConfiguration.HEARTBEATSERVICEFACTORY_PID);
			config.update(properties);
		}
		catch (Exception e) {
			logger.log(Level.WARNING, NLS.bind(Messages.heartbeat_service_config_update_error, e));
			AuditLogManager.log("da_heartbeat_service_config_update_error", e); //$NON-NLS-1$
		}
	}

	/** Releases the configuration admin service */
	public void removedService(ServiceReference ref, Object service) {
		context.ungetService(ref);
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	@SuppressWarnings("unchecked")
	protected Dictionary<String, Object> createDefaultProfile(String profileId, String type, Calendar now, int minutes) {
		// The capacity of 7 matches the seven entries put below.
		Hashtable<String, Object> properties = new Hashtable<String, Object>(7);

		// activate in 'minutes' minutes
		Calendar activation = (Calendar) now.clone();
		// The Calendar is cloned so that the caller's value is not shifted by the added minutes.
		activation.add(Calendar.MINUTE, minutes);

		properties.put("monitor.profile.id", profileId); //$NON-NLS-1$
		properties.put("monitor.profile.type", type); //$NON-NLS-1$
		// Stored as epoch milliseconds in a Long because HeartbeatConfiguration.updated rejects
		// any other type for this key.
		properties.put("monitor.profile.activation.time", new Long(activation.getTimeInMillis())); //$NON-NLS-1$
		properties.put("monitor.profile.interval", new Integer(1)); //$NON-NLS-1$
		properties.put("monitor.profile.interval.units", new Integer(5)); //$NON-NLS-1$
		// Like the interval values above, this is an Integer that passes updated's non-negative
		// check.
		properties.put("monitor.profile.missed.collection.policy", new Integer(1)); //$NON-NLS-1$
		properties.put("monitor.profile.enable", Boolean.TRUE); //$NON-NLS-1$

		return properties;
	}

}
