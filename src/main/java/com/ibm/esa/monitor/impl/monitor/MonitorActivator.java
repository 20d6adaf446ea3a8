package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle activator. It tracks the IConfigurationAdmin service to create the MonitoredSystemAdmin,
 * and builds the MonitorConfiguration in a delayed background job.
 */
public class MonitorActivator implements BundleActivator, ServiceTrackerCustomizer {

  private static final String COPYRIGHT = "(C) Copyright Example Corp. 2006.";
  /**
   * The bundle context.
   */
  protected BundleContext context;

  /**
   * The registry manager used to store and restore data in the persistent
   * registry.
   */
  protected MonitorStore store;

  /**
   * The monitored system administrator.
   */
  protected MonitoredSystemAdmin systemAdmin;

  /**
   * The configuration manager.
   */
  protected MonitorConfiguration configuration;

  /**
   * The prereq tracker.
   */
  private ServiceTracker prereqTracker;

  /**
   * The configuration manager tracker
   */
  private ServiceTracker configTracker;

  /**
   * The tracked configuration admin
   */
  private ConfigurationAdmin configAdmin;

  private TestNotificationApi testNotifyApi;

  /**
   * The delayed job that creates the configuration.
   */
  private Job startJob;

  /**
   * Constructs a monitor data collection activator.
   */
  public MonitorActivator() {
    logger.setLevel(LogFactory.getJavaLogLevel());
  }

  /**
   * Performs common activation. In particular, it opens the persistent
   * configuration cache and monitoring manager.
   * @throws Exception if there is a fatal error during activation
   * @see org.osgi.framework.BundleActivator#start(BundleContext)
   */
  public void start(BundleContext context) throws Exception {
    this.context = context;
    // Create the registry manager
    store = new MonitorStore(context);
    testNotifyApi = new TestNotificationApi(context);
    // Start tracking the configuration manager
    configTracker = new ServiceTracker(context,IConfigurationAdmin.class.getName(), this);
    configTracker.open();

    // Initialize the monitor in a background job after a short delay.
    startJob = new Job("MonitorActivator") {
      // Loads the store before creating the configuration. Any failure is only logged, and the job
      // always reports OK status.
      protected IStatus run(IProgressMonitor progressMonitor) {
        try {
          store.load();
          startMonitor();
        } catch (Exception e) {
          logger.log(Level.SEVERE, NLS.bind(Messages.monitor_start_error, e));
        }
        return Status.OK_STATUS;
      }
    };
    startJob.setPriority(Job.SHORT);
    // Runs 1000 ms after start, so start returns without waiting for the store load.
    startJob.schedule(1000L);
  }

  /**
   * Performs common deactivation. In particular, it closes the persistent
   * configuration cache and monitoring manager.
   * @throws Exception if there is a serious error during deactivation
   * @see org.osgi.framework.BundleActivator#stop(BundleContext)
   */
  public void stop(BundleContext context) throws Exception {
    // A start job that has not run is dropped; one that is running is waited for, so the
    // configuration it creates is closed below.
    if (startJob != null) {
      startJob.cancel();
      startJob.join();
      startJob = null;
    }
    // Stop using the service.
    if (configuration != null) {
      configuration.close();
      configuration = null;
    }
    // Shutdown order: configuration first, then the admin tracker, system admin, prereq tracker
    // and notification API, with the store closed last. Each is nulled so a repeated stop skips
    // it.
    if (configTracker != null) {
      configTracker.close();
      configTracker = null;
    }
    if(systemAdmin!=null){
      systemAdmin.close();
      systemAdmin=null;
    }
    if (prereqTracker != null) {
      prereqTracker.close();
      prereqTracker = null;
    }
    if (testNotifyApi !=null) {
      testNotifyApi .close();
      testNotifyApi =null;
    }
    if (store != null) {
      store.close();
      store = null;
    }
    this.context = null;
  }

  /**
   * Performs activation kick off by creating the monitor configuration.
   */
  protected void startMonitor() {
    configuration = new MonitorConfiguration(context);
  }

  /**
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
   */
  public Object addingService(ServiceReference reference) {
    // Only the first configuration admin seen is used. Returning null leaves any further ones
    // untracked.
    if (configAdmin == null) {
      configAdmin = (ConfigurationAdmin) context.getService(reference);
      systemAdmin=new MonitoredSystemAdmin(this,configAdmin);
      return configAdmin;
    }
    return null;
  }

  /**
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference,
   *      java.lang.Object)
   */
  public void modifiedService(ServiceReference reference, Object service) {
    // Don't care
  }

  /**
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference,
   *      java.lang.Object)
   */
  public void removedService(ServiceReference reference, Object service) {
    // The system admin is closed only when the admin in use goes away. The reference is released
    // in every case.
    if (configAdmin == service) {
      configAdmin = null;
      systemAdmin.close();
    }
    context.ungetService(reference);
  }
  /**
   * Log for the monitoring service activator.
   */
  public static final Logger logger = Logger.getLogger(MonitorActivator.class.getName());
  /**
   * Serial version identifier.
   */
  static final long serialVersionUID = 10000L;

}
