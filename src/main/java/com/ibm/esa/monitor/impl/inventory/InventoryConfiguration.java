package com.ibm.esa.monitor.impl.inventory;

import com.ibm.esa.config.IManagedServiceFactory;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;

/**
 *   Implements a managed service factory (MSF) for the
 *   inventory service.
 *
 */
public class InventoryConfiguration 
implements IManagedServiceFactory {

  // ------------------------------------------------------------------------
  //  Static Constants
  // ------------------------------------------------------------------------

  private static final String COPYRIGHT = 
    "(C) Copyright ExampleCorp 2006.";

  /**
   * The prefix used for generating persistent storage PID for inventory 
   * profile configurations.
   */
  public static final String INVENTORYPROFILE_PID_PREFIX = 
    "com.ibm.esa.monitor.InventoryMonitoringProfile-";

  /**
   * The PID for the inventory service.
   */
  public static final String INVENTORYSERVICE_PID = 
    "com.ibm.esa.monitor.Inventory";
  
  /**
   * The PID for the inventory service MSF.  The configuration admin
   * service uses it as the factory PID of the profile configurations.
   */
  public static final String INVENTORYSERVICEFACTORY_PID = 
    "com.ibm.esa.monitor.InventoryFactory";
  
  /**
   * Debugging/Development logger.
   */
  public static final Logger logger = 
    Logger.getLogger(InventoryConfiguration.class.getName());

  
  // ------------------------------------------------------------------------
  //  Instance Variables
  // ------------------------------------------------------------------------
  
  /**
   * The bundle context for the monitoring service.
   */
  protected final BundleContext context;
  
  private boolean alive;
  
  private ServiceRegistration factory;
  
  private Map configuredProfiles; 
  
  static final long serialVersionUID = 10000L;
  
  // ------------------------------------------------------------------------
  //  Public Methods
  // ------------------------------------------------------------------------
  
  /**
   * Constructs an inventory monitoring service MSF implementation.
   * 
   * @param context   The bundle context for the monitoring service.
   * @throws Exception if the factory cannot be registered.
   */
  public InventoryConfiguration(BundleContext context)
  throws Exception {
    // The logger is static and shared, so each construction resets its level.
    logger.setLevel(LogFactory.getJavaLogLevel());

    // State must be ready before registration, because once the factory is registered the
    // configuration admin may call updated() at any time.
    this.context = context;
    alive = true;
    configuredProfiles = new HashMap();
    
    // Registration is the last step, so updated() never sees a null profile map.
    factory = registerManagedServiceFactory();
  }

  /**
   * Cleanly shuts down the inventory monitoring service.
   */
  public synchronized void close() {
    // Cleared first, so updated() calls that arrive during shutdown are ignored instead of
    // creating new profiles.
    alive = false;
    
    // Works on an array snapshot. A profile that throws on close is logged, and the remaining
    // profiles are still closed.
    InventoryProfile[] profiles = getProfiles();
    for (int i=0; i<profiles.length; i++) {
      try {
        profiles[i].close();
      } catch (Exception e) {
        logger.log(Level.WARNING, 
          NLS.bind(Messages.inventory_config_closing_system_error, 
            profiles[i].getProfileId(), e));
      }
    }
    
    // factory is null only if registration returned null. Unregistering stops further updated()
    // and deleted() callbacks.
    if (factory != null) {
      factory.unregister();
    }
  }

  /**
   * Register the managed service factory (MSF).
   */
  protected ServiceRegistration registerManagedServiceFactory() {
    Hashtable properties = new Hashtable(7);
    properties.put(Constants.SERVICE_VENDOR, "ExampleCorp"); //$NON-NLS-1$
    properties.put(Constants.SERVICE_DESCRIPTION, 
      Messages.inventory_monitoring_service_description);

    // The factory PID is what the configuration admin matches against the factory PID of stored
    // profile configurations.
    properties.put(Constants.SERVICE_PID, INVENTORYSERVICEFACTORY_PID);    
    
    return context.registerService(IManagedServiceFactory.class.getName(), this, properties);
  }

  // ------------------------------------------------------------------------
  //  IManagedServiceFactory Interface
  // ------------------------------------------------------------------------

  /**
   * Called when a profile is deleted from the service.
   * @see com.ibm.esa.config.IManagedServiceFactory#deleted(java.lang.String)
   */
  public void deleted(String pid) {
    if (logger.isLoggable(Level.FINE))
      logger.log(Level.FINE, NLS.bind(Messages.inventory_config_delete_profile, pid));
    
    InventoryProfile profile = null;
    // Only the removal is done under the lock. The profile is closed outside it, so a slow close
    // does not block updated() or getProfiles(). An unknown PID does nothing.
    synchronized (configuredProfiles) {
      profile = (InventoryProfile)configuredProfiles.remove(pid);
    }
    
    if (profile != null) {
      try { profile.close(); } catch (Exception e) {  
        logger.log(Level.WARNING, 
          NLS.bind(Messages.inventory_config_closing_profile_error, pid, e));        
      }
    }
  }

  /**
   * @see com.ibm.esa.config.IManagedServiceFactory#getName()
   */
  public String getName() {
    return Messages.inventory_monitoring_service_description;
  }

  /**
   * Called when a new or existing profile is updated.
   * 
   * @see com.ibm.esa.config.IManagedServiceFactory#updated(java.lang.String, java.util.Dictionary)
   */
  public void updated(String pid, Dictionary properties) 
  throws ConfigurationException {
    if (logger.isLoggable(Level.FINE))
      logger.log(Level.FINE, NLS.bind(Messages.inventory_config_config_updated, pid, properties));
    
    // Once close() has run, updates are dropped silently.
    if (!alive)
      return;
    
    // What kind of service is the update for?

    String profileId = null;
    String serviceType = null;
    boolean enable = true;
    // Defaults used when a property is absent: activation is now and the profile is enabled.
    // Expiration, interval, units and policy stay null, meaning not set.
    long activation = System.currentTimeMillis();
    Long expiration = null;
    Integer interval = null;
    Integer units = null;
    Integer policy = null;
    
    Object o = properties.get("monitor.profile.id");
    
    if (o != null) {
      if (o instanceof String)
      profileId = (String)o;
      else 
        throw new ConfigurationException("monitor.profile.id", 
            Messages.not_a_string);
    }
    
    // Both the profile id and the type are required, while the other properties are optional.
    if (profileId == null)
      throw new ConfigurationException("monitor.profile.id",
          Messages.error_config_missing_profile_id);
    
    o = properties.get("monitor.profile.activation.time");
    if (o != null) {
      // The value must be exactly a Long; an Integer is rejected rather than widened.
      if (o instanceof Long)
        activation = (Long)o;
      else 
        throw new ConfigurationException("monitor.profile.activation.time", 
            Messages.not_a_long);
    }
    
    o = properties.get("monitor.profile.expiration.time");
    if (o != null) {
      if (o instanceof Long) {
        long val = ((Long)o).longValue();
        // Zero is accepted for expiration, interval, units and policy; only negative values are
        // rejected.
        if (val < 0L) {
          throw new ConfigurationException("monitor.profile.expiration.time", 
              Messages.cannot_b_lt_0);
        }
        expiration = new Long(val);
      }
      else 
        throw new ConfigurationException("monitor.profile.expiration.time", 
            Messages.not_a_long);
    }
    
    o = properties.get("monitor.profile.interval");
    if (o != null) {
      if (o instanceof Integer) {
        int val = ((Integer)o).intValue();
        if (val < 0) {
          throw new ConfigurationException("monitor.profile.interval", 
              Messages.cannot_b_lt_0);
        }
        interval = new Integer(val);
      }
      else 
        throw new ConfigurationException("monitor.profile.interval", 
            Messages.not_a_integer);
    }

    o = properties.get("monitor.profile.interval.units");
    if (o != null) {
      if (o instanceof Integer) {
        int val = ((Integer)o).intValue();
        if (val < 0) {
          throw new ConfigurationException("monitor.profile.interval.units", 
              Messages.cannot_b_lt_0);
        }
        units = new Integer(val);
      }
      else 
        throw new ConfigurationException("monitor.profile.interval.units", 
            Messages.not_a_integer);
    }
    
    
    o = properties.get("monitor.profile.enable");
    if (o != null) {
      if (o instanceof Boolean) {
        enable = ((Boolean)o).booleanValue();
      } else {
        throw new ConfigurationException("monitor.profile.enable", 
          Messages.not_a_boolean);
      }
    }
    
    o = properties.get("monitor.profile.type");
    if (o != null) {
      if (o instanceof String)
        serviceType = (String)o;
      else 
        throw new ConfigurationException("monitor.profile.type", 
            Messages.not_a_string);
    }
    
    if (serviceType == null) {
      throw new ConfigurationException("monitor.profile.type", 
          Messages.not_specified);
    }
    
    o = properties.get("monitor.profile.missed.collection.policy");
    if (o != null) {
      if (o instanceof Integer) {
        int val = ((Integer)o).intValue();
        if (val < 0) {
          throw new ConfigurationException("monitor.profile.missed.collection.policy", 
              Messages.cannot_b_lt_0);
        }
        policy = new Integer(val);
      } else {
        throw new ConfigurationException("monitor.profile.missed.collection.policy", 
          Messages.not_a_integer);
      }
    }
    
    // If there are no errors up to this point, update the properties that 
    // also include specific default to ensure that persistant storage 
    // that requires scalar values is established.
    
    properties.put("monitor.profile.activation.time", new Long(activation));
    // Writes happen only after every check has passed. A ConfigurationException therefore leaves
    // the caller's dictionary unchanged. After the checks, the dictionary itself is modified and
    // handed to the profile.
    properties.put("monitor.profile.enable", new Boolean(enable));
    if (expiration != null)
      properties.put("monitor.profile.expiration.time", expiration);
    if (interval != null)
      properties.put("monitor.profile.interval", interval);
    if (units != null)
      properties.put("monitor.profile.interval.units", units);
    if (policy != null) 
      properties.put("monitor.profile.missed.collection.policy", policy);
    
    properties.put(Constants.SERVICE_VENDOR, "ExampleCorp"); //$NON-NLS-1$
    properties.put(Constants.SERVICE_DESCRIPTION, 
      Messages.inventory_monitoring_service_description);
    // Each profile is tagged with its own generated PID, not the factory PID.
    properties.put(Constants.SERVICE_PID, pid);
    
    // Create and update are done under the map lock, so two updates for the same PID cannot both
    // create a profile.
    synchronized (configuredProfiles) {
      // close() may have taken its snapshot of the profiles since the check above.
      if (!alive)
        return;
      InventoryProfile profile = (InventoryProfile)configuredProfiles.get(pid);
      try {
        if (profile == null) {
          // The profile is put in the map only if its constructor succeeds. Exceptions here are
          // passed on to the configuration admin, so a failed creation leaves no entry.
          profile = new InventoryProfile(this, pid, properties);
          configuredProfiles.put(pid, profile);
        } else {
          profile.setProperties(properties);
        }
      } catch (Exception e) {
	    throw new ConfigurationException(null, e.toString(), e);
      }
    }
  }

  /**
   * Returns the configured profiles.
   */
  public InventoryProfile[] getProfiles() {
    Collection c = null;
    synchronized (configuredProfiles) {
      c = configuredProfiles.values();
      // Returns a new array, which is empty when no profiles are configured.
      return (InventoryProfile[])c.toArray(new InventoryProfile[c.size()]);
    }
  }

} // end class InventoryConfiguration
