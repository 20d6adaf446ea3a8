package com.ibm.esa.monitor.impl.symptom;

import com.ibm.esa.config.IManagedService;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.symptom.FilteredOutException;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;

/**
 * This class is responsible for monitoring the symptoms being
 * created, and applying rules that may suppress them (eliminate
 * duplicates, etc.,).
 */
public class ErrorSuppressor implements ISymptomFilter, IManagedService {
 
	/**
	 * The default ranking for this service.
	 */
    public final static int DEFAULT_RANKING = 1000;
    
	/**
	 * Property specifying whether reoccurrence blackouts are enabled.
	 */
    public static final String ENABLE = "blackout.enable";
	
	/**
	 * Property specifying the reoccurrence blackout interval.
	 * The length of time during which PMR's should not be generated
	 * after each previous error occurrence.
	 */
	public static final String INTERVAL = "blackout.interval";
    
	/**
	 * Property specifying the blackout interval units used with
	 * <code>INTERVAL</code>.
	 */
	public static final String INTERVAL_UNITS = "blackout.interval.units";

    public static final int SECONDS = 1;
    public static final int MINUTES = 2;
    public static final int HOURS   = 3;
    public static final int DAYS    = 4;

    private final BundleContext context;
    private ServiceRegistration configReg;
    private ServiceRegistration filterReg;
    private boolean alive;
    private boolean blackoutEnabled;
    /**
     * -1 marks the interval as not yet read. getBlackoutPeriod re-reads the system property while
     * it is negative.
     */
    private int blackoutInterval = -1;
    private int blackoutUnits = DEFAULT_INTERVAL_UNITS;

    static private final int DEFAULT_INTERVAL = 4;
	static final private int DEFAULT_INTERVAL_UNITS = HOURS;
    /**
     * SimpleDateFormat is not thread-safe. This shared instance is used only for log output in
     * filterSymptom.
     */
    private static DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The name of the systems property that overrides the default behaviour
     * of the ESA blackout period.
     */
    private static final String BLACKOUT_PERIOD_PROPERTY = "com.ibm.esa.monitor.problem.blackout";
	
    /**
     * Constructor.
     * 
     * @param context The bundle context.
     */
    protected ErrorSuppressor(final BundleContext context) {
        logger.setLevel(LogFactory.getJavaLogLevel());
        this.alive = true;
        this.context = context;
        this.blackoutEnabled = false;
        // The interval comes from the system property, and blackout stays disabled until
        // configuration arrives through updated. Registering the managed service last means
        // updated runs only after these fields are set.
        setBlackoutInterval();
        registerConfiguredService();
    }
    
    /**
     * See {@link com.ibm.esa.config.IManagedService}.
     */
    public boolean isClosed() {
        return !alive;
    }
    
    /**
     * Shuts down this suppressor and unregisters its services.
     */
    public synchronized void close() {
        
    	// alive is cleared before unregistering, so an updated call that arrives meanwhile returns
    	// early instead of registering the filter again.
    	this.alive = false;
        
        if (filterReg != null) {
        	filterReg.unregister(); filterReg = null; 
        }
        
        if (configReg != null) {
        	configReg.unregister(); configReg = null; 
        }
    }

