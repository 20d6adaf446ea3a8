package com.ibm.esa.monitor.impl.heartbeat;

import com.ibm.esa.config.IManagedServiceFactory;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;

/**
 * Heartbeat managed service factory. This is used to populate the heartbeat service monitoring profiles. It also starts
 * and stops the monitoring profiles when the configuration changes.
 */
public class HeartbeatConfiguration implements IManagedServiceFactory {
	private final static String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$

	public final static Logger logger = Logger.getLogger(HeartbeatConfiguration.class.getName());

	public static final String HEARTBEATPROFILE_PID_PREFIX = "com.ibm.esa.monitor.HeartbeatMonitoringProfile-"; //$NON-NLS-1$
	public static final String DEFAULT_PROFILE_ID = "DefaultHeartbeat"; //$NON-NLS-1$
	public static final String HEARTBEATSERVICE_PID = "com.ibm.esa.monitor.Heartbeat"; //$NON-NLS-1$
	public static final String HEARTBEATSERVICEFACTORY_PID = "com.ibm.esa.monitor.HeartbeatFactory"; //$NON-NLS-1$

	static final long serialVersionUID = 10000;

	protected final BundleContext context;
	private boolean alive;
	private ServiceRegistration factory;
	/**
	 * Maps a configuration pid to its HeartbeatProfile. Access is guarded by synchronizing on the
	 * map itself.
	 */
	private Map configuredProfiles;

	/**
	 * Create the heartbeat managed service factory
	 * 
	 * @param ctx
	 */
	public HeartbeatConfiguration(BundleContext ctx) throws Exception {
		logger.setLevel(LogFactory.getJavaLogLevel());

		context = ctx;
		// Set before registering, so updated calls that arrive right after registration are
		// processed.
		alive = true;
		configuredProfiles = new HashMap();

		factory = registerManagedServiceFactory();
	}

	/**
	 * Close the monitoring configuration.
	 * <ul>
	 * <li>All of the profiles are closed.
	 * <li>It unregisters the managed service factory.
	 * </ul>
	 */
	public synchronized void close() {
		// Cleared first, so updated calls made during shutdown return without creating new
		// profiles.
		alive = false;

		// call close on all the ServiceProfiles
		HeartbeatProfile[] profiles = getProfiles();
		for (int i = 0; i < profiles.length; i++) {
			// A profile that fails to close is logged, and the remaining profiles are still
			// closed.
			try {
				profiles[i].close();
			}
			catch (Exception e) {
				logger.log(Level.WARNING, NLS.bind(Messages.heartbeat_config_closing_system_error, profiles[i].getProfileId(), e));
			}
		}

		// remove the ManagedServiceFactory
		if (factory != null) {
			factory.unregister();
		}
	}

	/** Register this object as the heartbeat managed service factory */
	protected ServiceRegistration registerManagedServiceFactory() {
		@SuppressWarnings("unchecked")
		final Hashtable hashtable = new Hashtable(7);

		hashtable.put(Constants.SERVICE_VENDOR, "IBM"); //$NON-NLS-1$
		hashtable.put(Constants.SERVICE_DESCRIPTION, Messages.heartbeat_monitoring_service_description);
		// This is the same factory pid the activator uses to list and create configurations.
		hashtable.put(Constants.SERVICE_PID, HeartbeatConfiguration.HEARTBEATSERVICEFACTORY_PID);
		return context.registerService(IManagedServiceFactory.class.getName(), this, hashtable);
	}

