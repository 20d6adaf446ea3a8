/*
 * Tracks one monitoring service, identified by a profile, a target system reference and an
 * optional provider reference, through its lifecycle, and records the outcome of each invocation.
 * The constructor restores the last completion status and time from MonitorStore under the id
 * built by getId. activate hands the provider a fresh session table through startService;
 * deactivate passes that same table to stopService and then drops it. invoke runs the subclass's
 * doInvoke only while the service is alive, activated and its profile is enabled, sets the running
 * flag for the duration, and writes the result back to MonitorStore. Every provider obtained
 * through the profile's context is released with ungetService in a finally block.
 */
package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IMonitoringService;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.provider.IProvider;
import com.ibm.esa.monitor.utils.EqualsHelper;
import com.ibm.esa.monitor.utils.HashCodeHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of the monitoring service interface.
 */
public abstract class MonitoringService implements IMonitoringService {

    public static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$
    /**
     * Keys under which setLastCompletionStatus stores, and setProperties reads back, the last
     * result and its Calendar in the MonitorStore entry for this service's id.
     */
    public static final String LAST_COMPLETION_STATUS = "last.completion.status"; //$NON-NLS-1$
    public static final String LAST_COMPLETION_TIME = "last.completion.time"; //$NON-NLS-1$

    /**
     * Created in activate and given to the provider's startService, then passed to stopService in
     * deactivate and cleared; it stays null if no provider was obtained.
     */
    private Hashtable session;
    protected final ServiceProfile profile;
    protected final ServiceReference systemRef;
    protected final ServiceReference providerRef;

    /**
     * Restored by setProperties at construction and overwritten by setLastCompletionStatus after
     * each invoke while activated; zero when nothing was stored.
     */
    private int lastCompletionStatus = 0;
    private Calendar lastCompletionTime;
    /**
     * alive is true from construction until close; activated tracks a successful activate not yet
     * undone by deactivate; running is true only while invoke is inside doInvoke.
     */
    private boolean alive;
    protected boolean activated;
    private boolean running;

    // Logging Support
    public static final Logger logger = Logger.getLogger(MonitoringService.class.getName());
    
    /**
     * Construct a MonitoringService for a profile, target system and optional provider.
     *
     * <p>The last completion status and time are restored from the monitor store.</p>
     */
    public MonitoringService(ServiceProfile profile, ServiceReference systemRef, ServiceReference providerRef) {
        this.profile = profile;
        this.systemRef = systemRef;
        this.providerRef = providerRef;
        // getId reads profile and systemRef, so those fields must be assigned before this call.
        setProperties(getPersistentProperties());
        // The logger is static, so each new instance resets the level for all instances.
        logger.setLevel(LogFactory.getJavaLogLevel());
        alive = true;
    }
    
    /**
     * Shutdown this service instance
     */
    public void close() {
        alive = false;
        deactivate();
    }

    /**
     * Compute the service id.
     */
    private String getId() {
        // Joins the profile pid and the service PIDs with '/': profile pid "p1", system PID "sys"
        // and provider PID "prov" give "p1/sys/prov", and without a provider "p1/sys". The id is
        // the MonitorStore key, so a different format would read and write a different store
        // entry.
        StringBuffer s = new StringBuffer();
        s.append(profile.pid);
        s.append('/');
        s.append(systemRef.getProperty(Constants.SERVICE_PID));
        if (providerRef != null) {
            s.append('/');
            s.append(providerRef.getProperty(Constants.SERVICE_PID));
        }
        return s.toString();
    }
    
    protected boolean matchesTarget(ServiceReference systemRef) {
        // equals is called on the argument, so a null argument throws NullPointerException.
        return systemRef.equals(this.systemRef);
    }
    
    public ServiceReference getTargetRef() {
        return systemRef;
    }
    
    protected boolean matchesProvider(ServiceReference providerRef) {
        // A null argument throws; a non-null argument never matches when this service has no
        // provider.
        return providerRef.equals(this.providerRef);
    }
    
    public ServiceReference getProviderRef() {
        return providerRef;
    }

