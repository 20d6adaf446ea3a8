package com.ibm.esa.monitor.impl.symptom;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.utils.PropertyHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * This class serves as the persistent state store for the 
 * <code>ErrorSuppressor</code>. 
 */
public class ErrorStateStore {

    /**
     * Default name of properties file used to contain state information.
     */
    public static final String DEFAULT_STORE_NAME = "Error.state";

    /**
     * Constructor.
     * 
     * @param context The bundle context whose state location holds the properties file.
     */
    public ErrorStateStore(BundleContext context) { 
        // The logger is static, so setting the level here affects every ErrorStateStore.
        logger.setLevel(LogFactory.getJavaLogLevel());
        Bundle bundle = context.getBundle();
        // The file name is fixed, so every store built for the same bundle reads and writes the
        // same file.
        IPath path = Platform.getStateLocation(bundle); 
        this.stateFile = new File(path.toFile(), DEFAULT_STORE_NAME);
    }

    /**
     * Returns the last error time for the given system.
     * 
     * @param systemId The system identifier.
     * @return The last error time, or <code>null</code> if not set.
     */
    public Calendar getLastErrorTime(String systemId) {
    	
        // The key is the system id plus ".lastErrorTime", e.g. "sys1.lastErrorTime". The value is
        // milliseconds since the epoch.
        String ts = properties.getProperty(systemId + LAST_ERROR_TIME_SUFFIX); 
        
        if (ts != null) {
        	
           try { 
        	   
               Calendar c = Calendar.getInstance();
               // A value that does not parse is logged and treated as unset. The caller then
               // behaves as if this is the system's first error.
               long t = Long.parseLong(ts);
               c.setTimeInMillis(t);
               return c;
               
           } catch (Exception e) {
        	   
               logger.log(Level.WARNING, NLS.bind(
                  Messages.error_state_last_error_parse_error, ts, e));
           }
           
        }
        
        return null;
        
    }

    /**
     * Sets the last error time for the given system.
     * 
     * @param systemId The system identifier.
     * @param time The last error time.
     */
    public void setLastErrorTime(String systemId, Calendar time) {
        
    	// Stored as a decimal millisecond string, e.g. 90000 for 90 seconds after the epoch. This
    	// is the format getLastErrorTime parses.
    	properties.setProperty(systemId + LAST_ERROR_TIME_SUFFIX, 
           String.valueOf(time.getTimeInMillis()));
           
    }

    /**
     * Loads the state settings from the file.
     */
    public void loadState() {

    	// Was there a state file?
    	
        if (stateFile.exists()) {       	
            // The loaded properties replace the in-memory ones even if loading throws, so a failed
            // load can leave an empty or partial set. If no file exists, the current in-memory
            // values are kept.
            Properties p = new Properties();
            try {
                PropertyHelper.load(p, stateFile);
            }
            catch (Exception e) {	
                logger.log(Level.WARNING, NLS.bind(
                    Messages.error_state_load_error,
                    stateFile, e));
            }
            this.properties = p;
        }
        
    }
    

    /**
     * Saves state settings to the file.
     */
    public void saveState() {
    	
        try {
            // Write failures are only logged, so callers carry on as if the state had been saved.
            PropertyHelper.store(properties, stateFile, HEADER);	
        }
        catch (Exception e) { 
            logger.severe(NLS.bind(Messages.error_state_save_error, 
            	stateFile, e));
        }
        
    }


    private File stateFile;                     // the state file
	private Properties properties = new Properties();
	private static final String LAST_ERROR_TIME_SUFFIX = ".lastErrorTime";
	private static final String HEADER = "IBM ESA Error Store - Please don't modify";

	public static final Logger logger = Logger.getLogger(ErrorStateStore.class.getName());
	static final long serialVersionUID = 10000;
	
}
