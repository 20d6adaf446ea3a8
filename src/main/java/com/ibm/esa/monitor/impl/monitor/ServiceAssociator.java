/*
 * Keeps the set of monitoring associations between tracked system services and tracked provider
 * services for one ServiceProfile. Two OSGi ServiceTrackers feed it: one follows systems matching
 * the systems filter, and an optional one follows providers matching the providers filter. A
 * system and a provider are paired when the provider's "provider.target.system.filter" property
 * matches the system's reference. Each arrival, property change or departure on either side
 * creates or removes associations through the profile and attaches or detaches them on systems
 * that are MonitoredSystem instances. The associations set is locked only while it is read or
 * changed, and all calls out to the profile and systems happen outside that lock.
 */
package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.provider.IProvider;
import com.ibm.esa.monitor.utils.EqualsHelper;
import com.ibm.esa.monitor.utils.HashCodeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Maintains the list of service associations (monitoring service objects) that
 * will be monitoring the systems described by a given ServiceProfile.
 */
public class ServiceAssociator {

  private static final String COPYRIGHT = "(C) Copyright Sample Software 2006."; //$NON-NLS-1$

  public static final Logger logger = Logger.getLogger(ServiceAssociator.class.getName());
  
  static final long serialVersionUID = 10000;

  /** Back pointer to the profile */
  protected ServiceProfile profile;
  

  /** 
   * Cleared when the associator is closed.
   */
  private boolean alive;

  
  /** 
   * Trackers for the providers and the systems being associated.
   */
  protected ProvidersTracker providersTracker;
  /**
   * After close both trackers are null, so a later open finds nothing to open.
   */
  protected SystemsTracker systemsTracker;


  /**
   * Current associations (monitoring services) between systems and providers.
   */
  protected HashSet associations;

  /**
   * Both filters use LDAP filter syntax, and a malformed one throws InvalidSyntaxException here.
   * The trackers are only built, so nothing is tracked until open is called.
   */
  public ServiceAssociator(
    ServiceProfile profile, String systemsFilter, String providersFilter) throws InvalidSyntaxException {
    
    this.profile = profile;
    alive = true;
    associations = new HashSet();
    // With no providers filter there is no provider tracker, and each system gets one association
    // whose provider reference is null.
    if (providersFilter != null)
      providersTracker = new ProvidersTracker(profile.context, providersFilter);
    // The logger is static, so every construction resets the shared level from LogFactory.
    logger.setLevel(com.ibm.esa.logging.LogFactory.getJavaLogLevel());
    systemsTracker = new SystemsTracker(profile.context, systemsFilter);
  }


  /**
   * Providers open first, and at that point no systems are tracked yet. Each pair is then created
   * once, by whichever side arrives second, because a reference that is being added is not yet in
   * its own tracker's list while addingService runs.
   */
  public synchronized void open() {
    if (providersTracker != null) providersTracker.open();
    if (systemsTracker != null) systemsTracker.open();
  }

  /**
   * Closing a ServiceTracker calls removedService for each service it holds. So provider-linked
   * associations go first through removeProvider, and the rest go through removeSystem.
   */
  public synchronized void close() {
    alive = false;
  
    if (providersTracker != null) {
      providersTracker.close(); providersTracker = null;
    }
    if (systemsTracker != null) {
      systemsTracker.close(); systemsTracker = null;
    }
  }


  /**
   * Called from SystemsTracker.addingService with the system's service object.
   */
  protected void
  addSystem(ServiceReference systemRef, Object service) {
    logger.log(Level.FINE, NLS.bind(Messages.monprofile_add_system,
              systemRef.getProperty(Constants.SERVICE_PID),
              profile));
    
    if (providersTracker != null) {
      ServiceReference [] providerRefs = 
        providersTracker.findProvidersFor(systemRef);
      
      // If the tracker exists but no provider matches, the system gets no association at all.
      for (int i = 0; i < providerRefs.length; i++)
        addAssociation(systemRef, service, providerRefs[i]);
   
    } else {
     // no providers, just a system
      addAssociation(systemRef, service, null);
    }


  }
  
