package com.ibm.esa.monitor.utils;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IMonitoredSystem;
import com.ibm.esa.notification.NotificationSNMPInfo;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A ServiceTracker for finding systems in the registry. The tracker tracks the
 * primary system, if it's defined by the system registrar and provides several
 * methods for getting a particular system either by reference or by id For
 * example, you can get the system using its service reference, or using it's
 * system.id property. Because new systems can show up at any time, It's your
 * responsibility to call the methods to get the system reference when you need
 * it - the ServiceTracker doesn't save references to systems for you. You must
 * also close this tracker when you are finished using it to uncouple it from
 * the OSGi service registry.
 * 
 */
public class MonitoredSystemTracker
	extends ServiceTracker
{
	private static final String COPYRIGHT =
		"(C) Copyright Sample Company 2006.";

	private ServiceReference primarySystem;

	/**
	 * Creates a service tracker for systems.  A static utility function
	 * is available to service callers who do not want to instantiate this
	 * class to query a monitored system.
	 * 
	 * @param context service context or caller.
	 * 
	 */
	public MonitoredSystemTracker( BundleContext context )
	{
		// A null customizer makes the tracker call this class's own addingService and
		// removedService overrides.
		super( context, IMonitoredSystem.class.getName(), null );

		// Sets the level of the shared static logger on every construction.
		logger.setLevel(LogFactory.getJavaLogLevel());

		// Opening here adds services already registered before the constructor returns, so lookups
		// work at once; callers must close the tracker.
		open();
	}

	/**
	 * Gets the primary system.
	 * 
	 * @return the primary system or null if it wasn't defined by the system
	 *         registrar
	 */
	public ServiceReference getPrimarySystemReference()
	{
		return primarySystem;
	}

	/**
	 * Gets the primary system.
	 * 
	 * @return the primary system or null if it wasn't defined by the system
	 *         registrar
	 */
	public IMonitoredSystem getPrimarySystem()
	{
		// The tracker returns null here if the reference stopped being tracked since it was
		// stored.
		if ( primarySystem != null ) { return (IMonitoredSystem) getService( primarySystem ); }
		return null;
	}

	/**
	 * Gets the wrapped system reference object
	 * 
	 * @return the reference object or <i>null</i> if it's not up
	 * @param systemId Identifier of the monitored system object to retrieve.
	 *          Possible <i>null</i> if the monitored system has not yet been
	 *          published to the registry.
	 */
	public ServiceReference getSystemReferenceBySystemId( String systemId )
	{
		Assert.isNotNull( systemId );

		ServiceReference[] refs = getServiceReferences();

		// getServiceReferences returns null when nothing is tracked, hence the null test in the
		// loop condition; the first match wins.
		for (int i = 0; ((refs != null) && (i < refs.length)); i++)
		{
			// The system.id property must be a String or this cast throws ClassCastException.
			String sid = (String) refs[i].getProperty( "system.id" );

			if ( systemId.equals( sid ) ) { return refs[i]; }
		}

		return null;
	}

	/**
	 * Gets the wrapped system reference object
	 * 
	 * @return the system object or <i>null</i> if it's not up
	 * @param systemId The identifier of the monitored system object to retrieve.
	 *          Possible <i>null</i> if the monitored system has not yet been
	 *          published to the registry.
	 */
	public IMonitoredSystem getSystemBySystemId( String systemId )
	{
		ServiceReference ref = getSystemReferenceBySystemId( systemId );

		if ( ref != null ) { return (IMonitoredSystem) getService( ref ); }

		return null;
	}

	/**
	 * Get the list of all monitored systems.
	 * 
	 * @return Collection of all known monitored systems, if any.
	 */
	public IMonitoredSystem[] getSystems()
	{
		Object[] objs = getServices();

		// getServices returns null when nothing is tracked; an empty array is returned instead.
		if ( objs == null ) return new IMonitoredSystem[0];

		List systems = Arrays.asList( objs );

		return (IMonitoredSystem[]) systems.toArray( new IMonitoredSystem[systems.size()] );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.util.tracker.ServiceTracker#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService( ServiceReference reference )
	{
		String systemId = (String) reference.getProperty( "system.id" );

		// Only a system.id of exactly "PrimarySystem" marks the primary; a later reference with
		// that id replaces the earlier one.
		if ( "PrimarySystem".equals( systemId ) )
			primarySystem = reference;

		// Return the service
		return context.getService( reference );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.util.tracker.ServiceTracker#removedService(org.osgi.framework.ServiceReference,
	 *      java.lang.Object)
	 */
	public void removedService( ServiceReference reference, Object service )
	{
		// Only the current primary clears the field; removing any other system leaves it as is.
		if ( reference.equals( primarySystem ) )
			primarySystem = null;

		// Balances the getService call made in addingService.
		context.ungetService( reference );
	}

	//	 added to help external bundles deal with primary system
	// without having to instance this tracker.

	/**
	 * Builds and prepares for emission a NotificationSNMPInfo object for the
	 * primary system. Copies the system attributes to the NotificationSNMoInfo.
	 * @return if the primary system was not found, an info with empty values.
	 */
	public NotificationSNMPInfo createPrimarySystemNotificationInfo()
	{
		return createNotificationInfo( getPrimarySystemReference() );
	}

	/**
	 * Static helper to build and prepare for emission a NotificationSNMPInfo for
	 * the primary system.
	 * <p>
	 * Copies the system attributes to the NotificationSNMPInfo data.
	 * @return if the primary system was not found, an info with empty values.
	 * @see com.ibm.esa.notification.NotificationSNMPInfo
	 */
	public static NotificationSNMPInfo createPrimarySystemNotificationInfo( BundleContext context )
	{
		// A short-lived tracker; since the constructor opens it, services already registered are
		// seen, and the finally block closes it even on error.
		MonitoredSystemTracker tracker = new MonitoredSystemTracker( context );

		try
		{
			return tracker.createPrimarySystemNotificationInfo();
		}
		finally
		{
			tracker.close();
		}
	}

	/**
	 * Builds a NotificationSNMPInfo data item for the given system
	 * reference. Uses the system reference properties to fill in the fields
	 * of the SNMPInfo. If the serviceReference is null or no properties set. 
	 * the NotificationSNMPInfo prepares will have empty values.
	 * @See {@link NotificationSNMPInfo}
	 * @param system The reference to the system one wishes to generate info for. may be null.
	 * @return NotificationSNMPInfo - populated info related to this service.
	 * 
	 */	
	public static NotificationSNMPInfo createNotificationInfo(
                                           ServiceReference system)
    {
      // With a null reference the info keeps its default values.
      NotificationSNMPInfo info = new NotificationSNMPInfo();
      if (system != null)
      {
        String manufacturer =
          (String) system.getProperty("system.manufacturer");
        info.setMachineManufacturer(manufacturer);
        String mt =
          (String) system.getProperty("system.ibm.machine.type");
        String mm =
          (String) system.getProperty("system.ibm.machine.model");
        // Type and model are set only as a pair; if either is missing, the machine type stays
        // unset and the model comes from system.model.
        if ( (mt != null)&&(mm != null) )
        {
          // if real IBM products, we have both; if not, we have the alternative property
          info.setMachineType(mt);
          info.setMachineModel(mm);
        }
        else
        {
          // set the model with the system.model property
          info.setMachineModel(
            (String) system.getProperty("system.model"));               
        }
        info.setMachineSerialNo(
                  (String) system.getProperty("system.serial"));
        info.setIbmSaSysName(
            (String) system.getProperty("system.name"));                      
      }
      return info;
    }

	/**
	 * Static helper to build and prepare for emission a NotificationSNMPInfo for
	 * the given system.
	 * <p>
	 * Copies the system attributes to the NotificationSNMPInfo data.
	 * @return the populated NotificationSNMPInfo
	 * @param system usually, the reference to the IMonitoredSystem you are interested generating
	 * the SNMPInfo for. obtained from a tracker probably.
	 * @see com.ibm.esa.notification.NotificationSNMPInfo
	 */
	public static NotificationSNMPInfo createNotificationInfo(
																									 BundleContext context,
																									 ServiceReference system )
	{
		return createNotificationInfo(system);
	}

	/**
	 * Builds a NotificationSNMPInfo for the system with the given id.
	 */
	public NotificationSNMPInfo createNotificationInfoBySystemId( String systemId )
	{
		// An unknown id yields an info with default values; a null id fails the assertion.
		return createNotificationInfo( getSystemReferenceBySystemId( systemId ) );
	}

	/**
	 * Static helper to build a NotificationSNMPInfo for the system with the
	 * given id.
	 */
	public static NotificationSNMPInfo createNotificationInfoBySystemId( BundleContext context,
																																			 String systemId )
	{
		MonitoredSystemTracker tracker = new MonitoredSystemTracker( context );

		try
		{
			return tracker.createNotificationInfoBySystemId( systemId );
		}
		finally
		{
			tracker.close();
		}
	}

	/**
	 * Logger instance for the methods in this class.
	 */
	public static final Logger logger = Logger.getLogger(MonitoredSystemTracker.class.getName());

	static final long serialVersionUID = 10000L;

}
