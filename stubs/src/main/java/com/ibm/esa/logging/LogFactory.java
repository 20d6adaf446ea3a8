/*
 * Stand-in for the agent's logging bundle (com.ibm.esa.logging): the level
 * comes from the system property com.ibm.esa.logging.level (INFO when unset).
 */
package com.ibm.esa.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    /**
     * The system property that names the log level (a java.util.logging level name).
     */
    public static final String LEVEL_PROPERTY = "com.ibm.esa.logging.level"; //$NON-NLS-1$

    /**
     * @return The configured java.util.logging level, INFO when unset or not a level.
     */
    public static Level getJavaLogLevel() {
        String s = System.getProperty(LEVEL_PROPERTY);
        if (s != null) {
            try {
                return Level.parse(s.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                // fall through to the default
            }
        }
        return Level.INFO;
    }

    /**
     * @return A log for the class, at the configured level.
     */
    public static Log getLog(Class c) {
        Logger logger = Logger.getLogger(c.getName());
        logger.setLevel(getJavaLogLevel());
        return new Log(logger);
    }
}