    /**
     * See {@link com.ibm.esa.config.IManagedService}.
     */
    public synchronized void updated(Dictionary properties) throws ConfigurationException {
        if (!alive) return;
        
        logger.log(Level.FINE, NLS.bind(Messages.error_suppressor_config_updated, properties));
		
        // With no configuration, an empty dictionary is used. Every setting keeps its current
        // value, but the filter is still registered.
        if (properties == null) properties = new Hashtable();
        
        // Each setting starts from its current value, so an absent property leaves it unchanged.
        boolean enabled = blackoutEnabled;
        int interval = getBlackoutPeriod();
        int units = blackoutUnits;
        
        // enable
        
        Object enableProperty = properties.get(ENABLE);
        
        if (enableProperty != null) {
        
        // Every check throws before any field is assigned, so one bad property leaves all settings
        // as they were.
        if (!(enableProperty instanceof Boolean)) 
            throw new ConfigurationException(ENABLE, Messages.not_a_boolean);
            enabled = ((Boolean)enableProperty).booleanValue();
        }
        
        // interval
        
        Object intervalProperty = properties.get(INTERVAL);
        
        if (intervalProperty != null) {
        	
            if (!(intervalProperty instanceof Integer)) 
                throw new ConfigurationException(INTERVAL, Messages.not_a_integer);
            interval = ((Integer)intervalProperty).intValue();
            
            // Zero is allowed. The blackout then ends at the last error time, so no later symptom
            // is filtered.
            if (interval < 0) 
                throw new ConfigurationException(INTERVAL, Messages.cannot_b_lt_0);
        }
        
        // units
        
        Object unitsProperty = properties.get(INTERVAL_UNITS);
        
        if (unitsProperty != null) {
        	
            if (!(unitsProperty instanceof Integer)) 
                throw new ConfigurationException(INTERVAL_UNITS, Messages.not_a_integer);
            
            units = ((Integer)unitsProperty).intValue();
            
            // Only 1 (SECONDS) through 4 (DAYS) are accepted. add() handles exactly these codes.
            if (units < SECONDS || units > DAYS) 
                throw new ConfigurationException(INTERVAL_UNITS, NLS.bind(Messages.error_suppressor_bad_interval_units, new Integer(SECONDS), new Integer(DAYS)));
            
        }
        
        // ranking
        
        Object ranking = properties.get(Constants.SERVICE_RANKING);
        
        // With no ranking supplied, 1000 is used.
        if (ranking == null) ranking = new Integer(DEFAULT_RANKING);
        
		// If all values are OK, then save the values.
		
        blackoutEnabled = enabled;
        blackoutInterval = interval;
		blackoutUnits = units;
		
		// Put values into properties
		   
		properties.put(ENABLE, new Boolean(blackoutEnabled));
		// The effective values are written back into the dictionary, so the registered filter's
		// properties show them even when the configuration omitted them. This modifies the
		// caller's dictionary.
		properties.put(INTERVAL, new Integer(blackoutInterval));
		properties.put(INTERVAL_UNITS, new Integer(blackoutUnits));
	
		logSettings();

        // Redo registration.
        
        properties.put(Constants.SERVICE_RANKING, ranking);
        properties.put(Constants.SERVICE_VENDOR, "IBM");
        properties.put(Constants.SERVICE_DESCRIPTION, Messages.error_suppressor_service_description);
        
        // The filter is registered only on the first updated call, so it is not offered as a
        // service until configuration has been delivered once. Later calls just refresh its
        // properties.
        if (filterReg == null) {
            filterReg = context.registerService(
                ISymptomFilter.class.getName(), this, properties);
        }
        else {
            filterReg.setProperties(properties);
        }
        
    }
                
	/**
	 * See {@link com.ibm.esa.symptom.ISymptomFilter}.
	 */
    public synchronized Symptom filterSymptom(Symptom symptom) throws FilteredOutException { 

    	// Get current time
	
		Calendar now = Calendar.getInstance();		
		// The method is synchronized so that load, check and save of the state file are not
		// interleaved between calls on this instance.
		String systemId = symptom.getSystemId();
		
		logger.log(Level.FINE, NLS.bind(Messages.error_suppressor_filter_symptom, new Object[] { systemId, format.format(now.getTime()), symptom }));
	       
		// Ignore ESA Test errors
		
        if (ErrorMonitoringService.ESATEST_ERROR_CODE.equals(symptom.getErrorCode())) {
            logger.log(Level.FINE, NLS.bind(Messages.error_suppressor_ignoring_test, systemId));
            // Test errors always pass and do not touch the stored last-error time, so they never
            // start a blackout.
            return symptom; 
        }
		
		// A fresh store is read from the file on every call, so the decision uses the persisted
		// time.
		ErrorStateStore store = new ErrorStateStore(this.context);
		store.loadState(); 
		Calendar c = store.getLastErrorTime(systemId);
		
		// Need to check for the first Error
		
		if (c == null) {
			
			logger.log(Level.FINE, NLS.bind(Messages.error_suppressor_no_last_error, systemId));
            
        }
        else if (this.blackoutEnabled) {
        	
            // Ok, we have a valid last error date, so
			// we will calculate when the black out period ends.
        	// c = The date and time of the last error.
            // c is referenced and used when adding the blackout interval.
        	
			logger.log(Level.FINE, NLS.bind(Messages.error_suppressor_last_error, systemId, format.format(c.getTime())));
        	
            // calculate date + blackout interval...
			// At this point c = The date and time of the last error.
			// Add blackout period to C ...
			
            add(c, this.blackoutUnits, this.blackoutInterval);
			
			// at this point c = (the date and time of the last error) +
			// (the configured black out period)  
	     	            
            logger.log(Level.FINE, NLS.bind(Messages.error_suppressor_black_out_ends, 
            	systemId, format.format(c.getTime())));
            
            /* 
             * If "c" (date and time of last error plus (+) black out period) is less than the current 
             * date and time, that means that the black out period has expired and we store the current
             * date and time and notify the upper layer.
             * 
             * If "c" (date and time of last error plus (+) black out period) is greater than the current 
             * date and time, that means that the black out period has NOT expired and we do NOT store 
             * the current date and time and do NOT notify the upper layer.
             */

            // This value will be true if
            // The set amount of time has not passed since
            // the last error was generated.

            if (now.before(c)) {
            	String message = NLS.bind(Messages.error_suppressor_symptom_filtered, systemId, symptom); 
            	logger.log(Level.FINE, message);
                // A filtered symptom does not update the stored time. The blackout is measured
                // from the last symptom that passed, and repeats do not extend it.
                throw new FilteredOutException(message);
            }

		}
        else {
        	
			// With blackout disabled, every symptom passes, but its time is still recorded.
			// Enabling blackout later therefore measures from the latest one.
			logger.log(Level.FINE, Messages.error_suppressor_blackout_disabled);
            
        }

		// Store values if notifying the upper layers
		
        store.setLastErrorTime(systemId, now);
		store.saveState(); 
    	
		return symptom;
		
    }
    
