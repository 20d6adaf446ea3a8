/*
 * Keeps resource filters keyed by configuration PID and drops symptoms whose resource name any
 * filter includes, returning null for them rather than throwing. The constructor registers this
 * object as a managed service factory, whose updated calls add or refresh map entries, and as the
 * CLI admin and symptom-filter service. createFilter and updateFilter look for a filter with the
 * same begin name, end name, OS type and platform before writing a Configuration Admin record. The
 * map is a synchronized map, so the synchronized(filters) blocks share its monitor, while
 * listFilters instead takes a separate ReentrantLock.
 */
package com.ibm.esa.monitor.impl.symptom;

import com.ibm.esa.config.IManagedServiceFactory;
import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.symptom.IResourceFilterAdminCLI;
import com.ibm.esa.monitor.symptom.IResourceFilterCLI;
import com.ibm.esa.monitor.utils.EqualsHelper;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;
import com.ibm.esa.monitor.utils.SimpleDictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * 
 * The resource filter service.
 * 
 */
public class ResourceFilterService implements ISymptomFilter,
		IManagedServiceFactory, IResourceFilterAdminCLI {

	private BundleContext context;
	private ServiceRegistration serviceReg;
	private ConfigurationAdmin configAdmin;
	private ServiceTracker configTracker;
	private ServiceRegistration factoryReg;
	protected boolean alive;

	/**
	 * Collections.synchronizedMap locks on the returned map itself, so the synchronized(filters)
	 * blocks and single map calls exclude each other.
	 */
	private Map<String, IResourceFilterCLI> filters;
	private static Log logger = LogFactory.getLog(ResourceFilterService.class);
	/**
	 * Taken only by listFilters, so it orders listFilters calls against each other but not against
	 * code that locks the map.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	public ResourceFilterService(BundleContext context, ConfigurationAdmin cm) {
		this.context = context;
		this.configAdmin = cm;

		alive = true;
		filters = Collections.synchronizedMap(new HashMap());

		// Both registrations are kept so close can unregister them; alive and the map are set
		// first because the framework may call updated once the factory is registered.
		factoryReg = registerManagedServiceFactory();
		serviceReg = registerServices();

	}

	/**
	 * alive goes false first, so later updated() calls are ignored. The registrations are nulled
	 * so a second close() does nothing.
	 */
	public synchronized void close() {
		alive = false;
		if (factoryReg != null) {
			factoryReg.unregister();
			factoryReg = null;
		}
		if (serviceReg != null) {
			serviceReg.unregister();
			serviceReg = null;
		}
	}

	/**
	 * Publishes a single registration under both interfaces with ranking 2000.
	 */
	private ServiceRegistration registerServices() {
		Hashtable p = new Hashtable();
		p.put(Constants.SERVICE_RANKING, new Integer(2000));
		p.put(Constants.SERVICE_VENDOR, "IBM");
		p.put(Constants.SERVICE_DESCRIPTION,
				"ESA Resource Filter Admin Service 1.0 - IBM Implementation");
		return context.registerService(new String[] {
				IResourceFilterAdminCLI.class.getName(),
				ISymptomFilter.class.getName() }, this, p);
	}

	private ServiceRegistration registerManagedServiceFactory() {
		Hashtable p = new Hashtable();
		p.put(Constants.SERVICE_VENDOR, "IBM");
		p.put(Constants.SERVICE_DESCRIPTION,
				"ESA Resource Filter Admin Service 1.0 - IBM Implementation");
		p.put(Constants.SERVICE_RANKING, new Integer(2000));
		// This is the factory PID that createFilter passes to createFactoryConfiguration, so
		// configurations created there carry the PID this registration advertises.
		p.put(Constants.SERVICE_PID, "com.ibm.esa.ResourceFiltersFactory");
		return context.registerService(IManagedServiceFactory.class.getName(),
				this, p);
	}

	/**
	 * Holding the map monitor, returns null after a warning when another filter has the same
	 * range, OS type and platform. Otherwise it creates a factory configuration and builds the
	 * returned ResourceFilterCLI without adding it to the map. Finally it writes the properties;
	 * an IOException from that write propagates.
	 */
	public IResourceFilterCLI createFilter(Dictionary properties)
			throws IOException {

		checkAlive();

		ResourceFilterCLI newFilter = null;
		synchronized (filters) {
			String beginName = (String) properties
					.get("resource.filter.begin.name");

			String endName = (String) properties
					.get("resource.filter.end.name");

			String ostype = (String) properties
					.get("resource.filter.os");

			String platform = (String) properties
					.get("resource.filter.platform");

			ResourceFilterCLI dupFilter = checkForDuplicates(null, beginName,
					endName, ostype, platform);

			if (dupFilter != null) {
				logger.warn("Error: Duplicate filter");
				return null;
			}

			Configuration config = configAdmin
					.createFactoryConfiguration("com.ibm.esa.ResourceFiltersFactory");
			String pid = config.getPid();
			newFilter = new ResourceFilterCLI(this, pid, properties);
			config.update(properties);
		}
		return newFilter;
	}

	/**
	 * The configuration is deleted and the entry removed while holding the map monitor, and the
	 * entry goes only if the delete succeeds. False is returned on IOException and when no
	 * configuration has the pid.
	 */
	public boolean deleteFilter(IResourceFilterCLI filter) {
		checkAlive();
		ResourceFilterCLI impl = (ResourceFilterCLI) filter;
		String pid = impl.getPid();

		Configuration config = getFilterConfig(pid);
		if (config != null) {
			try {
				synchronized (filters) {
					config.delete();
					filters.remove(pid);
				}
				return true;
			} catch (IOException e) {
				logger.warn("Could not delete config");
				return false;
			}
		} else {
			logger.warn("Could not file config: " + pid);
			return false;
		}
	}

	/**
	 * Returns the ResourceFilter given its filterId.
	 */
	public IResourceFilterCLI getFilter(String filterId) {
		// A null id throws. Otherwise a copy of the values is scanned for a matching pid,
		// returning null when none matches; this call also works after close.
		if (filterId == null) {
			throw new IllegalArgumentException();
		}

		Collection<IResourceFilterCLI> c = null;
		synchronized (filters) {
			c = new ArrayList<IResourceFilterCLI>(filters.values());
		}
		Iterator<IResourceFilterCLI> i = c.iterator();
		while (i.hasNext()) {
			ResourceFilterCLI rf = (ResourceFilterCLI) i.next();
			if (filterId.equals(rf.pid)) {
				return rf;
			}
		}
		return null;
	}

	/**
	 * Returns null, not an empty array, when nothing matches or the map is empty. With a filter
	 * string, the keys are copied and each value is looked up again, skipping keys whose entry has
	 * since been removed. An invalid string throws InvalidSyntaxException, with the lock released
	 * by the finally block.
	 */
	public IResourceFilterCLI[] listFilters(String filterString) throws InvalidSyntaxException 
	{
		IResourceFilterCLI[] result = null;
		
		checkAlive();

		List<IResourceFilterCLI> list = new ArrayList<IResourceFilterCLI>();

		this.lock.lock();
		
		try {
			if (filterString != null) {
				Filter filter = context.createFilter(filterString);

				for (Object key : new ArrayList(this.filters.keySet())) {
					ResourceFilterCLI resourcefilter = (ResourceFilterCLI) this.filters.get(key);

					if ((resourcefilter != null) && (resourcefilter.match(filter))) {
						list.add(resourcefilter);
					}
				}
			} else
				list.addAll(this.filters.values());

			if (!list.isEmpty()) {
				result = (IResourceFilterCLI[]) list.toArray(new ResourceFilterCLI[0]);
				list.clear();
			}
		} finally {
			this.lock.unlock();
		}
		
		return result;
	}

	/**
	 * Updates the filter.
	 */
	public boolean updateFilter(IResourceFilterCLI filter, Dictionary properties)
			throws IOException {

		checkAlive();

		ResourceFilterCLI impl = (ResourceFilterCLI) filter;
		String pid = impl.getPid();

		// The duplicate check passes this pid as the filter id, so a filter whose id equals it is
		// not counted. The map entry only changes when updated is later called with the new
		// properties.
		Configuration config = getFilterConfig(pid);
		if (config != null) {

			synchronized (filters) {
				String beginName = (String) properties
						.get("resource.filter.begin.name");
				String endName = (String) properties
						.get("resource.filter.end.name");

				String ostype = (String) properties
						.get("resource.filter.os");
				String platform = (String) properties
						.get("resource.filter.platform");

				ResourceFilterCLI dupFilter = checkForDuplicates(pid, beginName, endName, ostype, platform);

				if (dupFilter != null) {
					logger.warn("Duplicate filter");
					return false;
				}

				config.update(properties);
			}
			return true;
		}

		logger.warn("Could not obtain config.");
		return false;
	}

	/**
	 * Does nothing, so map entries are removed only through deleteFilter.
	 */
	public void deleted(String pid) {
	}

	public String getName() {
		return "ESA Resource Filter Admin Service 1.0 - IBM Implementation";
	}

	/**
	 * Ignored after close. An unknown PID gets a new ResourceFilterCLI over a SimpleDictionary
	 * built from the properties, while a known one has its properties replaced. This is the only
	 * method that adds map entries.
	 */
	public void updated(String pid, Dictionary properties)
			throws ConfigurationException {

		if (!alive) {
			return;
		}

		synchronized (filters) {
			ResourceFilterCLI filter = (ResourceFilterCLI) this.filters
					.get(pid);
			if (filter == null) {
				Dictionary p = new SimpleDictionary(properties);
				filter = new ResourceFilterCLI(this, pid, p);
				filters.put(pid, filter);
			} else {
				filter.setProperties(properties);
			}
		}

	}

	/**
	 * Filters the symptom in question.
	 */
	public Symptom filterSymptom(Symptom symptom) {
		String resourceName = symptom.getResourceName();

		// A symptom without a resource name always passes through unchanged.
		if (resourceName == null) {
			return symptom;
		}

		Collection<IResourceFilterCLI> c = null;
		synchronized (filters) {
			c = new ArrayList<IResourceFilterCLI>(filters.values());
		}

		Iterator<IResourceFilterCLI> i = c.iterator();

		// Scans a copy of the filters; the first one that includes the name makes the method
		// return null, which is how a filtered symptom is signalled.
		while (i.hasNext()) {
			ResourceFilterCLI rf = (ResourceFilterCLI) i.next();
			if (rf.isIncluded(resourceName)) {
				// Symptom filtered
				return null;

			}
		}

		return symptom;

	}

	/**
	 * Guards the admin calls except getFilter; throws IllegalStateException once close has run.
	 */
	protected void checkAlive() {
		if (!alive) {
			throw new IllegalStateException("ESA Resource Filter Admin has been unregistered");
		}
	}

	/**
	 * Queries Configuration Admin with a service.pid filter built from the id; any exception is
	 * logged and yields null, as does an empty result.
	 */
	private Configuration getFilterConfig(String filterId) {

		// Return the configuration, given that configuration of passed filterId
		// exists; otherwise return null
		Configuration[] configs = null;

		try {
			configs = configAdmin
					.listConfigurations("(service.pid=" + filterId + ")");
		} catch (Exception e) {
			logger.warn("Unexpected error obtaining filter " + filterId);
		}

		if (configs != null && configs.length > 0) {
			return configs[0]; // since there would only be 1 entry as we
			// queried using the filterId PID, we return
			// that configuration.
		}
		return null;
	}

	/**
	 * Returns another filter with the same range, OS type and platform, or
	 * null if there is none.
	 */
	private ResourceFilterCLI checkForDuplicates(String filterId, String beginName, String endName, String ostype, String platform) 
	{
		Collection<IResourceFilterCLI> c = null;
		synchronized (filters) {
			c = new ArrayList<IResourceFilterCLI>(filters.values());
		}
		Iterator<IResourceFilterCLI> i = c.iterator();
		while (i.hasNext()) {
			ResourceFilterCLI that = (ResourceFilterCLI) i.next();
			// Values are compared null-safely. The id test lets createFilter pass null for a new
			// filter and lets updateFilter pass the pid being updated so that filter does not
			// clash with itself.
			if (EqualsHelper.equalsAllowNull(that.getBeginName(), beginName)
					&& EqualsHelper.equalsAllowNull(that.getEndName(), endName)
					&& EqualsHelper.equalsAllowNull(that.getOSType(), ostype)
					&& EqualsHelper.equalsAllowNull(that.getPlatform(), platform)
					&& !EqualsHelper.equalsAllowNull(that.getFilterId(), filterId)
					) 
			{
				return that; // duplicate found
			}
		}
		return null;
	}

}
