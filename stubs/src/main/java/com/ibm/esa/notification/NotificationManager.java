/*
 * Stand-in for the agent's notification bundle (com.ibm.esa.notification):
 * where the real one sends the notification out, this logs what it received.
 */
package com.ibm.esa.notification;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.logging.Logger;

public class NotificationManager {

    public static final Logger logger = Logger.getLogger(NotificationManager.class.getName());

    /**
     * @return A completed Future with 0.
     */
    public static Future<Integer> sendNotification(int severity, String subject, String message, NotificationSNMPInfo info) {
        logger.info("NOTIFICATION severity=" + severity + ", subject=" + subject + ", message=" + message //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + ", " + info); //$NON-NLS-1$
        return CompletableFuture.completedFuture(Integer.valueOf(0));
    }
}
