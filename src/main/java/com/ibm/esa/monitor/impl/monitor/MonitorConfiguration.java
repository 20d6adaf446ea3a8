package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.config.IManagedService;
import com.ibm.esa.config.IManagedServiceFactory;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.utils.SerializedTaskQueue;

import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;

/**
 * Encapsulates the management configuration of the monitoring services. An
 * instance of this class is registered in the OSGi service registry as a way to
 * receive notification of configuration changes.
 */
public class MonitorConfiguration implements IManagedService,
    IManagedServiceFactory {

  private static final String COPYRIGHT = "(C) Copyright Example Corp. 2006.";

  /**
   * Factory identifier for the managed service factory.
   */
  public static final String MONITORFACTORYPID = "com.ibm.esa.monitor.MonitoredSystem";

  /**
   * The context for the bundle in which this component is running.
   */
  protected BundleContext context;

  /**
   * The system filter tracker.
   */
  protected SystemFilterTracker systemFilterTracker;

  /**
   * Whether the configuration is still open.
   */
  private boolean alive;

  /**
   * The update queue.
   */
  private SerializedTaskQueue updateQueue;

  /**
   * The primary monitored system
   */
  private MonitoredSystem primarySystem;

  /**
   * The handle on the registered primary single managed service.
   */
  private ServiceRegistration service;

  /**
   * The handle on the registered multimanaged service factory.
   */
  private ServiceRegistration factory;

  /**
   * The monitored systems.
   */
  private Map systemMap;

  /**
   * Creates a monitoring configuration and registers it as a managed service
   * and as a monitored system managed service factory.
   * @param context the context for the bundle in which this component is
   *        running
   */
  public MonitorConfiguration(BundleContext context) {
    // Queue, map and filter tracker are created before the two registrations, because once
    // registered this object can receive updated and deleted calls.
    logger.setLevel(LogFactory.getJavaLogLevel());
    this.context = context;
    alive = true;
    updateQueue = new SerializedTaskQueue("Update Queue");
    systemMap = Collections.synchronizedMap(new HashMap());
    systemFilterTracker = new SystemFilterTracker(context);
    service = registerManagedService();
    factory = registerMonitoredSystemFactory();
  }

  /**
   * Returns a boolean indicating whether the component has been closed.
   * @return a boolean indicating whether the component has been closed
   */
  public boolean isClosed() {
    return !alive;
  }

  /**
   * Closes the configuration and deregisters it from the OSGi service
   * registry.
   */
  public synchronized void close() {
    // Cleared first so that update calls arriving during close return without queuing work.
    alive = false;
    if (updateQueue != null) {
      updateQueue.close();
      updateQueue = null;
    }
    if (primarySystem != null) {
      primarySystem.close();
      primarySystem = null;
    }
    // Each system is closed on its own. A failure is logged and audited, and the remaining systems
    // are still closed.
    MonitoredSystem[] systems = getSystems();
    for (int i = 0; i < systems.length; i++) {
      try {
        systems[i].close();
      } catch (Exception e) {
        logger.log(Level.WARNING, NLS.bind(
            Messages.monitor_system_close_error,
            systems[i].getSystemId(), e));
        AuditLogManager.log("da_monitor_system_close_error", new Object[] {
            systems[i].getSystemId(), e });
      }
    }
    if (systemFilterTracker != null) {
      systemFilterTracker.close();
      systemFilterTracker = null;
    }
    // Unregistered last, after all systems are closed.
    if (factory != null) {
      factory.unregister();
    }
    if (service != null) {
      service.unregister();
    }
  }

  /**
   * Registers the monitoring services configuration as a managed service.
   * @return the handle to the registered service
   */
  protected ServiceRegistration registerManagedService() {
    Hashtable properties = new Hashtable(7);
    properties.put("service.vendor", "Example Corp");
    properties.put("service.description", Messages.monitor_service_description);
    properties.put("service.pid", "com.ibm.esa.monitor.PrimarySystem");
    return context.registerService(IManagedService.class.getName(), this,
        properties);
  }

  /**
   * Registers the plug-in monitoring services configuration as a managed
   * service factory.
   * @return the handle to the registered service factory
   */
  protected ServiceRegistration registerMonitoredSystemFactory() {
    Hashtable properties = new Hashtable(7);
    properties.put("service.vendor", "Example Corp");
    properties.put("service.description", Messages.monitor_service_description);
    properties.put("service.pid", MONITORFACTORYPID);
    return context.registerService(IManagedServiceFactory.class.getName(), this, // the
        // configuration
        // object
        // managing
        // the
        // factory
        properties);
  }

  /**
   * Updates the primary managed service update configuration asynchronously.
   * @param properties
   *          a property dictionary
   */
  public synchronized void updated(Dictionary properties) throws ConfigurationException {
    // The primary system always uses this fixed pid, whatever the dictionary holds.
    String pid = "com.ibm.esa.monitor.PrimarySystem";
    if (logger.isLoggable(Level.FINE))
      logger.log(Level.FINE, NLS.bind(Messages.monitor_system_updated_config, pid, properties));
    // After close the update queue is null, so this return must come before the add below.
    if (!alive) return;
    if (properties == null)
      properties = new Hashtable(); // Null properties are valid
    // The OS and architecture default to the running platform's values. Only String overrides are
    // accepted; any other type throws before anything is queued.
    String os = Platform.getOS();
    String arch = Platform.getOSArch();
    Object value = properties.get("system.os");
    if (value != null) {
      if (value instanceof String)
        os = (String) value;
      else
        throw new ConfigurationException("system.os", Messages.not_a_string);
    }
    value = properties.get("system.os.arch");
    if (value != null) {
      if (value instanceof String)
        arch = (String) value;
      else
        throw new ConfigurationException("system.os.arch", Messages.not_a_string);
    }
    // The caller's dictionary is changed in place to carry the pid, the fixed "PrimarySystem" id,
    // and the resolved OS and architecture.
    properties.put("service.pid", pid);
    properties.put("system.id", "PrimarySystem");
    properties.put("system.os", os);
    properties.put("system.os.arch", arch);
    // Add or update is decided now. The serialized queue applies requests in arrival order.
    boolean isUpdate = getSystem(pid) != null;
    updateQueue.add(new UpdateProcessor(this, pid, properties, isUpdate));
    logger.finer(NLS.bind(Messages.monitor_system_updated, pid));
  }

  /**
   * @see com.ibm.esa.config.IManagedServiceFactory#deleted(java.lang.String)
   */
  public void deleted(String pid) {
    // Only factory systems are in the map, so deleting the primary pid does nothing here. The
    // system is removed under the map lock and closed outside it. A close failure is logged and
    // audited.
    if (logger.isLoggable(Level.FINE))
      logger.log(Level.FINE, NLS.bind(Messages.monitor_system_deleted_config, pid));
    MonitoredSystem managedSystem = null;
    synchronized (systemMap) {
      managedSystem = (MonitoredSystem) systemMap.remove(pid);
    }
    if (managedSystem != null) {
      try {
        managedSystem.close();
      } catch (Exception e) {
        logger.log(Level.WARNING, NLS.bind(Messages.monitor_system_delete_error, pid, e));
        AuditLogManager.log("da_monitor_system_delete_error", new Object[] { pid, e });
      }
    }
  }

  /**
   * @see com.ibm.esa.config.IManagedServiceFactory#getName()
   */
  public String getName() {
    return Messages.monitor_service_description;
  }

  /**
   * Updates a plug-in monitoring services managed service factory service
   * asynchronously.
   * @param pid the factory PID
   * @param properties a property dictionary
   */
  public synchronized void updated(String pid, Dictionary properties) throws ConfigurationException {
    if (logger.isLoggable(Level.FINE))
      logger.log(Level.FINE, NLS.bind(Messages.monitor_system_updated_config, pid, properties));
    if (!alive) return;
    String systemId = null;
    // A String "system.id" is required. A missing id or a non-String id throws
    // ConfigurationException, and nothing is queued.
    Object value = properties.get("system.id");
    if (value != null) {
      if (value instanceof String)
        systemId = (String) value;
      else
        throw new ConfigurationException("system.id", Messages.not_a_string);
    }
    if (systemId == null)
      throw new ConfigurationException("system.id", Messages.monitor_missing_system_id);
    // The pid and the checked id are written back into the caller's dictionary.
    properties.put("service.pid", pid);
    properties.put("system.id", systemId);
    boolean isUpdate = getSystem(pid) != null;
    updateQueue.add(new UpdateProcessor(this, pid, properties, isUpdate));
    logger.finer(NLS.bind(Messages.monitor_system_updated, pid));
  }

  /**
   * Returns the monitored systems created by the factory.
   * @return an array of monitored systems
   */
  public MonitoredSystem[] getSystems() {
    Collection c = null;
    synchronized (systemMap) {
      c = systemMap.values();
      // Returns an array of the factory systems only, without the primary system. An empty map
      // gives an empty array.
      return (MonitoredSystem[]) c.toArray(new MonitoredSystem[c.size()]);
    }
  }

  /**
   * Gets the system corresponding to the supplied managed service pid.
   * @param pid the pid of the managed service
   */
  protected synchronized MonitoredSystem getSystem(String pid) {
    // The primary system is held in its own field, never in systemMap.
    if ("com.ibm.esa.monitor.PrimarySystem".equals(pid)) return primarySystem;
    return (MonitoredSystem) systemMap.get(pid);
  }

  /**
   * Adds the system having the supplied managed service pid and properties. If
   * one with this pid already exists, nothing is changed.
   * @param pid the pid of the managed service
   * @param properties the system properties
   */
  protected synchronized void addSystem(String pid, Dictionary properties) {
    // A duplicate pid is logged at INFO level and ignored. The existing system's properties are
    // not updated.
    MonitoredSystem system = getSystem(pid);
    if (system != null) {
      if (logger.isLoggable(Level.INFO))
        logger.info(NLS.bind(Messages.monitor_duplicate_system, pid));
      return;
    }
    if ("com.ibm.esa.monitor.PrimarySystem".equals(pid)) {
      // The primary system gets the fixed id "PrimarySystem", while factory systems are created
      // with their pid.
      primarySystem = new MonitoredSystem(this,"PrimarySystem");
      system = primarySystem;
    } else {
      system = new MonitoredSystem(this,pid);
      systemMap.put(pid, system);
    }
    system.setProperties(properties); // set the system ID and system OS
    // information
  }

  /**
   * Updates the system having the supplied managed service pid and properties.
   * If one with this pid does not exist, nothing is done.
   * @param pid the pid of the managed service
   * @param properties the system properties
   */
  protected void updateSystem(String pid, Dictionary properties) {
    // An unknown pid is ignored, so an update for a system that was never added creates nothing.
    MonitoredSystem system = getSystem(pid);
    if (system != null) {
      system.setProperties(properties);
    }
  }

  public static final Logger logger = Logger.getLogger(MonitorConfiguration.class.getName());

  /**
   * Serial version identifier.
   */
  static final long serialVersionUID = 10000L;

}
