package com.ibm.esa.monitor.impl.symptom;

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
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;

/**
 * ManagedServiceFactory responsible for managing the creation of ErrorProfile
 * objects. It is the callback that receives profile configuration updates.
 * Depending on this configuration the factory creates ErrorProfile objects,
 * retains handles to them and associates them with configuration identifiers
 * (pid's).
 * 
 */
public class ErrorConfiguration implements
		IManagedServiceFactory {

	/** Factory service pid. */
	public static final String ERRORSERVICEFACTORY_PID = "com.ibm.esa.monitor.ErrorFactory"; //$NON-NLS-1$

	/** Profile service pid. */
	public static final String ERRORSERVICE_PID = "com.ibm.esa.monitor.Error"; //$NON-NLS-1$
	
	public static final Logger logger = Logger.getLogger(ErrorConfiguration.class
			.getName());

	static final long serialVersionUID = 10000L;

	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	@SuppressWarnings("unchecked")
	public ErrorConfiguration(BundleContext context) {
		logger.setLevel(LogFactory.getJavaLogLevel());
		this.context = context;
		alive = true;
		// The map is created before the factory is registered, because Configuration Admin may
		// call updated as soon as the registration exists.
		configuredProfiles = new HashMap();

		factory = registerManagedServiceFactory();
	}

	/**
	 * Close this factory instance. It will close all the profiles
	 * that were created by this instance.
	 */
	public synchronized void close() {

		// alive is cleared first, so updated calls that arrive during close return without
		// creating profiles.
		alive = false;

		// getProfiles returns a separate array, so the profiles are closed outside the map lock. A
		// failing close is logged and the rest are still closed. Entries stay in the map.
		ErrorProfile[] profiles = getProfiles();
		for (int i = 0; i < profiles.length; i++) {
			try {
				profiles[i].close();
			} catch (Exception e) {
				logger.log(Level.WARNING, NLS.bind(
						Messages.error_config_closing_system_error,
						profiles[i].getProfileId(), e));
			}
		}

		// The factory is unregistered only after its profiles are closed.
		if (factory != null)
			factory.unregister();

	}

	/**
	 * Register this object as a Managed Service Factory.
	 * 
	 * @see org.osgi.service.cm.ManagedServiceFactory
	 */
	@SuppressWarnings("unchecked")
	protected ServiceRegistration registerManagedServiceFactory() {

		Hashtable properties = new Hashtable(7);
		properties.put("service.vendor", "IBM"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("service.description", Messages.error_monitoring_service_description); //$NON-NLS-1$
		// Configuration Admin sends factory configurations with this factoryPid here;
		// ErrorActivator's CONFIG_FILTER matches the same value.
		properties.put("service.pid", ERRORSERVICEFACTORY_PID); //$NON-NLS-1$

		return context.registerService(IManagedServiceFactory.class.getName(),
				this, properties);
	}

	@Override
	public void deleted(String pid) {

		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, NLS.bind(
					Messages.error_config_delete_profile, pid));

		ErrorProfile profile = null;

		// The entry is removed under the lock but closed outside it. An unknown pid yields null,
		// and nothing is closed.
		synchronized (configuredProfiles) {
			profile = (ErrorProfile) configuredProfiles.remove(pid);
		}

		if (profile != null) {
			try {
				profile.close();
			} catch (Exception e) {
				logger
						.log(
								Level.WARNING,
								NLS
										.bind(
												Messages.error_config_closing_profile_error,
												pid, e));
			}
		}

	}

	@Override
	public String getName() {
		return Messages.error_monitoring_service_description;
	}

	/**
	 * Updates the properties of a given pid.
	 * 
	 * @param pid
	 *            Configuration pid.
	 * @param properties
	 *            Profile properties to update.
	 * 
	 * @exception ConfigurationException
	 *                -
	 *                when one of ErrorProfile properties have specified with
	 *                wrong types.
	 */
	@SuppressWarnings("unchecked")
	public void updated(String pid, Dictionary properties)
			throws ConfigurationException {

		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, NLS.bind(
					Messages.error_config_config_updated, pid, properties));

		// After close, updates are ignored and the dictionary is left unchanged.
		if (!alive)
			return;

		/* Local variable - used to check for valid properties. */
		String profileId = null;
		String serviceType = null;
		boolean enable = true;
		// When no activation time is supplied, the time of this update is used.
		long activation = System.currentTimeMillis();
		Long expiration = null;
		Integer interval = null;
		Integer units = null;
		Integer policy = null;

		/* Validate the given properties. */

		Object pidProperty = properties.get("monitor.profile.id"); //$NON-NLS-1$
		// Absent properties keep their defaults. A present property of the wrong type throws
		// ConfigurationException before any profile is created or changed.
		if (pidProperty != null) {
			if (!(pidProperty instanceof String))
				throw new ConfigurationException("monitor.profile.id", //$NON-NLS-1$
						Messages.not_a_string);
			profileId = (String) pidProperty;
		}

		// monitor.profile.id is mandatory; monitor.profile.type is checked the same way further
		// down.
		if (profileId == null)
			throw new ConfigurationException("monitor.profile.id", Messages.error_config_missing_profile_id); //$NON-NLS-1$

		/* Activation time for the profile. */
		Object activationProperty = properties
				.get("monitor.profile.activation.time"); //$NON-NLS-1$
		if (activationProperty != null) {
			if (!(activationProperty instanceof Long))
				throw new ConfigurationException(
						"monitor.profile.activation.time", Messages.not_a_long); //$NON-NLS-1$
			activation = ((Long) activationProperty).longValue();
		}

		/* Expiration time for the profile. */
		Object expirationProperty = properties
				.get("monitor.profile.expiration.time"); //$NON-NLS-1$
		if (expirationProperty != null) {
			if (!(expirationProperty instanceof Long))
				throw new ConfigurationException(
						"monitor.profile.expiration.time", Messages.not_a_long); //$NON-NLS-1$
			long val = ((Long) expirationProperty).longValue();
			// Expiration, interval, units and policy must be zero or greater; zero is accepted.
			if (val < 0)
				throw new ConfigurationException(
						"monitor.profile.expiration.time", Messages.cannot_b_lt_0); //$NON-NLS-1$
			expiration = new Long(val);
		}

		Object intervalProperty = properties
				.get("monitor.profile.interval"); //$NON-NLS-1$
		if (intervalProperty != null) {
			if (!(intervalProperty instanceof Integer))
				throw new ConfigurationException(
						"monitor.profile.interval", Messages.not_a_integer); //$NON-NLS-1$
			int val = ((Integer) intervalProperty).intValue();
			if (val < 0)
				throw new ConfigurationException(
						"monitor.profile.interval", Messages.cannot_b_lt_0); //$NON-NLS-1$
			interval = new Integer(val);
		}

		Object unitsProperty = properties
				.get("monitor.profile.interval.units"); //$NON-NLS-1$
		if (unitsProperty != null) {
			if (!(unitsProperty instanceof Integer))
				throw new ConfigurationException(
						"monitor.profile.interval.units", Messages.not_a_integer); //$NON-NLS-1$
			int val = ((Integer) unitsProperty).intValue();
			if (val < 0)
				throw new ConfigurationException(
						"monitor.profile.interval.units", Messages.cannot_b_lt_0); //$NON-NLS-1$
			units = new Integer(val);
		}

		/* Enabled flag for the profile. */
		Object enableProperty = properties.get("monitor.profile.enable"); //$NON-NLS-1$
		if (enableProperty != null) {
			if (!(enableProperty instanceof Boolean))
				throw new ConfigurationException("monitor.profile.enable", //$NON-NLS-1$
						Messages.not_a_boolean);
			enable = ((Boolean) enableProperty).booleanValue();
		}

		/* Service type for the profile. */
		Object typeProperty = properties.get("monitor.profile.type"); //$NON-NLS-1$
		if (typeProperty != null) {
			if (!(typeProperty instanceof String))
				throw new ConfigurationException("monitor.profile.type", //$NON-NLS-1$
						Messages.not_a_string);
			serviceType = (String) typeProperty;
		}

		if (serviceType == null)
			throw new ConfigurationException("monitor.profile.type", Messages.not_specified); //$NON-NLS-1$

		/* Missed collection policy for the profile. */
		Object policyProperty = properties
				.get("monitor.profile.missed.collection.policy"); //$NON-NLS-1$
		if (policyProperty != null) {
			if (!(policyProperty instanceof Integer))
				throw new ConfigurationException(
						"monitor.profile.missed.collection.policy", //$NON-NLS-1$
						Messages.not_a_integer);

			int val = ((Integer) policyProperty).intValue();
			if (val < 0)
				throw new ConfigurationException(
						"monitor.profile.missed.collection.policy", Messages.cannot_b_lt_0); //$NON-NLS-1$
			policy = new Integer(val);
		}

		/* Update the properties to be stored to represent remaining values. */
		properties.put("monitor.profile.activation.time", //$NON-NLS-1$
				new Long(activation));
		// The caller's dictionary is modified in place. Activation time and enable are always
		// written, so a profile without monitor.profile.enable receives Boolean true.
		properties.put("monitor.profile.enable", new Boolean(enable)); //$NON-NLS-1$

		if (expiration != null)
			properties.put("monitor.profile.expiration.time", expiration); //$NON-NLS-1$

		if (interval != null)
			properties.put("monitor.profile.interval", interval); //$NON-NLS-1$

		if (units != null)
			properties.put("monitor.profile.interval.units", units); //$NON-NLS-1$

		if (policy != null)
			properties.put("monitor.profile.missed.collection.policy", policy); //$NON-NLS-1$

		/* Assign the service properties. */
		properties.put("service.vendor", "IBM"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("service.description", Messages.error_monitoring_service_description); //$NON-NLS-1$
		// Here service.pid is the configuration pid, not the factory pid.
		properties.put("service.pid", pid); //$NON-NLS-1$

		/* Store the profile reference after the definition is assigned. */

		synchronized (configuredProfiles) {
			// close() may have taken its snapshot of the profiles since the check above.
			if (!alive)
				return;

			// Held under the lock, so two updates for one pid cannot both create a profile. A
			// known pid updates its existing profile in place; a new pid creates one and stores
			// it.
			ErrorProfile profile = (ErrorProfile) configuredProfiles.get(pid);
			if (profile == null) {
				profile = new ErrorProfile(this, pid, properties);
				configuredProfiles.put(pid, profile);
			} else {
				/*
				 * Update the existing profile definition to the given
				 * configuration.
				 */
				profile.setProperties(properties);
			}
		}

	}

	public ErrorProfile[] getProfiles() {
		
		Collection c = null;
		synchronized (configuredProfiles) {
			c = configuredProfiles.values();

			// Callers receive a new array, so later additions or removals in the map do not change it.
			return (ErrorProfile[]) c.toArray(new ErrorProfile[c.size()]);
		}

	}

	/** Factory service registration. */
	private ServiceRegistration factory;

	/** BundleContext of the parent ErrorActivator. */
	protected final BundleContext context;

	/** Flag to indicate if this factory is in an active state. */
	private boolean alive;

	/** Profiles configured to be monitored. */
	@SuppressWarnings("unchecked")
	private Map configuredProfiles;

	
}