    /**
	 * @see Object#equals(Object)
	 */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof MonitoringService) {
            MonitoringService that = (MonitoringService)o;
            // Identity rests on the same three references that hashCode folds; providerRef goes
            // through equalsAllowNull because it may be null.
            if (EqualsHelper.equalsNotNull(this.profile, that.profile) &&
                EqualsHelper.equalsNotNull(this.systemRef, that.systemRef) && 
                EqualsHelper.equalsAllowNull(this.providerRef, that.providerRef)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @see Object#hashCode()
     */
    public int hashCode() {
        int r = 0;
        r = HashCodeHelper.hashCode(r, this.profile);
        r = HashCodeHelper.hashCode(r, this.systemRef);
        r = HashCodeHelper.hashCode(r, this.providerRef);
        return r;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        return getId();
    }

    public Object getLastCollected() throws UnsupportedOperationException {
        // Returns null when not activated, when there is no provider or it cannot be obtained, or
        // when the provider throws; the exception is only logged.
        if (!activated) {
            return null;
        }
        IProvider provider = providerRef == null ? null : (IProvider)profile.context.getService(providerRef);
        if (provider != null) {
            try {
                return provider.getLastCollected();
            } catch (Exception e) {
                logger.log(Level.WARNING, NLS.bind(Messages.monservice_provider_error, new Object[]{this, providerRef.getProperty(Constants.SERVICE_PID), e}));
            } finally {
                // Releases the provider even when getLastCollected throws, keeping gets and ungets
                // balanced.
                profile.context.ungetService(providerRef);
            }
        }
        return null;
    }
    
    public String getServiceId() {
        return getId();
    }
    
    public String getServiceType() {
        return profile.getServiceType();
    }
    
    public boolean isValid() {
        return alive;
    }

    public Calendar getLastCompletionTime() {
        if (lastCompletionTime == null) {
            return null;
        }        
        // Returns a copy so callers cannot change the stored time.
        return (Calendar)lastCompletionTime.clone();
    }

    public int getLastCompletionStatus() {
        return lastCompletionStatus;
    }
    
    public Calendar getNextPerformanceTime() {
        return profile.getNextPerformanceTime(0L);
    }
    
    public int getServiceStatus() {
        // Codes: -1 after close, 0 when the profile is disabled or the service is not activated, 2
        // while invoke is running doInvoke, 1 when activated and idle.
        if (!alive) {
            return -1;
        }
        if (!profile.getEnabled()) {
            return 0;
        }
        if (!activated) {
            return 0;
        }
        if (running) {
            return 2;
        }
        return 1;
    }

    public String getServiceStatusText() {
        // There is no text for a closed service; close deactivates, so a closed service reports
        // the not-enabled or not-activated text.
        if (!profile.getEnabled()) {
            return Messages.monservice_not_enabled_status;
        }
        if (!activated) {
            return Messages.monservice_not_activated_status;
        }
        if (running) {
            return Messages.monservice_running_status;
        }
        return Messages.monservice_sleeping_status;
    }

    public Date getLastCompletionDate() {
        return createDate(lastCompletionTime);
    }
    
    public Date getNextPerformanceDate() {
        return createDate(getNextPerformanceTime());
    }
    
    public boolean match(Filter filter) {
        return false;
    }

    /**
     * Activate the monitoring service.
     * 
     * <p>The activation process invokes the startService method on
     * the associated provider.</p>
     */
    protected synchronized void activate() {
        // Calling activate twice without a deactivate in between throws IllegalStateException.
        if (activated) {
            throw new IllegalStateException(NLS.bind(Messages.monservice_already_activated, this));
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, NLS.bind(Messages.monservice_activating, this));
        }
        // Activate service with provider
        if (providerRef != null) {
            IProvider provider = (IProvider)profile.context.getService(providerRef);
            // If a provider reference is set but getService returns null, activation still
            // succeeds, with no startService call and no session.
            if (provider != null) {
                try {
                    // Create session information
                    session = new Hashtable();
                    // Start/activate the service
                    provider.startService(systemRef, this, session);
                } catch (Exception e) {
                    logger.log(Level.WARNING, NLS.bind(Messages.monservice_provider_error, new Object[]{this, providerRef.getProperty(Constants.SERVICE_PID), e}));
                    AuditLogManager.log("da_inventory_service_provider_error", new Object[]{provider,e}); //$NON-NLS-1$
                    // On a startService failure this returns before activated is set, so the
                    // profile is not told of activation; the finally block still releases the
                    // provider.
                    return;
                } finally {
                    profile.context.ungetService(providerRef);
                }
            }
        }
        // Set only after the provider accepted startService, so invoke and getLastCollected treat
        // the service as active only once the provider has been started.
        activated = true;
        profile.serviceActivated(this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, NLS.bind(Messages.monservice_activated, this));
        }
    }
    
    /**
     * Deactivate the monitoring service.
     * 
     * <p>The deactivation process invokes the stopService method on
     * the associated provider.</p>
     */
    protected synchronized void deactivate() {
        // Deactivating an inactive service, such as close after a failed activate, does nothing.
        if (!activated) {
            return;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, NLS.bind(Messages.monservice_deactivating, this));
        }
        // Cleared before stopService is called; invoke checks activated on entry and again before
        // recording its status, so from here it no longer treats the service as active.
        activated = false;
        // Deactivate service with provider
        if (providerRef != null) {
            IProvider provider = (IProvider)profile.context.getService(providerRef);
            if (provider != null) {
                try {
                    // Receives the same session table given to startService.
                    provider.stopService(systemRef, this, session);
                } catch (Exception e) {
                    logger.log(Level.WARNING, NLS.bind(Messages.monservice_provider_error, new Object[]{this, providerRef.getProperty(Constants.SERVICE_PID), e}));
                } finally {
                    profile.context.ungetService(providerRef);
                }
            }
        }
        // Dropped even if stopService threw, so a later activation does not see this table.
        session = null;
        profile.serviceDeactivated(this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, NLS.bind(Messages.monservice_deactivated, this));
        }
    }
    
    /**
     * Invoke an action on this monitoring service asynchronously
     * through the service profile.
     * 
     * @param action Name of the action.
     * @param args Optional keyword-value arguments for the action.
     */
    protected final void invokeAsynch(String action, Dictionary args) {
        profile.invokeAsynch(this, action, args);
    }
    
    /**
     * Invoke an action on this monitoring service
     * via its associated provider.
     * 
     * @param action Name of the action.
     * @param args Optional keyword-value arguments for the action.
     * 
     * @return The result of doInvoke, or -1 if the service is not
     *  alive, activated and enabled, or if the invocation failed.
     */
    protected final int invoke(String action, Dictionary args) {
        // Stays -1 if the service is inactive or doInvoke throws.
        int rc = -1;
        if (alive && activated && profile.getEnabled()) {
            if (args == null) {
                // Subclasses always receive a non-null args table from this method.
                args = new Hashtable();
            }
            // Makes getServiceStatus report 2 and getServiceStatusText report running until the
            // finally block clears it.
            running = true;
            IProvider provider = null;
            try {
                if (providerRef != null) {
                    // A provider that cannot be obtained gives doInvoke a null provider, the same
                    // as a service with no provider.
                    provider = (IProvider)profile.context.getService(providerRef);
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(NLS.bind(Messages.monservice_invoke, this, action));
                }
                rc = doInvoke(provider, action, args);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, NLS.bind(Messages.monservice_invoke_error, new Object[]{this, action, t }), t);
            } finally {
                if (provider != null) {
                    profile.context.ungetService(providerRef);
                }
                // If deactivate ran while doInvoke was running, the result is not recorded;
                // otherwise even a failed run stores -1 with the current time.
                if (activated) {
                    setLastCompletionStatus(rc);
                }
                running = false;
            }
            return rc;
        }
        if (logger.isLoggable(Level.WARNING)) {
            logger.info(String.format("Alive = {%b}, Activated = {%b} Enabled = {%b}", alive, activated, profile.getEnabled())); //$NON-NLS-1$
            logger.log(Level.WARNING, NLS.bind(Messages.monservice_invoke_cancelled, this, action));
        }            
        return rc;
    }
    
    /*
     * Perform an action on this monitoring service
     * via its associated provider.
     * 
     * @param provider The provider, or null if there is none.
     * @param command Name of the action.
     * @param args Keyword-value arguments for the action.
     * 
     * @return The completion status of the action.
     */
    protected abstract int doInvoke(IProvider provider, String command, Dictionary args);
    
    /**
     * Updates the in-memory fields first, then puts the two keys into the existing store entry for
     * getId rather than replacing it, so other properties kept there remain. Any failure,
     * including one in MonitorStore, is logged and swallowed, so the in-memory values can be newer
     * than the stored ones.
     */
    protected void setLastCompletionStatus(int status) {
        try {
            MonitorStore ms = MonitorStore.instance();
            lastCompletionStatus = status;
            lastCompletionTime = Calendar.getInstance();
            Dictionary properties = ms.getProperties(getId());
            properties.put(LAST_COMPLETION_STATUS, new Integer(status));
            properties.put(LAST_COMPLETION_TIME, lastCompletionTime);
            ms.setProperties(getId(), properties);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Unexpected error updating status for \""+getId()+"\"", t);  //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    private Dictionary getPersistentProperties() {
        return MonitorStore.instance().getProperties(getId());
    }

    /**
     * Set the persistent properties.
     */
    private void setProperties(Dictionary properties) {
        // Entries that are missing or of another type leave the field unchanged, so a new id keeps
        // status 0 and a null time.
        Object status = properties.get(LAST_COMPLETION_STATUS);
        if (status != null) {
            if (status instanceof Integer) {
                lastCompletionStatus = ((Integer)status).intValue();
            }
        }
        Object time = properties.get(LAST_COMPLETION_TIME);
        if (time != null) {
            if (time instanceof Calendar) {
                // The stored Calendar is assigned directly; getLastCompletionTime clones it on the
                // way out.
                lastCompletionTime = (Calendar)time;
            }
        }
    }

    private static Date createDate(Calendar time) {
        if (time == null) {
            return null;
        }
        return new Date(time.getTimeInMillis());
    }
    
    public boolean isEnabled() {
        boolean rc = true;  
        // Same three conditions invoke checks before running doInvoke, so true here means an
        // invoke would not be cancelled.
        if (!alive || !activated || !profile.getEnabled()) {
            rc = false;
        }
        return rc;
    }

    public String getMonitoringServiceCategory() {
        String s = null;
        if (providerRef != null) {
            // Providers can publish a category as a service property; without a provider or that
            // property the category is "local". A non-String value here throws ClassCastException.
            s  = (String)providerRef.getProperty("monitor.service.category"); //$NON-NLS-1$
        }
        if (s != null) {
            return s;
        } else {
            return "local"; //$NON-NLS-1$
        }
    }
}
