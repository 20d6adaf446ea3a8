/*
 * Starts and stops the monitoring bundle's parts for the OSGi framework. start creates the console
 * command provider and then the error, inventory, heartbeat and monitor activators in that order,
 * keeping each in a field. If any of them throws, start calls stop to undo what already exists and
 * rethrows. stop works through the fields in its own order, stopping and clearing only those that
 * are set, so it serves both a normal shutdown and a partial start.
 */
package com.ibm.esa.monitor.impl;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.console.DaCommandProvider;
import com.ibm.esa.monitor.impl.heartbeat.HeartbeatActivator;
import com.ibm.esa.monitor.impl.inventory.InventoryActivator;
import com.ibm.esa.monitor.impl.monitor.MonitorActivator;
import com.ibm.esa.monitor.impl.symptom.ErrorActivator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
Bundle Activator for the Monitoring.

The Activator starts the console command provider and the error, inventory,
heartbeat and monitor activators.

@see com.ibm.esa.monitor.impl.console.DaCommandProvider
*/
public class Activator implements BundleActivator {
    private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT_SHORT;

    /**
     * The Console command provider that we will be registering with OSGi.
     */
    private DaCommandProvider console;
	/**
	 * Starts all the monitoring activators.
	 * @param context The Bundle Context.
	 * @throws Exception in case an activator fails to start.
	 */
    public void start(BundleContext context) throws Exception {
    	// The bundle's symbolic name only labels the starting, started, stopping and stopped log
    	// messages.
    	Bundle b = context.getBundle();
    	String name = b.getSymbolicName();
        if (logger.isLoggable(Level.FINE) ) {
            logger.log(Level.FINE, NLS.bind(Messages.plugin_starting,name));
        }
    	try {
            if (logger.isLoggable(Level.FINE) ) {
                logger.log(Level.FINE, "Start console command provider");
            }
            // Created before the activators, so it already exists when stop runs after a later
            // failure and is closed there too.
            this.console = new DaCommandProvider(context);

            if (logger.isLoggable(Level.FINE) ) {
                    logger.log(Level.FINE, Messages.plugin_start_error_activator);
            }
            // Each field is assigned before its start call, so an activator whose start throws is
            // still non-null and stop will call its stop as well.
            this.errorActivator = new ErrorActivator();
            this.errorActivator.start(context);
            if (logger.isLoggable(Level.FINE) ) {
                logger.log(Level.FINE, Messages.plugin_start_inventory_activator);
            }
            this.inventoryActivator = new InventoryActivator();
            this.inventoryActivator.start(context);
            if (logger.isLoggable(Level.FINE) ) {
                logger.log(Level.FINE, Messages.plugin_start_heartbeat_activator);
            }
            this.heartbeatActivator = new HeartbeatActivator();
            this.heartbeatActivator.start(context);
            if (logger.isLoggable(Level.FINE) ) {
                logger.log(Level.FINE, Messages.plugin_start_monitor_activator);
            }
            this.monitorActivator = new MonitorActivator();
            this.monitorActivator.start(context);
    	} catch (Exception e) {
    		// Rolls back what was set so far; stop logs instead of throwing, so the original
    		// exception is the one rethrown to the framework.
    		stop(context);
    		throw e;
    	}
        if (logger.isLoggable(Level.FINE) ) {
            logger.log(Level.FINE, NLS.bind(Messages.plugin_started,name));
        }
	}
	/**
	 * Stops All Monitoring Activators.
	 * @param context The Bundle Context.
	 * @throws Exception if an error occurs.
	 */
	public void stop(BundleContext context) throws Exception {
    	Bundle b = context.getBundle();
    	String name = b.getSymbolicName();
        if (logger.isLoggable(Level.FINE) ) {
    		logger.log(Level.FINE, Messages.bind(Messages.plugin_stopping, name) );
        }
    	try {
            if (logger.isLoggable(Level.FINE) ) {
                    logger.log(Level.FINE, Messages.plugin_stop_monitor_activator);
            }
            // Stopping order is monitor, inventory, error, heartbeat, then console, which is not
            // the reverse of the start order.
            if ( this.monitorActivator != null ) {
            	this.monitorActivator.stop(context);
            	// Clearing the field makes a second stop call skip this activator.
            	this.monitorActivator = null;
            }
            if (logger.isLoggable(Level.FINE) ) {
                    logger.log(Level.FINE, Messages.plugin_stop_inventory_activator);
            }
            if ( this.inventoryActivator != null ) {
            	this.inventoryActivator.stop(context);
            	this.inventoryActivator = null;
            }
            if (logger.isLoggable(Level.FINE) ) {
                logger.log(Level.FINE, Messages.plugin_stop_status_activator);
            }
            if (logger.isLoggable(Level.FINE) ) {
                    logger.log(Level.FINE, Messages.plugin_stop_error_activator);
            }
            if ( this.errorActivator != null ) {
            	this.errorActivator.stop(context);
            	this.errorActivator = null;
            }
            if (logger.isLoggable(Level.FINE) ) {
                    logger.log(Level.FINE, Messages.plugin_stop_heartbeat_activator);
            }
            if ( this.heartbeatActivator != null ) {
            	this.heartbeatActivator.stop(context);
            	this.heartbeatActivator = null;
            }
            if (logger.isLoggable(Level.FINE) ) {
                    logger.log(Level.FINE, Messages.plugin_stop_sysinfo_activator);
            }
            if (logger.isLoggable(Level.FINE) ) {
                logger.log(Level.FINE, "Stop console command provider");
            }
            if ( this.console != null ) {
            	this.console.close();
                this.console = null;
            }
    	} catch (Exception e) {
    		// An exception ends the sequence at the failing step, leaving later parts set and
    		// unstopped; it is logged with its stack trace and not rethrown, so stop returns
    		// normally.
    		logger.log(Level.SEVERE, NLS.bind(Messages.plugin_stop_error,name,e), e);
    	}
        if (logger.isLoggable(Level.FINE) ) {
            logger.log(Level.FINE, Messages.bind(Messages.plugin_stopped, name) );
        }
	}

	/**
	 * A reference to the Error Activator
	 */
    private ErrorActivator errorActivator;
    /**
     * A reference to the Inventory Activator
     */
    private InventoryActivator inventoryActivator;
    /**
     * A reference to the Heartbeat Activator.
     */
    private HeartbeatActivator heartbeatActivator;
    /**
     * A reference to the Monitor Activator.
     */
    private MonitorActivator monitorActivator;

    /**
     *  Constructor for Activator.
     */
    public Activator() {
        // Every new instance sets the shared static logger's level from LogFactory, which decides
        // whether the FINE messages in start and stop are written.
        logger.setLevel(LogFactory.getJavaLogLevel());
    }

    /**
     * Use Java logger for diagnostics.
     */
    public static final Logger logger = Logger.getLogger(Activator.class.getName());
    static final long serialVersionUID = 10000L;
}
