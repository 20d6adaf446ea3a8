package com.ibm.esa.monitor.impl.symptom;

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
 * Is responsible for managing ErrorConfiguration and also responsible for
 * (de)registering resourceFilter.
 * 
 */

public class ErrorActivator implements BundleActivator,
		ServiceTrackerCustomizer {

	

	static final long serialVersionUID = 10000L;

	/** BundleContext representing this bundle. */
	protected static BundleContext context;

	/** error service is alive or not */
	private boolean alive;

	/** Used to manage Error reference code filter(s). */
	private ErrorCodeFilterMgr codeFilter;

	private ServiceTracker configTracker;

	public ErrorActivator() {
		logger.setLevel(LogFactory.getJavaLogLevel());
	}

	/** Used to manage configuration of error M/L Managed Service Factory. */
	private ErrorConfiguration errorConfig;

	private ConfigurationAdmin configAdmin;

	/** Used to manage error resource filter(s). */
	protected ResourceFilterMgr resourceFilter;

	private ErrorSuppressor errorSuppressor;

	private CapacityUpgradeFilterer cuodFilter;

	protected ResourceFilterService resourceFilterCLI; 

	private static final String CONFIG_FILTER = "(service.factoryPid=" + ErrorConfiguration.ERRORSERVICEFACTORY_PID + ")"; //$NON-NLS-1$ //$NON-NLS-2$

	public static final Logger logger = Logger.getLogger(ErrorActivator.class
			.getName());

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
	 * )
	 */
	public void start(BundleContext context) throws Exception {

		// context is static, so this sets the shared field that ErrorMonitoringService reads; it
		// stays null before start and is cleared again in stop.
		this.context = context;
		alive = true;

		cuodFilter = new CapacityUpgradeFilterer(context);

		codeFilter = new ErrorCodeFilterMgr(context);

		errorSuppressor = new ErrorSuppressor(context);

		errorConfig = new ErrorConfiguration(context);

		configTracker = new ServiceTracker(context, IConfigurationAdmin.class
				.getName(), this);

		// Opening the tracker can call addingService at once for an admin service that is already
		// registered, so context must be assigned before this point.
		configTracker.open();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext context) throws Exception {

		alive = false;

		/*
		 * Terminate the configuration listener.
		 */
		if (configTracker != null) {
			// The tracker is closed first because closing it delivers removedService for the
			// tracked admin while context is still set, and no further addingService calls arrive.
			configTracker.close();
			configTracker = null;
		}

		/* Close the error configuration factory. */
		if (errorConfig != null) {
			errorConfig.close();
			errorConfig = null;
		}

		if (codeFilter != null) {
			codeFilter.close();
			codeFilter = null;
		}

		if (resourceFilter != null) {
			resourceFilter.close();
			resourceFilter = null;
		}

		if (cuodFilter != null) {
			cuodFilter.close();
			cuodFilter = null;
		}

		if (errorSuppressor != null) {
			errorSuppressor.close();
			errorSuppressor = null;
		}

		if (resourceFilterCLI != null) {
			resourceFilterCLI.close();
			resourceFilterCLI = null;
		}

		// Cleared last, after every close above, because the tracker's removedService callback
		// still needs it.
		this.context = null;

	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference reference) {
		/* Only track a single configuration admin service. */
		if (configAdmin != null)
			return null;

		// Returning null above tells the tracker to ignore any later admin service, so only the
		// first one is adopted.
		configAdmin = (ConfigurationAdmin) context.getService(reference);
		resourceFilter = new ResourceFilterMgr(context, configAdmin);
		resourceFilterCLI = new ResourceFilterService(context, configAdmin);
		/* Check if default error configuration exists and if not create it. */
		Configuration[] configs = (Configuration[]) null;
		try {
			configs = configAdmin.listConfigurations(CONFIG_FILTER);

		} catch (Exception e) {
			logger.log(Level.SEVERE, NLS
					.bind(Messages.error_service_list_configs, e));
		}
		// configs is null both when no configuration matches CONFIG_FILTER and when listing
		// throws; in either case a default profile is created.
		if (configs == null) {
			/* Create the default profile. */
			Calendar activation = Calendar.getInstance();
			// The new configuration uses the same factory pid that CONFIG_FILTER matches and
			// ErrorConfiguration registers under, so it is delivered to
			// ErrorConfiguration.updated.
			update(configAdmin, createDefaultProfile(
					"DefaultErrorReporting", "com.ibm.esa.ErrorReporting", //$NON-NLS-1$ //$NON-NLS-2$
					activation));
		}

		// The returned object is what the tracker later passes to removedService as service.
		return configAdmin;

	}

	/**
	 * Attempts to update default profile.
	 */
	protected void update(ConfigurationAdmin admin, Dictionary properties) {

		try {

			Configuration config = admin
					.createFactoryConfiguration(ErrorConfiguration.ERRORSERVICEFACTORY_PID);
			config.update(properties);
		} catch (Exception e) {
			logger.log(Level.SEVERE, NLS.bind(
					Messages.error_service_config_update_error, e));
		}

	}

	/*
	 * Helper method, creates a default error reporting profile using the
	 * listed properties.
	 */
	protected Dictionary createDefaultProfile(String profileId,
			String serviceType, Calendar activation) {
		// The value types match what ErrorConfiguration.updated requires: String id and type, Long
		// activation time, Boolean enable. Any other type there raises ConfigurationException.
		Hashtable p = new Hashtable(7);
		p.put("monitor.profile.id", profileId); //$NON-NLS-1$
		p.put("monitor.profile.type", serviceType); //$NON-NLS-1$
		p.put("monitor.profile.activation.time", new Long(activation //$NON-NLS-1$
				.getTimeInMillis()));
		p.put("monitor.profile.enable", Boolean.TRUE); //$NON-NLS-1$
		return p;
	}


	public void modifiedService(ServiceReference reference, Object service) {
		// do nothing here
	}

	public void removedService(ServiceReference reference, Object service) {
		// Clearing configAdmin lets addingService adopt another admin service later.
		if (configAdmin == service) {
			configAdmin = null;
			resourceFilter.close();
			resourceFilterCLI.close();
		}
		// Balances the getService call made in addingService.
		context.ungetService(reference);
		
	}

}
