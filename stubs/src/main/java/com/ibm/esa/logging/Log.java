/*
 * Stand-in for the agent's logging bundle (com.ibm.esa.logging): a log that
 * writes through java.util.logging.
 */
package com.ibm.esa.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void warn(Object message) {
        logger.log(Level.WARNING, String.valueOf(message));
    }
}