    /**
     * Registers ourselves as a managed service.
     */
    private void registerConfiguredService() {
    	
        Hashtable p = new Hashtable();
        
        p.put(Constants.SERVICE_VENDOR, "IBM");
        p.put(Constants.SERVICE_DESCRIPTION, Messages.error_suppressor_service_description);
        // The PID is this class's name, and configuration for that PID is delivered to updated.
        p.put(Constants.SERVICE_PID, this.getClass().getName());
        
        configReg = context.registerService(
        	IManagedService.class.getName(), this, p);
        
    }
	
    /**
     * Logs current settings.
     */
    private void logSettings() {
    	
	    logger.log(Level.FINE, NLS.bind(Messages.error_suppressor_updated, new Object[] { new Boolean(blackoutEnabled), new Integer(blackoutInterval), new Integer(blackoutUnits) }));
    	  
    }
    
    /**
     * Adds the given interval, in the given interval unit, to the calendar.
     * 
     * @param c The calendar to be modified.
     * @param units The interval units.
     * @param interval The interval to add.
     */
    private static void add(Calendar c, int units, int interval) {
    	
        // Codes outside 1..4 leave c unchanged. blackoutUnits only ever holds the default or a
        // value that updated has validated.
        switch (units) {
        
        case SECONDS: {
        	
            c.add(Calendar.SECOND, interval);
            return;
        }
        case MINUTES: {
        	
            c.add(Calendar.MINUTE, interval);
            return;
        }
        case HOURS: {
        	
            // Adding to Calendar.HOUR adds whole hours, the same as HOUR_OF_DAY.
            c.add(Calendar.HOUR, interval);
            return;
        }
        case DAYS: {
        	
            // DATE adds calendar days, so across a daylight-saving change one day can be 23 or 25
            // hours.
            c.add(Calendar.DATE, interval);
            return;
        }
        
        }
        
    }
    
    /**
     * Establishes the blackout interval.  If the Java system property
     * named {@link #BLACKOUT_PERIOD_PROPERTY} holds a non-negative integer,
     * that value is used; otherwise {@link #DEFAULT_INTERVAL} is used.
     */
    private void setBlackoutInterval() {
        
    	Integer interval;

        try {
        	
            // If the property is unset, "4" is parsed. Example: a value of 12 gives 12, counted in
            // blackoutUnits (hours by default). Non-numeric text throws NumberFormatException and
            // falls back to the default.
            interval = new Integer(System.getProperty(BLACKOUT_PERIOD_PROPERTY, Integer.toString(DEFAULT_INTERVAL)));

            if (interval.intValue() < 0) {
            	
                logger.log(Level.FINE, "ErrorSuppressor : "+BLACKOUT_PERIOD_PROPERTY+" property has a value less than 0, setting to DEFAULT_INTERVAL = "+DEFAULT_INTERVAL);
            	
                this.blackoutInterval = DEFAULT_INTERVAL;
            }
            else {
            	
                this.blackoutInterval = interval.intValue();  
            }
            
        } catch (NumberFormatException e) {
        	
            logger.log(Level.FINE, "ErrorSuppressor : the property "+BLACKOUT_PERIOD_PROPERTY+" could not be set cause is not a valid numeric value, set to DEFAULT_INTERVAL = "+DEFAULT_INTERVAL);
            this.blackoutInterval = DEFAULT_INTERVAL;
        }

        logger.log(Level.FINE, "ErrorSuppressor: blackout interval set to " + this.blackoutInterval);
    }
    
    /**
     * Returns the black out period.  If the black out period has not yet been
     * initialized, initialization is performed.
     * 
     * @return The blackoutInterval
     */
    private int getBlackoutPeriod() {
        
        // Negative means not yet read. See the -1 initial value.
        if (blackoutInterval < 0) {
            setBlackoutInterval();
        }
        
        return blackoutInterval;
    }
    
    /**
     * Returns a string representation.
     * 
     * @return A string representation of this filter.
     */
    public String toString() {
        return getClass().getName();
    }
    
    public static final Logger logger = Logger.getLogger(ErrorSuppressor.class.getName());
    static final long serialVersionUID = 10000;
}
