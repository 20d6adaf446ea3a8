/*
 * Heartbeat version of ServiceProfile, built from the HeartbeatConfiguration's bundle context, a
 * pid and the profile properties. For each system and provider pairing that the base class asks
 * for, it creates a HeartbeatMonitoringService.
 */
package com.ibm.esa.monitor.impl.heartbeat;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.monitor.MonitoringService;
import com.ibm.esa.monitor.impl.monitor.ServiceProfile;

import java.util.Dictionary;
import java.util.logging.Logger;

import org.osgi.framework.ServiceReference;

public class HeartbeatProfile extends ServiceProfile {
	private final static String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$

	public final static Logger logger = Logger.getLogger(HeartbeatProfile.class.getName());

	public HeartbeatProfile(HeartbeatConfiguration configuration, String pid, Dictionary properties) {
		super(configuration.context, pid, properties);
		logger.setLevel(LogFactory.getJavaLogLevel());
	}

	@Override
	protected String getProvidersFilter(Dictionary parms) {
		return null;
	}

	@Override
	protected MonitoringService createAssociation(ServiceReference systemRef, ServiceReference providerRef) {
		return new HeartbeatMonitoringService(this, systemRef, providerRef);
	}

}