  /**
   * Reconciles the system's associations with the providers that match it now. For example, if it
   * is associated with A and B and now matches B and C, B stays untouched, A is removed and C is
   * added.
   */
  protected void 
  modifiedSystem(ServiceReference systemRef, Object service) {
    logger.log(Level.FINE, NLS.bind(Messages.monprofile_modify_system,
              systemRef.getProperty(Constants.SERVICE_PID),
              "com.ibm.esa.ErrorReporting"));
    
    // Without a provider tracker, the only association is the one with a null provider, and a
    // property change does not affect it.
    if (providersTracker == null) return;  // nothing to do!!
    
    Set additions = new HashSet
      (Arrays.asList(providersTracker.findProvidersFor(systemRef)));
    Set deletions = new HashSet();

    synchronized(associations) {
      // Determine which current providers need removing from this system.    
      for (Iterator i = associations.iterator(); i.hasNext(); ) {
        MonitoringService assoc = (MonitoringService)i.next();
        if (!assoc.matchesTarget(systemRef)) continue;
        ServiceReference providerRef = assoc.getProviderRef();
        // A true result means this provider still matches, so the existing association is kept and
        // the provider is not added again.
        if (!additions.remove(providerRef)) {
          // no longer in service
          logger.log(Level.FINE, NLS.bind(Messages.monprofile_found_provider,
                                          assoc));
          deletions.add(assoc);
        } 
      }
    }

    // Removals run after the lock is released. removeAssociation changes the set itself, which
    // would break the iteration, and it also calls out to the profile and the system.
    for (Iterator i = deletions.iterator(); i.hasNext(); )
      removeAssociation((MonitoringService)i.next());

    // Add any remaining elements on the addition list to the system
    for (Iterator i = additions.iterator(); i.hasNext(); ) 
      addAssociation(systemRef, service, (ServiceReference)i.next());
  }
  
  
  /**
   * Collects every association whose target is this system, then tears each one down outside the
   * lock.
   */
  protected void removeSystem(ServiceReference systemRef, Object service) {
    logger.log(Level.FINE, NLS.bind(Messages.monprofile_remove_system,
              systemRef.getProperty(Constants.SERVICE_PID), profile));
    
    Set deletions = new HashSet();
    synchronized(associations) {
      for (Iterator i = associations.iterator(); i.hasNext(); ) {
         MonitoringService assoc = (MonitoringService)i.next();
         if (assoc.matchesTarget(systemRef)) {
           logger.log(Level.FINE, NLS.bind(Messages.monprofile_found_provider,                                          assoc));
           deletions.add(assoc);         
         }
      }
    }
    
    for (Iterator i = deletions.iterator(); i.hasNext(); )
      removeAssociation((MonitoringService)i.next());             
  }

  /**
   * A new provider has been introduced to this ServiceProfile.
   * Every tracked system matching the provider's target filter
   * gets associated with that provider.
   */
  protected void 
  addProvider(ServiceReference providerRef, IProvider provider) {
    logger.log(Level.FINE, NLS.bind(Messages.monprofile_add_provider,
              providerRef.getProperty(Constants.SERVICE_PID), profile));
    
    // Only systems already in the systems tracker are considered, so any system that arrives later
    // is paired by addSystem instead.
    ServiceReference [] systemRefs = 
      systemsTracker.findSystemsFor(providerRef);
    for (int i = 0; i < systemRefs.length; i++) {
      ServiceReference systemRef = systemRefs[i];
      // The tracker returns the service object it already holds for this reference.
      Object system = systemsTracker.getService(systemRef);
      addAssociation(systemRef, system, providerRef);
    }
  }
  
