/*
 * Evaluates one configured system: its properties pass through the system filter chain, get merged
 * back with the original values, and gain normalized system.eligible and system.enable entries.
 * The result is then added to or updated in MonitorConfiguration, depending on existing. A
 * rejection by the filter chain is logged as severe and audited, and nothing is added or updated.
 * The eligibility written here is what ServiceProfile's default systems filter selects on.
 */
package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

public class UpdateProcessor implements Runnable {
	
	/**
	 * The copyright notice.
	 */
	private static final String COPYRIGHT = "(C) Copyright Acme 2006."; //$NON-NLS-1$
	
	private final MonitorConfiguration config;
	private final String pid;
	private final Dictionary properties;
	private final boolean existing;
	private final boolean isPrimary;
	
	public UpdateProcessor(MonitorConfiguration config, String pid, Dictionary properties, boolean existing) {
		this.config = config;
		this.pid = pid;
		this.properties = properties;
		this.existing = existing;
		// Being the primary system changes only which rejection message and audit entry are
		// written.
		this.isPrimary = "com.ibm.esa.monitor.PrimarySystem".equals(pid); //$NON-NLS-1$
		logger.setLevel(LogFactory.getJavaLogLevel());
	}

	@Override
	public void run() {
		logger.finer("SystemProcessor.run() - " + pid); //$NON-NLS-1$
		Dictionary props = probe(properties);
		// A null result from the filter chain means some filter rejected the system.
		if (props == null) {
			// Candidate disallowed
			if (isPrimary) {
				logger.log(Level.SEVERE, NLS.bind(Messages.monitor_primary_system_filtered_out, pid));
				AuditLogManager.log("da_monitor_primary_system_filtered_out", pid); //$NON-NLS-1$
			} else {
				logger.log(Level.SEVERE, NLS.bind(Messages.monitor_system_filtered_out, pid));
				AuditLogManager.log("da_monitor_system_filtered_out", pid); //$NON-NLS-1$
			}
			if (!existing) {
				logger.log(Level.FINE, "\tCandidate denied"); //$NON-NLS-1$
			} else {
				logger.log(Level.FINE, "\tDeactivating system"); //$NON-NLS-1$
			}
			return;
		}
		// Original values overwrite filter output under the same key. If a filter sets
		// system.eligible to 2 but the original has 0, the merged value is 0.
		props = merge(props, properties);
		  
		logger.log(Level.FINE, "\tChecking eligibility ..."); //$NON-NLS-1$
		Integer eligibility = getEligibility(props);
		if (ELIGIBLE.equals(eligibility)) {
			logger.log(Level.FINE, "\tSuspect is eligible"); //$NON-NLS-1$
		} else {
			logger.log(Level.FINE, "\tSuspect is not eligible"); //$NON-NLS-1$
		}
		logger.log(Level.FINE, "\tChecking enable ..."); //$NON-NLS-1$
		Boolean enable = getEnable(props);
		if (Boolean.TRUE.equals(enable)) {
			logger.log(Level.FINE, "\tSuspect is enabled"); //$NON-NLS-1$
		} else {
			logger.log(Level.FINE, "\tSuspect is not enabled"); //$NON-NLS-1$
		}
		// These puts replace any wrongly typed values with the computed ones before the system is
		// stored.
		props.put("system.eligible", eligibility); //$NON-NLS-1$
		props.put("system.enable", enable); //$NON-NLS-1$
		if (!existing) {
			config.addSystem(pid, props);
		} else {
			config.updateSystem(pid, props);
		}
	}
	
	private Dictionary probe(Dictionary properties) {
		if (!existing) {
			logger.log(Level.FINE, "\tProbing candidate ..."); //$NON-NLS-1$
		} else {
			logger.log(Level.FINE, "\tReprobing system ..."); //$NON-NLS-1$
		}
		return config.systemFilterTracker.filterSystem(properties, existing);
	}
	
	/**
	 * An Integer system.eligible is returned as it is. Otherwise the system is ELIGIBLE only when
	 * manufacturer, model and serial are all non-blank; a serial of "  " trims to empty and gives
	 * INDETERMINABLE.
	 */
	private Integer getEligibility(Dictionary props) {
		Object eligibleProperty = props.get("system.eligible"); //$NON-NLS-1$
		if (eligibleProperty != null) {
			if (eligibleProperty instanceof Integer) {
				return (Integer) eligibleProperty;
			}
			logger.log(Level.WARNING, "Eligibility not an Integer, ignored"); //$NON-NLS-1$
		} // else no eligibility property exists
		String manufacturer = safeGet(props, "system.manufacturer"); //$NON-NLS-1$
		String model = safeGet(props, "system.model"); //$NON-NLS-1$
		String serial = safeGet(props, "system.serial"); //$NON-NLS-1$
		if (!isValid(manufacturer)) {
			logger.log(Level.FINE, NLS.bind(Messages.monitor_system_ineligible_missing_manufacturer, pid));
		} else if (!isValid(model)) {
			logger.log(Level.FINE, NLS.bind(Messages.monitor_system_ineligible_missing_model, pid));
		} else if (!isValid(serial)) {
			logger.log(Level.FINE, NLS.bind(Messages.monitor_system_ineligible_missing_serial, pid));
		} else {
			logger.log(Level.FINE, NLS.bind(Messages.monitor_system_eligible, pid));
			return ELIGIBLE;
		}
		return INDETERMINABLE;
	}
	
	/**
	 * Only a Boolean is honored; a missing or wrongly typed value falls back to DEFAULT_ENABLE,
	 * which is TRUE.
	 */
	private Boolean getEnable(Dictionary props) {
		Object enableProperty = props.get("system.enable"); //$NON-NLS-1$
		if (enableProperty != null) {
			if (enableProperty instanceof Boolean) {
				return (Boolean) enableProperty;
			}
			logger.log(Level.WARNING, "Enable not a Boolean, ignored"); //$NON-NLS-1$
		} // else no enable property exists
		return DEFAULT_ENABLE;
	}
	
	/**
	 * Modifies target in place and returns it, with source winning on duplicate keys.
	 */
	private static Dictionary merge(Dictionary target, Dictionary source) {
		Enumeration e = source.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			target.put(key, source.get(key));
		}
		return target;
	}
	
	private static void show(String caption, Dictionary props) {
		System.out.println("^^^^^^ " + caption); //$NON-NLS-1$
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			System.out.println("\t" + key + " = " + props.get(key)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * A property of any type other than String reads as null, so it counts as missing.
	 */
	private static String safeGet(Dictionary d, String property) {
		try {
			return (String) d.get(property);
		} catch (ClassCastException e) {
			// ignore bad properties
		}
		return null;
	}
	
	private static boolean isValid(String s) {
		if (s == null || "".equals(s.trim()))
			return false;
		return true;
	}
	
	private static final Integer INDETERMINABLE = new Integer(0);
	private static final Integer INELIGIBLE = new Integer(1);
	/**
	 * Package visible because ServiceProfile builds its default systems filter from it.
	 */
	static final Integer ELIGIBLE = new Integer(2);
	private static final Boolean DEFAULT_ENABLE = Boolean.TRUE;
	
	public static final Logger logger = Logger.getLogger(UpdateProcessor.class.getName());

	/**
	 * Standard serial version id field
	 */
	static final long serialVersionUID = 10000L;
}
