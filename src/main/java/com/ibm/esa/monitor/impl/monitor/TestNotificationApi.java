/*
 * Registers itself at construction as an IApiProvider that advertises sendTestNotification. Any
 * command it receives sends a test notification about the system with ID "PrimarySystem" and
 * returns the send result under "result". close unregisters the service and clears alive, after
 * which executeCommand throws IllegalStateException.
 */
package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.apiservice.IApiProvider;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.utils.MonitoredSystemTracker;
import com.ibm.esa.notification.NotificationManager;
import com.ibm.esa.notification.NotificationSNMPInfo;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class TestNotificationApi implements IApiProvider {
	
	/**
	 * The copyright notice.
	 */
	private static final String COPYRIGHT = "(C) Copyright Acme 2006."; //$NON-NLS-1$

	private final BundleContext context;
	private ServiceRegistration registration;
	private boolean alive;

	private static final String TEST_NOTIF_CMD = "sendTestNotification"; //$NON-NLS-1$
	
	/**
	 * The constructor.  Instantiate and register the IApiProvider service.
	 * 
	 * @param context the bundle context
	 */
	public TestNotificationApi(BundleContext context) {
		logger.setLevel(LogFactory.getJavaLogLevel());
		this.context = context;
		alive = true;
		// These properties describe the provider and list the one command it supports.
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put("service.vendor", "Acme"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("service.description", Messages.testnotif_service_description); //$NON-NLS-1$
		props.put("api.supported.commands", TEST_NOTIF_CMD); //$NON-NLS-1$
		registration = context.registerService(IApiProvider.class.getName(), this, props);	 
	}

	/**
	 * Unregister the IApiProvider service.
	 */
	public synchronized void close() {
		alive = false;
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	/**
	 * The command, args and locale are not read. The call blocks on rc.get until the send
	 * completes, and any exception from it propagates to the caller.
	 */
	public Dictionary executeCommand(String command, Dictionary args, String locale) throws Exception {
		checkAlive();
		NotificationSNMPInfo info = MonitoredSystemTracker.createNotificationInfoBySystemId(context, "PrimarySystem"); //$NON-NLS-1$
		info.setIbmSaEventType(10);
		info.setIbmSaEventDesc(Messages.testnotif_test_event_desc);
		Future<Integer> rc = NotificationManager.sendNotification(0, Messages.testnotif_test_subject, Messages.testnotif_notification_message, info);
		Integer result = rc.get();
		Hashtable<String, Integer> table = new Hashtable<String, Integer>();
		table.put("result", result); //$NON-NLS-1$
		return table;
	}

	/**
	 * Fails fast for any call made after close.
	 */
	protected void checkAlive() {
		if (!alive)
			throw new IllegalStateException(Messages.testnotif_unregistered_exception);
	}

	public static final Logger logger = Logger.getLogger(TestNotificationApi.class.getName());
	
	/**
	 * Standard serial version id field
	 */
	static final long serialVersionUID = 10000L;
}