  /**
   * Mirrors modifiedSystem from the provider side. Systems that no longer match this provider's
   * target filter lose their association, and newly matching systems gain one.
   */
  protected void
  modifiedProvider(ServiceReference providerRef, IProvider provider) {
    logger.log(Level.FINE, NLS.bind(Messages.monprofile_modify_system,
              providerRef.getProperty(Constants.SERVICE_PID),
              "com.ibm.esa.ErrorReporting"));
    
    Set additions = new HashSet
      (Arrays.asList(systemsTracker.findSystemsFor(providerRef)));
    Set deletions = new HashSet();

    synchronized(associations) {
      // Determine which current systems need removing from this provider.    
      for (Iterator i = associations.iterator(); i.hasNext(); ) {
        MonitoringService assoc = (MonitoringService)i.next();
        if (!assoc.matchesProvider(providerRef)) continue;
        ServiceReference systemRef = assoc.getTargetRef();
        // A true result means the system still matches, so its existing association is kept.
        if (!additions.remove(systemRef)) {
          // no longer in service
          logger.log(Level.FINE, NLS.bind(Messages.monprofile_found_provider,
                                          assoc));
          deletions.add(assoc);
        } 
      }
    }

    for (Iterator i = deletions.iterator(); i.hasNext(); )
      removeAssociation((MonitoringService)i.next());

    // Associate the provider with any remaining systems on the addition list
    for (Iterator i = additions.iterator(); i.hasNext(); ) {
      ServiceReference systemRef = (ServiceReference)i.next();
      // The system comes from the tracker's own record, so it can be attached as a
      // MonitoredSystem.
      Object system = systemsTracker.getService(systemRef);
      addAssociation(systemRef, system, providerRef);
    }
  }
  

  
  /**
   * Removes every association using this provider, whatever system it targets.
   */
  protected void removeProvider(ServiceReference providerRef, 
                                IProvider provider) {
    logger.log(Level.FINE, 
               NLS.bind(Messages.monprofile_remove_provider,
                        providerRef.getProperty(Constants.SERVICE_PID), 
                        profile));
    
    Set deletions = new HashSet();
    synchronized(associations) {
      for (Iterator i = associations.iterator(); i.hasNext(); ) {
         MonitoringService assoc = (MonitoringService)i.next();
         if (assoc.matchesProvider(providerRef)) {
           logger.log(Level.FINE, 
                      NLS.bind(Messages.monprofile_found_provider, assoc));
           deletions.add(assoc);         
         }
      }
    }
    
    for (Iterator i = deletions.iterator(); i.hasNext(); )
      removeAssociation((MonitoringService)i.next());             
  }

  

  
  /**
   * Returns a copy taken under the lock, so later changes to the set do not show in the array.
   */
  protected MonitoringService[] getAssociations() {
    synchronized(associations) {
      return (MonitoringService[])
        associations.toArray(new MonitoringService[associations.size()]);
    }
  }

 
  /**
   * Add the association of provider to system in
   * the context of this profile
   */
  private void addAssociation(ServiceReference systemRef, Object system, ServiceReference providerRef) {
    // providerRef may be null when no provider tracker exists.
    MonitoringService assoc = profile.createAssociation(systemRef, providerRef);
    if (logger.isLoggable(Level.FINE))
      logger.log(Level.FINE, NLS.bind(Messages.monprofile_add_service, assoc));

    synchronized(associations) {
      associations.add(assoc);
    }
    
    // another level notification
    profile.serviceAdded(assoc);
    
    
    // Attach this to the system if it is a monitored system.
    try {
      // A failure while attaching is only logged, and the association stays in the set with the
      // profile already told about it.
      if (system instanceof MonitoredSystem) {
        MonitoredSystem ms = (MonitoredSystem)system;
        ms.addService(assoc);
      }
    } catch (Exception e) {
      logger.log(
        Level.WARNING,
        NLS.bind(Messages.monprofile_attaching_service_error,
                 new Object[] {
                   assoc, 
                   systemRef.getProperty("system.id"), 
                   e }), 
        e);
    }
  }
  
  /**
   * The order is: drop from the set, close the association, detach it from its system, and only
   * then tell the profile.
   */
  private void removeAssociation(MonitoringService assoc) {
    logger.log(Level.FINE, NLS.bind(Messages.monprofile_remove_service, assoc));
    
    synchronized(associations) {
      associations.remove(assoc);
    }
    
    assoc.close();

    // Detach this from the system if it is a monitored system.
    ServiceReference  systemRef = assoc.getTargetRef();
    try {
      // Asked of the framework, because the systems tracker no longer holds a system that is
      // going away or no longer matches.
      Object system = profile.context.getService(systemRef);
      // The framework counts each getService on this bundle context, and the immediate unget keeps
      // that count balanced because only a short look at the object is needed.
      profile.context.ungetService(systemRef);
      if (system instanceof MonitoredSystem) {
        MonitoredSystem ms = (MonitoredSystem)system;
        ms.removeService(assoc);
      }
    } catch (Exception e) {
      logger.log(
                 Level.WARNING, 
                 NLS.bind(Messages.monprofile_attaching_service_error,
                          new Object[] {
                            assoc,
                            systemRef.getProperty("system.id"),
                            e}),
                 e);
    }
    // another level notification.  Do this last.
    profile.serviceRemoved(assoc);
  }
    
