package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IMonitoredSystem;
import com.ibm.esa.monitor.IMonitoringService;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.utils.Assert;
import com.ibm.esa.monitor.utils.BeanHelper;
import com.ibm.esa.monitor.utils.SimpleDictionary;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * The central interface for all interactions with a managed system. A
 * IMonitoredSystem is registered as a service and thus has an associated
 * set of system matching properties. These properties are used to match up
 * input request to the appropriate system.
 * <p>
 * A managed system contains a set of monitoring services.
 */
public class MonitoredSystem implements IMonitoredSystem {
	private final MonitorConfiguration config;

	// are we dead
	private boolean alive;

	private ServiceRegistration registration;

	private String systemId;

	/**
	 * The set of services for this system.
	 */
	private final Set services;

	private boolean active;

	protected MonitoredSystem(MonitorConfiguration config, String systemId) {
		logger.setLevel(LogFactory.getJavaLogLevel());
		this.config = config;
		this.systemId = systemId;
		this.services = new HashSet();
		this.alive = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.esa.monitor.IMonitoredSystem#isClosed()
	 */
	public boolean isClosed() {
		return !alive;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.esa.monitor.IMonitoredSystem#close()
	 */
	public void close() {
		synchronized (this) {
			// mark as closed for access
			alive = false;

			// stop the services
			deactivateServicePlan();
		}

		// unregister
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.esa.monitor.IMonitoredSystem#getProperties()
	 */
	public synchronized Dictionary getProperties() {
		// After close this throws IllegalStateException, unlike setProperties, which only logs.
		checkAlive();

		SimpleDictionary d = new SimpleDictionary();
		if (registration != null) {
			// Before the first setProperties registers the system, this is empty.
			d.putAll(registration.getReference());
		}
		return d;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.esa.monitor.IMonitoredSystem#getService(java.lang.String)
	 */
	public synchronized IMonitoringService getService(String id) {
		// A null id fails the assertion. A linear search returns null when no service matches.
		Assert.isNotNull(id);
		for (Iterator i = services.iterator(); i.hasNext();) {
			MonitoringService service = (MonitoringService) i.next();
			if (id.equals(service.getServiceId()))
				return service;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.esa.monitor.IMonitoredSystem#getServices()
	 */
	public synchronized IMonitoringService[] getServices() {
		// A snapshot: services added or removed later do not change the returned array.
		return (IMonitoringService[]) services
				.toArray(new IMonitoringService[services.size()]);
	}

	/**
	 * Return the identifying system id for this managed system.
	 * 
	 * @return the system id
	 */
	public String getSystemId() {
		return this.systemId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return BeanHelper.toString(this);
	}

	// ========================================
	// Internal API
	// ========================================

	/**
	 * Add a service to this system.
	 * 
	 * @param service
	 *            the service to add
	 */
	public synchronized void addService(MonitoringService service) {
		if (service != null) {
			this.services.add(service);
			// While the plan is active, a new service starts at once. Otherwise it waits for
			// activateServicePlan.
			if (active)
				activateService(service);
		}
	}

	/**
	 * Remove the provide service from this system.
	 * 
	 * @param service
	 *            the service to remove
	 */
	public synchronized void removeService(MonitoringService service) {
		// Only a member is closed; removing an unknown or null service does nothing.
		if (services.remove(service)) {
			service.close();
		}
	}

	protected synchronized void setProperties(Dictionary properties) {
		// Updates arriving after close are dropped with a FINE log rather than an exception.
		if (!alive) {
			logger.log(Level.FINE, Messages.monsystem_service_dead);
			return;
		}

		// Replaces the id given at construction, becoming null if the key is absent. Values of an
		// unexpected type throw ClassCastException.
		this.systemId = (String) properties
				.get("system.id");

		Boolean enabled = (Boolean) properties
				.get("system.enable");
		Integer eligibility = (Integer) properties
				.get("system.eligible");

		// Ensure all of the properties are there
		properties.put(Constants.SERVICE_VENDOR, "IBM");
		properties.put(Constants.SERVICE_DESCRIPTION,
				Messages.monsystem_service_description);

		// The first call registers the service; later calls only update its properties.
		if (registration == null) {
			registration = config.context.registerService(
					IMonitoredSystem.class.getName(), this, properties);
			logger
					.log(
							Level.FINE,
							NLS.bind(Messages.monsystem_service_registered,
									systemId, properties));
		} else {
			registration.setProperties(properties);
			logger.log(Level.FINE, NLS.bind(
					Messages.monsystem_service_updated, systemId, properties));
		}

		// Activation needs system.enable to be Boolean TRUE and system.eligible to be Integer 2.
		// Any missing or other value deactivates the plan.
		if (Boolean.TRUE.equals(enabled) && ELIGIBLE.equals(eligibility))
			activateServicePlan();
		else
			deactivateServicePlan();
	}

	private void activateServicePlan() {
		logger.log(Level.FINE, NLS.bind(Messages.monplan_activate, systemId));

		// Repeated calls with no state change return here, so each service is activated once per
		// transition.
		if (active)
			return;

		active = true;
		for (Iterator i = services.iterator(); i.hasNext();) {
			activateService((MonitoringService) i.next());
		}
	}

	private void activateService(MonitoringService service) {
		// A failing service is logged and does not stop the remaining services from starting.
		try {
			service.activate();
		} catch (Exception e) {
			logger.log(Level.WARNING, NLS.bind(Messages.monplan_activate_error,
					systemId, e));
		}
	}

	private void deactivateServicePlan() {
		logger
				.log(Level.FINE, NLS.bind(Messages.monplan_deactivate,
						systemId));
		// Repeated calls with no state change return here, so each service is deactivated once per
		// transition.
		if (!active)
			return;

		active = false;
		for (Iterator i = services.iterator(); i.hasNext();) {
			deactivateService((MonitoringService) i.next());
		}
	}

	private void deactivateService(MonitoringService service) {
		// A failing service is logged and does not stop the remaining services from stopping.
		try {
			service.deactivate();
		} catch (Exception e) {
			logger.log(Level.WARNING, NLS.bind(
					Messages.monplan_deactivate_error, systemId, e));
		}
	}

	private void checkAlive() {
		if (!alive)
			throw new IllegalStateException(Messages.monsystem_service_dead);
	}

	// "system.eligible" value for an eligible system
	private static final Integer ELIGIBLE = new Integer(2);
	static final long serialVersionUID = 10000L;
	/** Logger */
	public static final Logger logger = Logger
			.getLogger(MonitoredSystem.class.getName());

}
