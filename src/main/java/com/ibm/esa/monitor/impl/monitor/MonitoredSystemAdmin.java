/*
 * Registers itself as the system admin service at construction, then manages each monitored system
 * as a factory configuration in the OSGi Configuration Admin service. createSystem stores the new
 * configuration's PID as "system.id", and delete, update and get all find a system again through
 * getSystemConfig, which filters on that property. Those lookups return false or null when nothing
 * matches, and Configuration Admin failures are logged as warnings rather than thrown. close
 * unregisters the service and marks the admin closed; the other methods do not consult that flag.
 */
package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IMonitoredSystemAdmin;
import com.ibm.esa.monitor.impl.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The central administration interface for all interactions with a managed
 * system.
 */
public class MonitoredSystemAdmin implements IMonitoredSystemAdmin {

	/**
	 * Activator
	 */
	protected MonitorActivator activator;

	/**
	 * Alive
	 */
	private boolean alive = true;

	/**
	 * config admin
	 */
	private ConfigurationAdmin configAdmin;

	public MonitoredSystemAdmin(MonitorActivator activator,
			ConfigurationAdmin configAdmin) {
		this.activator = activator;
		this.configAdmin = configAdmin;
		logger.setLevel(LogFactory.getJavaLogLevel());

		// Register this service
		Hashtable p = new Hashtable();
		p.put(Constants.SERVICE_VENDOR, "IBM");
		p.put(Constants.SERVICE_DESCRIPTION,
				Messages.monitor_system_admin_service_description);
		service = activator.context.registerService(IMonitoredSystemAdmin.class
				.getName(), this, p);
	}

	/**
	 * The service registration for this system
	 */
	protected ServiceRegistration service;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.esa.monitor.IMonitoredSystemAdmin#isClosed()
	 */
	public boolean isClosed() {
		return !this.alive;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.esa.monitor.IMonitoredSystemAdmin#close()
	 */
	public synchronized void close() {
		alive = false;
		if (service != null) {
			service.unregister();
			service = null;
		}
	}

	/**
	 * Called to create a new system.
	 * 
	 * @param properties
	 * @return the id of the new system
	 */
	public String createSystem(Dictionary properties) {
		// Stays null if createFactoryConfiguration throws, so callers get null on that failure; if
		// only update fails, the PID read before it is still returned.
		String systemId = null;
		if (properties == null)
			properties = new Hashtable();
		try {
			Configuration config = configAdmin.createFactoryConfiguration(
					MonitorConfiguration.MONITORFACTORYPID);
			systemId = config.getPid();
			// The PID doubles as the system id, and this put changes the caller's dictionary too.
			properties.put("system.id", systemId);
			config.update(properties);
		} catch (Exception e) {
			logger.log(Level.WARNING, NLS.bind(
					Messages.monsysadmin_system_create_error, systemId, e));
		}
		return systemId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.esa.monitor.IMonitoredSystemAdmin#deleteSystem(java.lang.String)
	 */
	public boolean deleteSystem(String systemId) {
		Configuration config = getSystemConfig(systemId);
		if (config != null) {
			try {
				config.delete();
				return true;
			} catch (IOException e) {
				logger.log(Level.WARNING, NLS.bind(
						Messages.monsysadmin_system_delete_error, systemId, e));
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.esa.monitor.IMonitoredSystemAdmin#updateSystem(java.lang.String,
	 *      java.util.Dictionary)
	 */
	public boolean updateSystem(String systemId, Dictionary properties) {
		Configuration config = getSystemConfig(systemId);
		if (config != null) {
			// Overwrites any caller-supplied "system.id" so the stored configuration keeps
			// matching the lookup filter in getSystemConfig.
			properties.put("system.id", systemId);
			try {
				config.update(properties);
				return true;
			} catch (IOException e) {
				logger.log(Level.WARNING, NLS.bind(
						Messages.monsysadmin_system_update_error, systemId, e));
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.esa.monitor.IMonitoredSystemAdmin#getSystem(java.lang.String)
	 */
	public Dictionary getSystem(String systemId) {
		Configuration config = getSystemConfig(systemId);
		if (config == null)
			return null;

		// A configuration that has never been updated has no properties; returning an empty table
		// keeps it distinct from null, which means no such system.
		Dictionary properties = config.getProperties();
		if (properties == null)
			return new Hashtable();
		else
			return properties;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.esa.monitor.IMonitoredSystemAdmin#listSystems(java.lang.String)
	 */
	public Dictionary[] listSystems(String expression)
			throws InvalidSyntaxException {
		// configs stays null when listing fails or, per Configuration Admin, when nothing matches;
		// both cases yield an empty array.
		Configuration[] configs = null;
		try {
			configs = configAdmin.listConfigurations(expression);
		} catch (Exception e) {
			logger.log(Level.WARNING, NLS.bind(
					Messages.monsysadmin_system_listing_error, e));
		}
		List list = new ArrayList();
		if (configs != null)
			for (int i = 0; i < configs.length; i++) {
				Configuration config = configs[i];
				Dictionary properties = config.getProperties();
				// Configurations created but never updated have null properties and are left out
				// of the result.
				if (properties != null)
					list.add(properties);
			}
		return (Dictionary[]) list.toArray(new Dictionary[list.size()]);
	}

	// Find and return the specified system configuration
	private Configuration getSystemConfig(String systemId) {
		Configuration[] configs = null;

		try {
			// Builds an equality filter; a system id "a(b" becomes "(system.id=a\(b)", and a null
			// id becomes the text "null" through String.valueOf.
			configs = configAdmin.listConfigurations('('
					+ "system.id" + '=' + escapeFilterValue(systemId)
					+ ')');
		} catch (Exception e) {
			logger.log(Level.WARNING, NLS.bind(
					Messages.monsysadmin_system_listing_error, e));
		}

		// Only the first match is used if several configurations share the same id.
		if (configs != null && configs.length > 0)
			return configs[0];
		// Fallback for the fixed "PrimarySystem" id, which is looked up by PID; Configuration
		// Admin creates that configuration if it does not exist yet.
		if ("PrimarySystem".equals(systemId)) {
			try {
				return configAdmin.getConfiguration(
						"com.ibm.esa.monitor.PrimarySystem");
			} catch (Exception e) {
				logger.log(Level.WARNING, "Error getting primary system configuration", e);
			}
		}
		return null;
	}

	// Escape the characters that have a special meaning in an LDAP filter value
	private static String escapeFilterValue(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each special character gets one backslash before it, so "a*b" becomes "a\*b" and
			// matches literally instead of as a wildcard.
			if (c == '\\' || c == '*' || c == '(' || c == ')')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	static final long serialVersionUID = 10000L;

	/** Logger */
	public static final Logger logger = Logger
			.getLogger(MonitoredSystemAdmin.class.getName());

}