  /**
   * Two associators are equal when they have the same profile and trackers that compare equal by
   * filter, whatever associations they hold. providersTracker may be null on both sides.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj instanceof ServiceAssociator) {
      ServiceAssociator that = (ServiceAssociator)obj;
      if (EqualsHelper.equalsNotNull(this.profile, that.profile) &&
            EqualsHelper.equalsNotNull(this.systemsTracker, that.systemsTracker) &&
            EqualsHelper.equalsAllowNull(this.providersTracker, that.providersTracker)) {
        return true;
      }
      return false;
    }
    return false;    
  }

  /**
   * Folds in the same three fields that equals compares, in a fixed order, so equal associators
   * hash alike.
   */
  public int hashCode() {
    int rc = 0;
    rc = HashCodeHelper.hashCode(rc, this.profile);
    rc = HashCodeHelper.hashCode(rc, this.systemsTracker);
    rc = HashCodeHelper.hashCode(rc, this.providersTracker);
    return rc;
  }
  
  /**
   * Passes no customizer, so the framework calls the overridden methods below for each system
   * matching the filter.
   */
  private class SystemsTracker extends ServiceTracker {
    public SystemsTracker(BundleContext context, String filter) throws InvalidSyntaxException {
      super(context, FrameworkUtil.createFilter(filter), null);	
    }

    /**
     * The service object is obtained first so that addSystem can attach associations to it before
     * the tracker records the reference.
     */
    public Object addingService(ServiceReference ref) {
      Object service = super.addingService(ref);	
      ServiceAssociator.this.addSystem(ref, service);
      return service;
    }
    
    public void modifiedService(ServiceReference ref, Object service) {
      // filter is the tracker's own compiled filter. If a system's new properties no longer match
      // it, remove(ref) drops the reference, which runs removedService and so removeSystem.
      if (filter.match(ref))
 	  ServiceAssociator.this.modifiedSystem(ref, service);
      else
 	  remove(ref);
    }
    
    /**
     * Associations are removed before super releases the service, while the system object can
     * still be fetched for detaching.
     */
    public void removedService(ServiceReference ref, Object service) {
      ServiceAssociator.this.removeSystem(ref, service);
      super.removedService(ref, service);
    }

    
    /**
     * Returns the tracked systems that the provider's target filter matches. The result is empty
     * when nothing is tracked or the filter is unusable.
     */
    protected ServiceReference [] findSystemsFor(ServiceReference providerRef) {
      ServiceReference [] systemRefs = 
        SystemsTracker.this.getServiceReferences();
      if (systemRefs == null) return new ServiceReference[0];

      Filter systemFilter = null;
      Exception cause = null;
 
      {
        // The property may hold a ready Filter or a filter string to compile. Any other value, or
        // a missing one, leaves systemFilter null.
        Object filter = providerRef.getProperty("provider.target.system.filter");
        if (filter instanceof Filter) systemFilter = (Filter)filter;
        else {
          if (filter instanceof String) try {
            systemFilter = FrameworkUtil.createFilter((String)filter);
          } catch (InvalidSyntaxException e) {
            // Ignore and log later
            cause = e;
          }
        }      
      }
      // cause is null unless a string failed to compile. The provider is reported in the log and
      // the audit log and gets no systems.
      if (systemFilter == null) {
        logger.log(Level.WARNING,
          NLS.bind(Messages.monprofile_provider_bad_filter,
            providerRef.getProperty(Constants.SERVICE_PID)),
          cause);
        
        AuditLogManager.log("da_inventory_provider_bad_filter",
          providerRef.getProperty(Constants.SERVICE_PID)
        );
        
        return new ServiceReference[0];
      }
      
      // For example, a target filter "(type=disk)" keeps a system reference with type=disk and
      // logs each non-matching one at FINE.
      List list = new ArrayList();
      for (int i = 0; i < systemRefs.length; i++) {
        ServiceReference systemRef = systemRefs[i];
        if (systemFilter.match(systemRef))
          list.add(systemRef);
        else 
          logger.log(Level.FINE, 
            NLS.bind(Messages.monprofile_provider_ill_suited,
                     providerRef.getProperty(Constants.SERVICE_PID),
                     systemRef.getProperty(Constants.SERVICE_PID)));
      }

      return (ServiceReference[])list.toArray(new ServiceReference[list.size()]);
    }
    
