/*
 * Tracks IMonitoredSystemFilter services and is itself one: filterSystem passes a system's
 * properties through every tracked filter in ascending rank order. Each filter receives the
 * previous filter's output. A null result ends the chain and tells the caller the system is
 * rejected, while having no filters at all lets the properties through unchanged. The constructor
 * opens the tracker at once.
 */
package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IMonitoredSystemFilter;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.utils.RankComparator;
import com.ibm.esa.monitor.utils.SimpleDictionary;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

class SystemFilterTracker extends ServiceTracker implements IMonitoredSystemFilter {
	
	/**
	 * The copyright notice.
	 */
	private static final String COPYRIGHT = "(C) Copyright Acme 2006."; //$NON-NLS-1$
	
	public SystemFilterTracker(BundleContext context) {
		super(context, IMonitoredSystemFilter.class.getName(), null);
		logger.setLevel(LogFactory.getJavaLogLevel());
		open();
	}
	
	@Override
	public Dictionary filterSystem(Dictionary properties, boolean existing) {
		// The chain works on a new SimpleDictionary built from the input, not on the input itself.
		Dictionary dict = new SimpleDictionary(properties);
		ServiceReference[] references = getServiceReferences();
		if (references == null || references.length == 0) {
			logger.log(Level.WARNING, Messages.monsystem_nosysfilters);
			AuditLogManager.log("da_monsystem_nosysfilters"); //$NON-NLS-1$
			return dict; // default is no filtering
		}
		Arrays.sort(references, RankComparator.ASCENDING);
		// The dict != null test stops the loop at the first filter that rejects the system.
		for (int i = 0; dict != null && i < references.length; i++) {
			ServiceReference locator = references[i];
			IMonitoredSystemFilter service = (IMonitoredSystemFilter) getService(locator);
			if (service != null) {
				// A filter that throws is logged and skipped, and dict keeps the previous filter's
				// output.
				try {
					dict = service.filterSystem(dict, existing);
				} catch (Throwable t) {
					logger.log(Level.WARNING, NLS.bind(Messages.monsystem_sysfilter_error, t));
				}
			} // else already gone
		}
		return dict;
	}
	
	
	public static final Logger logger = Logger.getLogger(SystemFilterTracker.class.getName());
	
	/**
	 * Standard serial version id field
	 */
	static final long serialVersionUID = 10000L;
}
