package com.ibm.esa.monitor.utils;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IMonitoringServiceProfile;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the Monitoring Service Profiles.
 * This is a simple utility class that tracks all available 
 * IMonitoringServiceProfile instances
 * installed in the OSGI service registry.
 * You should
 * close() this service tracker
 * if you really no longer interested in the services.
 */
public class MonitoringServiceProfileTracker extends ServiceTracker
{
  private static final String COPYRIGHT = "(C) Copyright Sample Company 2006.";

  /**
   * Default constructor. We never require any filter parameters :-)
   */
  public MonitoringServiceProfileTracker(BundleContext context)
  {
    // No filter, so every registered IMonitoringServiceProfile is tracked, and the default tracker
    // behavior stores the service objects.
    super(context, IMonitoringServiceProfile.class.getName(),
        null); // no filter; consume all.

    logger.setLevel(LogFactory.getJavaLogLevel());

    // Opened here so existing profiles are tracked once the constructor returns; callers must
    // close it.
    open();
  }

  /**
   * Get the list of all monitoring service profiles.
   * @return IMonitoringService profile <b>array</b> may be length zero or initialized with instances.
   */
  public IMonitoringServiceProfile[] getProfiles()
  {
    Object[] objs = getServices();
    // getServices returns null when no profile is tracked; an empty array is returned instead.
    if (objs == null) return new IMonitoringServiceProfile[0];
    List profiles = Arrays.asList(objs);
    return (IMonitoringServiceProfile[]) profiles
        .toArray(new IMonitoringServiceProfile[profiles.size()]);
  }

  /**
   * Gets the wrapped profile reference object
   * @param profileId The identifier of the IMonitoringServiceProfile object to
   * retrieve.
   * @return the profile or <i>null</i> if it's not up
   */
  public ServiceReference getProfileReferenceByProfileId(String profileId)
  {
    Assert.isNotNull(profileId);

    ServiceReference[] refs = getServiceReferences();

    // getServiceReferences may return null; the first reference whose monitor.profile.id matches
    // wins, and that property must be a String.
    for (int i = 0; ((refs != null) && (i < refs.length)); i++)
    {
      String sid = (String) refs[i]
          .getProperty("monitor.profile.id");

      if (profileId.equals(sid)) { return refs[i]; }
    }

    return null;
  }

  /**
   * Gets the wrapped profile object
   * @param profileId The identifier of the IMonitoringServiceProfile object to
   * retrieve.
   * @return the profile or <i>null</i> if it's not up
   */
  public IMonitoringServiceProfile getProfileByProfileId(String profileId)
  {
    ServiceReference ref =
      getProfileReferenceByProfileId(profileId);

    // Null if the profile stopped being tracked after its reference was found.
    if (ref != null) { return (IMonitoringServiceProfile) getService(ref); }

    return null;
  }

  /**
   * Logger instance for the methods in this class.
   */
  public static final Logger logger = Logger
                                        .getLogger(MonitoringServiceProfileTracker.class
                                                                                       .getName());
}
