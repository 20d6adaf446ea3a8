/*
 * Sends heartbeats for one monitored system, either on demand through sendHeartbeat or when the
 * inherited MonitoringService calls doInvoke. Each heartbeat carries the system's "system.id"
 * property and this class's PID. It is handed to whichever IHeartbeatReporter is registered at
 * that moment, looked up through HeartbeatActivator.context. sendHeartbeat logs a failure, audits
 * it when the service is activated, and rethrows it, while doInvoke turns a failure into return
 * code -1.
 */
package com.ibm.esa.monitor.impl.heartbeat;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.heartbeat.Heartbeat;
import com.ibm.esa.heartbeat.HeartbeatException;
import com.ibm.esa.heartbeat.IHeartbeatReporter;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IHeartbeatMonitoringService;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.impl.monitor.MonitoringService;
import com.ibm.esa.monitor.provider.IProvider;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class HeartbeatMonitoringService extends MonitoringService implements IHeartbeatMonitoringService {

	public static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$

	private static final Logger logger = Logger.getLogger(HeartbeatMonitoringService.class.getName());

	public static final String PID = "com.ibm.esa.monitor.HeartbeatService"; //$NON-NLS-1$

	public HeartbeatMonitoringService(HeartbeatProfile configProfile, ServiceReference systemRef, ServiceReference providerRef) {
		super(configProfile, systemRef, providerRef);

		logger.setLevel(LogFactory.getJavaLogLevel());
	}

	public void sendHeartbeat() throws HeartbeatException {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(NLS.bind(Messages.heartbeat_manual, this));
		}

		// systemRef is inherited, and a missing property yields a null id that is passed along
		// unchanged.
		String systemId = (String) systemRef.getProperty("system.id"); //$NON-NLS-1$
		Heartbeat heartbeat = new Heartbeat(systemId, PID);

		try {
			submitHeartbeat(systemId, heartbeat);
		}
		catch (HeartbeatException e) {
			logger.warning(e.getMessage());
			// The warning is always logged, but the audit entry is written only while the service
			// is activated.
			if (activated) {
				AuditLogManager.log("da_heartbeat_service_comm_error", e.getMessage()); //$NON-NLS-1$
			}
			throw e;
		}
	}

	@Override
	protected int doInvoke(IProvider provider, String task, Dictionary parms) {
		Calendar lastCompletionTime = super.getLastCompletionTime();

		// only the first invocation is logged
		if (logger.isLoggable(Level.FINE)) {
			// lastCompletionTime is null until a run has completed, so the FINE message appears
			// only for the first invocation.
			if (lastCompletionTime == null) {
				logger.log(Level.FINE, NLS.bind(Messages.heartbeat_auto, this));
			}
		}

		// rc stays -1 when the service is not activated or sending throws, and becomes 0 only
		// after the reporter accepts the heartbeat.
		int rc = -1;
		if (activated) {
			try {
				sendHeartbeat();
				rc = 0;
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, NLS.bind(Messages.heartbeat_service_provider_error, provider, e));
				AuditLogManager.log("da_heartbeat_service_provider_error", new Object[] { provider, e }); //$NON-NLS-1$
			}
		}
		return rc;
	}

	private int submitHeartbeat(String systemId, Heartbeat hb) throws HeartbeatException {
		// Requires the activator to be started, because the context is null before start and after
		// stop.
		BundleContext ctx = HeartbeatActivator.context;
		ServiceReference ref = ctx.getServiceReference(IHeartbeatReporter.class.getName());
		if (ref == null) {
			// With no reporter registered this throws, so the heartbeat counts as not sent.
			throw new HeartbeatException(NLS.bind(Messages.heartbeat_reporter_unavailable, systemId, hb));
		}
		try {
			IHeartbeatReporter reporter = (IHeartbeatReporter) ctx.getService(ref);
			reporter.reportHeartbeat(hb);
			return 0;
		}
		finally {
			// The finally block balances getService with ungetService even when reportHeartbeat
			// throws.
			ctx.ungetService(ref);
		}
	}
}