	/**
	 * Removes and closes the profile configured under the given pid.
	 */
	public void deleted(String pid) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, NLS.bind(Messages.heartbeat_config_delete_profile, pid));
		}

		HeartbeatProfile profile = null;
		// The profile is removed under the lock but closed outside it. An unknown pid does
		// nothing.
		synchronized (this.configuredProfiles) {
			profile = (HeartbeatProfile) this.configuredProfiles.remove(pid);
		}

		// call close on the ServiceProfile
		if (profile != null) {
			try {
				profile.close();
			}
			catch (Exception e) {
				// Close failures are only logged, so deleted never throws.
				logger.log(Level.WARNING, NLS.bind(Messages.heartbeat_config_closing_profile_error, pid, e));
			}
		}
	}

	/**
	 * Returns the description of the heartbeat monitoring service.
	 */
	public String getName() {
		return Messages.heartbeat_monitoring_service_description;
	}

	/**
	 * Validates the profile properties and creates or updates the profile for the given pid.
	 * 
	 * @see IManagedServiceFactory#updated(String, Dictionary)
	 */
	public void updated(String pid, Dictionary dictionary) throws ConfigurationException {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, NLS.bind(Messages.heartbeat_config_config_updated, pid, dictionary));
		}

		// After close, the factory ignores every update.
		if (!alive) {
			// shutting down
			return;
		}

		// verify that all values are valid
		Object obj = null;

		// These are the defaults when a key is absent: enabled, and activation at the current
		// time. Absent keys with null defaults are not written back.
		String profileId = null;
		String serviceType = null;
		boolean enable = true;
		// activate now
		long activationTime = System.currentTimeMillis();
		Long expirationTime = null;
		Integer interval = null;
		Integer unit = null;
		Integer policy = null;

		// A wrong type, a negative number, or a missing id or type aborts the update before any
		// profile is created or changed.
		obj = dictionary.get("monitor.profile.id"); //$NON-NLS-1$
		if (obj != null) {
			if (obj instanceof String) {
				profileId = (String) obj;
			}
			else {
				throw new ConfigurationException("monitor.profile.id", Messages.not_a_string); //$NON-NLS-1$
			}
		}
		if (profileId == null) {
			throw new ConfigurationException("monitor.profile.id", Messages.error_config_missing_profile_id); //$NON-NLS-1$
		}

		obj = dictionary.get("monitor.profile.activation.time"); //$NON-NLS-1$
		if (obj != null) {
			if (obj instanceof Long) {
				activationTime = ((Long) obj).longValue();
			}
			else {
				throw new ConfigurationException("monitor.profile.activation.time", Messages.not_a_long); //$NON-NLS-1$
			}
		}

		obj = dictionary.get("monitor.profile.expiration.time"); //$NON-NLS-1$
		if (obj != null) {
			if (obj instanceof Long) {
				long expire = ((Long) obj).longValue();
				// Zero is accepted. Only negative values are rejected, and the same rule applies
				// to interval, units and policy.
				if (expire < 0) {
					throw new ConfigurationException("monitor.profile.expiration.time", Messages.cannot_b_lt_0); //$NON-NLS-1$
				}
				expirationTime = new Long(expire);
			}
			else {
				throw new ConfigurationException("monitor.profile.expiration.time", Messages.not_a_long); //$NON-NLS-1$
			}
		}

		obj = dictionary.get("monitor.profile.interval"); //$NON-NLS-1$
		if (obj != null) {
			if (obj instanceof Integer) {
				int value = ((Integer) obj).intValue();
				if (value < 0) {
					throw new ConfigurationException("monitor.profile.interval", Messages.cannot_b_lt_0); //$NON-NLS-1$
				}
				interval = new Integer(value);
			}
			else {
				throw new ConfigurationException("monitor.profile.interval", Messages.not_a_integer); //$NON-NLS-1$
			}
		}

		obj = dictionary.get("monitor.profile.interval.units"); //$NON-NLS-1$
		if (obj != null) {
			if (obj instanceof Integer) {
				int value = ((Integer) obj).intValue();
				if (value < 0) {
					throw new ConfigurationException("monitor.profile.interval.units", Messages.cannot_b_lt_0); //$NON-NLS-1$
				}
				unit = new Integer(value);
			}
			else {
				throw new ConfigurationException("monitor.profile.interval.units", Messages.not_a_integer); //$NON-NLS-1$
			}
		}

		obj = dictionary.get("monitor.profile.enable"); //$NON-NLS-1$
		if (obj != null) {
			if (obj instanceof Boolean) {
				enable = ((Boolean) obj).booleanValue();
			}
			else {
				throw new ConfigurationException("monitor.profile.enable", Messages.not_a_boolean); //$NON-NLS-1$
			}
		}

		obj = dictionary.get("monitor.profile.type"); //$NON-NLS-1$
		if (obj != null) {
			if (obj instanceof String) {
				serviceType = (String) obj;
			}
			else {
				throw new ConfigurationException("monitor.profile.type", Messages.not_a_string); //$NON-NLS-1$
			}
		}
		// The type is mandatory like the id. It is checked after the numeric keys, so their errors
		// are reported first.
		if (serviceType == null) {
			throw new ConfigurationException("monitor.profile.type", Messages.not_specified); //$NON-NLS-1$
		}

		obj = dictionary.get("monitor.profile.missed.collection.policy"); //$NON-NLS-1$
		if (obj != null) {
			if (obj instanceof Integer) {
				int value = ((Integer) obj).intValue();
				if (value < 0) {
					throw new ConfigurationException("monitor.profile.missed.collection.policy", Messages.cannot_b_lt_0); //$NON-NLS-1$
				}
				policy = new Integer(value);
			}
			else {
				throw new ConfigurationException("monitor.profile.missed.collection.policy", Messages.not_a_integer); //$NON-NLS-1$
			}
		}

		// Validated values and defaults are written back into the caller's dictionary, which the
		// profile then receives. For example, a dictionary without an activation time gets the
		// current time in milliseconds.
		dictionary.put("monitor.profile.activation.time", new Long(activationTime)); //$NON-NLS-1$
		dictionary.put("monitor.profile.enable", new Boolean(enable)); //$NON-NLS-1$
		if (expirationTime != null) {
			dictionary.put("monitor.profile.expiration.time", expirationTime); //$NON-NLS-1$
		}
		if (interval != null) {
			dictionary.put("monitor.profile.interval", interval); //$NON-NLS-1$
		}
		if (unit != null) {
			dictionary.put("monitor.profile.interval.units", unit); //$NON-NLS-1$
		}
		if (policy != null) {
			dictionary.put("monitor.profile.missed.collection.policy", policy); //$NON-NLS-1$
		}
		// Vendor, description and pid are overwritten on every update, whatever the dictionary
		// held.
		dictionary.put(Constants.SERVICE_VENDOR, "IBM"); //$NON-NLS-1$
		dictionary.put(Constants.SERVICE_DESCRIPTION, Messages.heartbeat_monitoring_service_description);
		dictionary.put(Constants.SERVICE_PID, pid);

		// all of the values are all right.
		// update the configuration with new values
		synchronized (this.configuredProfiles) {
			// close() may have taken its snapshot of the profiles since the check above.
			if (!alive) {
				return;
			}
			// A pid seen before keeps its profile object and only receives the new properties.
			HeartbeatProfile current = (HeartbeatProfile) this.configuredProfiles.get(pid);
			if (current == null) {
				HeartbeatProfile monitoringProfile = new HeartbeatProfile(this, pid, dictionary);
				this.configuredProfiles.put(pid, monitoringProfile);
			}
			else {
				current.setProperties(dictionary);
			}
		}
	}

	/**
	 * Returns a new array, which is empty when no profile is configured.
	 */
	public HeartbeatProfile[] getProfiles() {
		Collection c = null;
		synchronized (configuredProfiles) {
			c = configuredProfiles.values();

			// Return a typed array of HeartbeatProfile[].
			return (HeartbeatProfile[]) c.toArray(new HeartbeatProfile[c.size()]);
		}
	}
}
