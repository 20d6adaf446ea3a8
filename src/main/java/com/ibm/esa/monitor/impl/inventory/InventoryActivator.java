package com.ibm.esa.monitor.impl.inventory;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IMonitoringService;
import com.ibm.esa.monitor.impl.Messages;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 *   Bundle activator for the inventory monitoring service bundle.
 *   This class is responsible for implementing the
 *   standard life cycle methods defined by the
 *   <code>BundleActivator</code> interface.
 *   It is also responsible for creating the default
 *   profile configurations for the inventory service.
 *
 */
public class InventoryActivator 
implements BundleActivator, ServiceTrackerCustomizer {

  /**
   *  Constructs a bundle activator for the inventory monitoring
   *  service bundle.
   *
   */
  public InventoryActivator() {
    // The logger is static, so every new instance resets the shared level to whatever LogFactory
    // reports.
    logger.setLevel(LogFactory.getJavaLogLevel());
  }
  
  /**
   *   Bundle start interface method.
   *
   */
  public void start(BundleContext context) throws Exception {
    // The failure handler and the factory both register OSGi services in their constructors, so
    // those services are live as soon as start reaches each line.
    this.context = context;
    //
    // Create the listener to handle failure events
    // from the communicator.
    // 
    failureHandler = new InventoryFailurePolicy(context);
    //
    // Create the managed service factory object
    //
    config = new InventoryConfiguration(context);

    configTracker = new ServiceTracker(context, IConfigurationAdmin.class.getName(), this);
    configTracker.open();
  }

  /**
   *   Bundle stop interface method.
   *
   */
  public void stop(BundleContext context) throws Exception {
    // Resources are released in reverse order of setup. Each field is nulled after closing, so a
    // second stop skips what is already released.
    if (configTracker != null) {
      configTracker.close();
      configTracker = null;
    }
    if (config != null) {
      config.close();
      config = null;
    }
    if (failureHandler != null) {
      failureHandler.close();
      failureHandler = null;
    }
    this.context = null;
  }
  
  /**
   *** Tracks the Configuration admin service as it registers
   **/
  public Object addingService(ServiceReference reference) {
    // The tracker is closed on the first ConfigurationAdmin it sees, so the default profiles are
    // set up at most once per tracker.
    configTracker.close();
    
    // Stays null if the listing throws, and that also leads to the defaults being created below.
    Configuration[] loops = (Configuration[])null;
    ConfigurationAdmin ca = 
      (ConfigurationAdmin)context.getService(reference);
    //
    // Get the list of currently defined configurations
    //
    try {
      // ConfigurationAdmin returns null, not an empty array, when no configuration matches the
      // filter.
      loops = ca.listConfigurations("(service.factoryPid=" +      
                                    InventoryConfiguration.
                                    INVENTORYSERVICEFACTORY_PID + ")");
    } catch (Exception e) { 
      logger.log(Level.SEVERE, 
	              NLS.bind(Messages.inventory_service_list_configs, e));
      AuditLogManager.log("da_inventory_service_list_configs", e);
    }
    // Defaults are created only when no inventory profile exists yet or the listing failed, so
    // existing profiles are not recreated.
    if (loops == null) {
      Calendar now = Calendar.getInstance();

      // All profiles share one start time, and the last argument offsets activation in minutes:
      // now plus 10, 11, 13 and 15 minutes. The collections therefore do not all begin together.
      update(ca, createDefaultProfile("DefaultSystemMetrics", 
                                      IMonitoringService.SYSTEM_METRICS_INVENTORY_SERVICE, 
                                      now, 
                                      4, 
                                      10));

      update(ca, createDefaultProfile("DefaultHardwareInventory", 
                                      IMonitoringService.HARDWARE_INVENTORY_SERVICE, 
                                      now, 
                                      4, 
                                      11));
      
      update(ca, createDefaultProfile("DefaultSoftwareInventory", 
                                      IMonitoringService.SOFTWARE_INVENTORY_SERVICE, 
                                      now, 
                                      4, 
                                      13));

      // Calendar.DAY_OF_MONTH has the value 5, and it is passed as the interval units where the
      // other profiles pass 4.
      update(ca, createDefaultProfile("DefaultSystemConfigInventory", 
                                      IMonitoringService.SYSTEM_CONFIG_INVENTORY_SERVICE, 
                                      now, 
                                      Calendar.DAY_OF_MONTH,
                                      15));
      
      // This must come after the four profiles above, because set() changes the shared Calendar
      // and createDefaultProfile copies it only at call time. Year, month and date become 1, 2 and
      // 5, with month counted from zero. The hour is 1 to 3 and the minute is 1 to 59.
      Random r = new Random();
      // year, month, date, hour of day, minute
      now.set(1, 2, 5, r.nextInt(3)+1, r.nextInt(59)+1);
      
      // Activates 12 minutes after the randomized time set above.
      update(ca, createDefaultProfile("DefaultPerformanceMgt", 
                                      "com.ibm.esa.PerformanceManagement",
                                      now, 
                                      4, 
                                      12));
      
    }
    // The tracker later hands this object back to removedService.
    return ca;
}

  
  /**
   * Creates a new factory configuration with the given properties.
   **/
  protected void update(ConfigurationAdmin ca, Dictionary props) {
    // Each call creates a new factory configuration with a generated PID. A failure is logged and
    // audited but not rethrown, so the caller goes on with the next profile.
    try {
      Configuration c = 
        ca.createFactoryConfiguration(InventoryConfiguration.
                      INVENTORYSERVICEFACTORY_PID);
      c.update(props);
    } catch (Exception e) {
      logger.log(Level.SEVERE, 
        NLS.bind(Messages.inventory_service_config_update_error, e));
      AuditLogManager.log("da_inventory_service_config_update_error", e);
    }
  }
  
  /**
   * Builds the properties of a default profile that is activated
   * the given number of minutes after the start time.
   **/
  protected Dictionary createDefaultProfile(String id, 
                                            String type,
                                            Calendar start,
                                            int units,
                                            int increment) {
    // Configuration.update takes a Dictionary. Hashtable rejects null values, and none of the
    // values stored here can be null.
    Hashtable p = new Hashtable(7);
    // Work on a copy, because the caller reuses one start Calendar for several profiles. For
    // example, a start of 08:00 with increment 13 gives an activation of 08:13, stored as epoch
    // milliseconds.
    Calendar temp = (Calendar)start.clone();
    temp.add(Calendar.MINUTE, increment);
    
    p.put("monitor.profile.id", id);
    p.put("monitor.profile.type", type);
    p.put("monitor.profile.activation.time", 
          new Long(temp.getTimeInMillis()));
    // Every default profile uses interval 1 and missed collection policy 1. Only the units and the
    // activation time differ.
    p.put("monitor.profile.interval", new Integer(1));
    p.put("monitor.profile.interval.units", new Integer(units));
    p.put("monitor.profile.missed.collection.policy", 
      new Integer(1));
    p.put("monitor.profile.enable", Boolean.TRUE);
    
    return p;
  }
  
  /**
   *** No action is needed on modification.
   **/
  public void modifiedService(ServiceReference reference, 
                              Object service) {
  }

  
  /**
   *** On removal, get rid of the service.
   **/
  public void removedService(ServiceReference reference, 
                             Object service) {
    // Releases the service reference obtained in addingService.
    context.ungetService(reference);
  }
  
  /**
   *  Debugging logger.
   *
   */
  public static final Logger logger = 
    Logger.getLogger(InventoryActivator.class.getName());
  
  /**
   * Static, so the context set in start is shared by all instances and is null after stop.
   */
  protected static BundleContext context;
  
  private ServiceRegistration service;

  private InventoryConfiguration config;
  
  private ServiceTracker configTracker;
  
  private InventoryFailurePolicy failureHandler;
  
  private static final String CONFIG_FILTER = 
    "(service.factoryPid=" +      
    InventoryConfiguration.INVENTORYSERVICEFACTORY_PID + ")";
  
  static final long serialVersionUID = 10000L;

  private static final String COPYRIGHT = 
    "(C) Copyright ExampleCorp 2006.";

}
