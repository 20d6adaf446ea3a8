/*
 * Stand-in for the agent's audit bundle (com.ibm.esa.audit): each audit entry,
 * its id and its arguments, is logged through java.util.logging.
 */
package com.ibm.esa.audit;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditLogManager {

    public static final Logger logger = Logger.getLogger(AuditLogManager.class.getName());

    /**
     * Write an audit entry.
     * @param id The id of the entry.
     * @param args Its arguments: none, one, or an Object[].
     */
    public static void log(String id, Object... args) {
        logger.log(Level.INFO, "AUDIT " + id + " " + Arrays.deepToString(args)); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