    /**
     * Trackers are compared only by their compiled filter, not by what they track.
     */
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj instanceof SystemsTracker) {
        SystemsTracker that = (SystemsTracker)obj;
        return EqualsHelper.equalsAllowNull(this.filter, that.filter);
  
      }
      return false;    
    }
  
    public int hashCode() {
      return HashCodeHelper.hashCode(0, this.filter);
    }


  }
    
    
  /**
   * Tracks providers that match the providers filter. Each tracked service must implement
   * IProvider, since the callbacks cast to it.
   */
  private class ProvidersTracker extends ServiceTracker {
    public ProvidersTracker(BundleContext context, String filter) throws InvalidSyntaxException {
      super(context, FrameworkUtil.createFilter(filter), null);
    }
    public Object addingService(ServiceReference ref) {
      IProvider provider = (IProvider)super.addingService(ref);
      ServiceAssociator.this.addProvider(ref, provider);
      
      return provider;
    }
    
    /**
     * When a provider's properties stop matching the providers filter, remove(ref) leads to
     * removedService and so removeProvider.
     */
    public void modifiedService(ServiceReference ref, Object service) {
      if (filter.match(ref))
	ServiceAssociator.this.modifiedProvider(ref, (IProvider)service);
      else
	remove(ref);
    } 
    
    /**
     * Associations are removed before super releases the provider service.
     */
    public void removedService(ServiceReference ref, Object service) {
      ServiceAssociator.this.removeProvider(ref, (IProvider)service);
      super.removedService(ref, service);
    }
    
    /**
     * Checks each tracked provider's target filter against one system. A provider with an unusable
     * filter is logged and audited on every call and skipped, while the remaining providers are
     * still checked.
     */
    protected ServiceReference[] 
    findProvidersFor(ServiceReference systemRef) {
      ServiceReference [] providerRefs = 
        ProvidersTracker.this.getServiceReferences();
      if (providerRefs == null) return new ServiceReference[0];
      
      List list = new ArrayList();
      for (int i = 0; i < providerRefs.length; i++) {
        ServiceReference providerRef = providerRefs[i];
        Object filter = providerRef.getProperty("provider.target.system.filter");
        
        Filter systemFilter = null;
        if (filter instanceof Filter)
          systemFilter = (Filter)filter;   
        else if (filter instanceof String)
          try {
           systemFilter = FrameworkUtil.createFilter((String)filter);
          } catch (InvalidSyntaxException e) {
            // Ignore and log later
          }
        
        // Unlike findSystemsFor, no cause is kept here, so the warning carries no exception.
        if (systemFilter == null) {
          logger.log(
            Level.WARNING,
            NLS.bind(
              Messages.monprofile_provider_bad_filter,
              providerRef.getProperty(Constants.SERVICE_PID)));
          
           AuditLogManager.log("da_inventory_provider_bad_filter",providerRef.getProperty(Constants.SERVICE_PID));
        
        
        } else if (systemFilter.match(systemRef))
          list.add(providerRef);
        else 
          logger.log(
            Level.FINE, 
            NLS.bind(
              Messages.monprofile_provider_ill_suited,
              providerRef.getProperty(Constants.SERVICE_PID),
              systemRef.getProperty(Constants.SERVICE_PID)));
      }

      return (ServiceReference[])list.toArray(new ServiceReference[list.size()]);
    }
    
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj instanceof ProvidersTracker) {
        ProvidersTracker that = (ProvidersTracker)obj;
        return EqualsHelper.equalsAllowNull(this.filter, that.filter);
  
      }
      return false;    
    }
  
    public int hashCode() {
      return HashCodeHelper.hashCode(0, this.filter);
    }
}
      
}
