/*
 * Keeps a map of resource filters keyed by configuration PID and uses it to reject symptoms whose
 * resource name any filter reports as included. The constructor registers this object twice with
 * the OSGi framework. The first registration is as a managed service factory, whose updated and
 * deleted calls add, refresh and drop map entries. The second is as the admin and symptom-filter
 * service, whose createFilter and updateFilter calls write Configuration Admin records rather than
 * touching the map. Scans of the map run on a copy taken under the map's monitor. After close, the
 * admin calls except getFilter throw IllegalStateException, and updated is ignored.
 */
package com.ibm.esa.monitor.impl.symptom;

import com.ibm.esa.config.IManagedServiceFactory;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.symptom.IResourceFilter;
import com.ibm.esa.monitor.symptom.IResourceFilterAdmin;
import com.ibm.esa.monitor.utils.EqualsHelper;
import com.ibm.esa.monitor.utils.SimpleDictionary;
import com.ibm.esa.symptom.FilteredOutException;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;

/** 
 * The resource filter service. 
 */
public class ResourceFilterMgr 
    implements IManagedServiceFactory, IResourceFilterAdmin, ISymptomFilter
{   
	/**
	 * Service ranking given to both registrations made by the constructor.
	 */
	public static final int DEFAULT_RANKING = 2000;
		
	private BundleContext context;
	private ServiceRegistration factoryReg;
	private ServiceRegistration serviceReg;
	private ConfigurationAdmin configAdmin;
	protected boolean alive;
	/**
	 * Maps configuration PID to ResourceFilter; every access to it happens inside
	 * synchronized(filters), so that monitor is the single lock for the map.
	 */
	protected Map filters;
	
	protected ResourceFilterMgr(BundleContext context,
	                  ConfigurationAdmin configAdmin) 
	{
		this.context = context;		
		this.configAdmin = configAdmin;
		
		// Set Java log level from the configured log level
		logger.setLevel(LogFactory.getJavaLogLevel());
		
		// alive and the map are set before either registration, since the framework may call
		// updated as soon as the factory is registered.
		alive = true;
		filters = new HashMap();
				
		registerManagedServiceFactory();
		
		registerServices();
	}
	
	/**
	 * Marks the manager dead before unregistering so that updated calls arriving meanwhile are
	 * dropped; nulling each registration makes a repeated close do nothing. Existing map entries
	 * are left in place.
	 */
	public synchronized void close()
	{
		alive = false;

		if ( factoryReg != null )
		{
			factoryReg.unregister();
			factoryReg = null;
		}
		
		if ( serviceReg != null )
		{
			serviceReg.unregister();
			serviceReg = null;
		}
	}
	
    public String getName() {
        return Messages.error_resource_filter_service_description;
    }
    
    /**
     * A PID not yet in the map gets a new ResourceFilter over a SimpleDictionary built from the
     * properties, while a known PID has its properties replaced in place. This is the only method
     * that adds entries to the map.
     */
    public void updated(String pid, Dictionary properties)
    throws ConfigurationException 
    {        
        if ( !alive )
        {
            return;
        } 
        
        synchronized ( filters )
        {
            ResourceFilter filter = (ResourceFilter)filters.get(pid);            
            if ( filter == null )
            {
                Dictionary p = new SimpleDictionary(properties);
                filter = new ResourceFilter(this, pid, p);
                filters.put(pid, filter);
            }
            else
            {
                filter.setProperties(properties);
            }
        }
    }
    
    /**
	 * Returns another filter with the same range, or null if there is none.
	 */
	private ResourceFilter checkForDuplicates
	    (
	     String filterId,
	     String beginName,
	     String endName
	    )
	{
		// The values are copied under the lock so the scan runs without holding it; callers such
		// as createFilter that already hold the monitor simply reenter it.
		Collection c = null;
		synchronized (filters)
		{
			c = new ArrayList(filters.values());
		}
		Iterator i = c.iterator();
		while ( i.hasNext() )
		{
			ResourceFilter that = (ResourceFilter)i.next();
			// A clash needs equal begin and end names but a different filter id, so createFilter
			// passes null for a filter that has no id yet and updateFilter passes the pid being
			// updated.
			if ( 
				 EqualsHelper.equalsAllowNull(that.getBeginName(), beginName) &&
				 EqualsHelper.equalsAllowNull(that.getEndName(),   endName) &&
				 !EqualsHelper.equalsAllowNull(that.getFilterId(),   filterId)
			   )
			{
				return that; // duplicate found
			}
		}
		return null;
	}   

    /**
     * Removes the entry under the lock but closes the filter outside it; an unknown PID is only
     * logged. No alive check is made here.
     */
    public void deleted(String pid) {
    	
    	logger.log(
                Level.FINE,
                NLS.bind(Messages.error_resource_filter_deleted, pid));
    	
    	ResourceFilter filter;
    	synchronized ( filters )
    	{
    		filter = (ResourceFilter)filters.remove(pid);
    	}
        if ( filter != null )
        {
            filter.close();
        }
    }

	public Symptom filterSymptom(
	          Symptom symptom
	       ) 
    throws FilteredOutException
	{
        // A symptom without a resource name passes unchanged. Otherwise, the first filter that
        // includes the name stops the symptom: it is logged at info level and FilteredOutException
        // is thrown. If no filter includes the name, the same symptom object is returned.
        String resourceName = symptom.getResourceName();
    	
    	logger.log(
                Level.FINE,
                NLS.bind(Messages.error_resource_filter_symptom, resourceName));
    	
        if ( resourceName == null )
        {
            return symptom;
        }
        else
        {
        	Collection c = null;
        	synchronized (filters)
        	{
        		c = new ArrayList(filters.values());
        	}
            Iterator i = c.iterator();
            while ( i.hasNext() )
            {
                ResourceFilter rf = (ResourceFilter)i.next();
                if ( rf.isIncluded(resourceName) )
                {                	
                	String message = 
                		NLS.bind(Messages.error_resource_symptom_filtered,
                                 resourceName);
                	
                    logger.info(message);
                	
                  throw new FilteredOutException(message);
                }
            }
            return symptom;
        }
    }

	/**
	 * Holding the map monitor, rejects a begin/end range already used by another filter by warning
	 * and returning null. Otherwise it creates a factory configuration under this class's name,
	 * the PID advertised by registerManagedServiceFactory.
	 */
	public IResourceFilter createFilter(Dictionary properties)
    throws IOException 
    {
        checkAlive();
        
		ResourceFilter newFilter = null;
		synchronized ( filters )
		{
			String beginName = (String)properties.get("resource.filter.begin.name");
			String endName = (String)properties.get("resource.filter.end.name");
	        
			ResourceFilter dupFilter = checkForDuplicates(null,beginName,endName);
			
			if ( dupFilter != null )
	        {
				logger.log(
		                Level.WARNING,
		                NLS.bind(Messages.error_resource_filter_duplicate_range,
		                         dupFilter.getFilterId()
		                ));
				
			  return null;
			}
			
			Configuration config = configAdmin.createFactoryConfiguration(getClass().getName());
			String pid = config.getPid(); 
			// The returned object is built here but not put in the map; the map only gains an
			// entry when updated is called for this pid.
			newFilter = new ResourceFilter(this, pid, properties);
			// An IOException here propagates after the configuration record has already been
			// created.
			config.update(properties);
		}
        return newFilter;
    }
    
	/**
	 * A null expression returns every filter. Otherwise the expression is parsed by the framework,
	 * which throws InvalidSyntaxException if it is malformed, and is matched against each filter's
	 * properties. No match yields an empty array.
	 */
	public IResourceFilter[] listFilters(String expression)
    throws InvalidSyntaxException 
    {
        checkAlive();
        
        Collection c = null;
        synchronized ( filters )
        {
        	c = new ArrayList(filters.values());
        }
        Collection list = null;
        if ( expression != null )
        {
            Filter filter = context.createFilter(expression);    
            list = new ArrayList();
            Iterator i = c.iterator();
            while ( i.hasNext() )
            {
                ResourceFilter rf = (ResourceFilter)i.next();
                if ( filter.match(rf.properties) )
                {
                    list.add(rf);
                }
            }
        }
        else
        {
            list = c;
        }        
        return (IResourceFilter[])list.toArray(new IResourceFilter[list.size()]);
    }
    
    /**
     * Deletes the Configuration Admin record first and removes the map entry only if that
     * succeeds. It returns false when no record has this pid or deleting it fails. The argument is
     * cast, so it must be a ResourceFilter.
     */
    public boolean deleteFilter(IResourceFilter filter) 
    {
    	checkAlive();
        ResourceFilter impl = (ResourceFilter)filter;
        String pid = impl.getPid();
        
        Configuration config = getFilterConfig(pid);
        if (config != null ) 
        {
        	try 
        	{
        		config.delete();
        		synchronized ( filters )
        		{
        		  filters.remove(pid);
        		}
        		return true;
        	} catch (IOException e)
        	{
        		logger.log(
        		   Level.WARNING,
	               NLS.bind(Messages.error_resource_filter_deleting_config,
	                        pid, e
	               ));
        	
        		return false;
        	}
        }
        
        logger.log(
        		Level.WARNING,
                NLS.bind(Messages.error_resource_filter_config_not_obtained,pid));
        
        return false;
    }
    
    /**
     * Rejects the new range if another filter already uses it, then writes the properties to the
     * configuration. The map entry changes only when updated is later called with them. Returns
     * false for a duplicate or a missing configuration; an IOException from the update propagates.
     */
    public boolean updateFilter(
                         IResourceFilter filter,
                         Dictionary properties) 
    throws IOException 
    {
        checkAlive();
        
        ResourceFilter impl = (ResourceFilter)filter;
        String pid = impl.getPid();
        
        Configuration config = getFilterConfig(pid);
        if ( config != null )
        {
        	synchronized ( filters )
        	{
			String beginName = (String)properties.get("resource.filter.begin.name");
			String endName = (String)properties.get("resource.filter.end.name");
	        
			ResourceFilter dupFilter = checkForDuplicates(pid,beginName,endName);
			
			if ( dupFilter != null )
	          {
				logger.log(
		                Level.WARNING,
		                NLS.bind(Messages.error_resource_filter_duplicate_range,
		                         dupFilter.getFilterId()
		                ));
				
			  return false;
			}
			
        	  config.update(properties);
        	}
        	
            return true;
        }
        
        logger.log(
        		Level.WARNING,
                NLS.bind(Messages.error_resource_filter_config_not_obtained,pid));
        
        return false;
    }
    
	/**
	 * Linear search of a map copy, comparing the id with each filter's pid. A null id throws
	 * IllegalArgumentException, an unknown id returns null, and the call also works after close.
	 */
	public IResourceFilter getFilter(String filterId)
    {
        if ( filterId == null )
        {
            throw new IllegalArgumentException();
        }
        
        Collection c = null;
        synchronized (filters)
        {
        	c = new ArrayList(filters.values());
        }
        Iterator i = c.iterator();
        while ( i.hasNext() )
        {
            ResourceFilter rf = (ResourceFilter)i.next();
            if ( filterId.equals(rf.pid) )
            {
                return rf;
            }
        }
        return null;
    }
    
    private Configuration getFilterConfig(String filterId) {

        //Return the configuration, given that configuration of passed filterId
        //exists; otherwise return null
    	Configuration[] configs = null;

		// Any exception from the lookup is logged and leaves configs null, so the method returns
		// null.
		try {
			configs = configAdmin
					.listConfigurations("(service.pid=" + filterId + ")");
		} catch (Exception e) {
			logger.log(
					Level.WARNING,
					NLS.bind(Messages.error_resource_filter_obtaining_config,
							filterId, e));
		}

        if (configs != null && configs.length > 0) {
            return configs[0]; //since there would only be 1 entry as we
            //queried using the filterId PID, we return that configuration.
        }
        return null;
    }
	
	/**
	 * The service.pid set here is the class name, the same factory PID that createFilter passes to
	 * createFactoryConfiguration.
	 */
	private void registerManagedServiceFactory()
	{
		Hashtable p = new Hashtable();
		p.put(Constants.SERVICE_VENDOR, "IBM");
		p.put(Constants.SERVICE_DESCRIPTION, Messages.error_resource_filter_service_description);
		p.put(Constants.SERVICE_RANKING, new Integer(DEFAULT_RANKING));
		p.put(Constants.SERVICE_PID, getClass().getName());
		factoryReg = context.registerService(
					   IManagedServiceFactory.class.getName(),
					   this, p);
	}
	
		
	/**
	 * One registration publishes this object under both the admin and the symptom-filter
	 * interfaces, so close removes both with a single unregister.
	 */
	private void registerServices()
	{
		Hashtable p = new Hashtable();
		p.put(Constants.SERVICE_RANKING, new Integer(DEFAULT_RANKING));
		p.put(Constants.SERVICE_VENDOR, "IBM");
		p.put(Constants.SERVICE_DESCRIPTION, Messages.error_resource_filter_service_description);
		serviceReg = context.registerService(
				       new String[] 
				       {
				         IResourceFilterAdmin.class.getName(),
				         ISymptomFilter.class.getName()
				       } ,this, p);
	}
	
	protected void checkAlive()
    {
        if ( !alive )
        {
            throw new IllegalStateException(
                "ESA Resource Filter Admin has been unregistered");
        }
    }

    public String toString() {
        return getClass().getName();
    }
    
    /**
     * The logger is shared by all instances, and each constructor resets its level from
     * LogFactory.
     */
    public static final Logger logger = 
    	Logger.getLogger(ResourceFilterMgr.class.getName()); 
    
    static final long serialVersionUID = 10000L;

}
