package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.utils.IMemento;
import com.ibm.esa.monitor.utils.MementoHelper;
import com.ibm.esa.monitor.utils.SimpleDictionary;
import com.ibm.esa.monitor.utils.XMLMemento;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * THIS IS INTERNAL ONLY AND SHOULD NOT BE USED BY CONSUMERS. This store is used
 * to capture a snap of the monitor.
 */

public class MonitorStore {
	/**
	 * Return the most recently created store.
	 */
	protected static MonitorStore instance() {
		// Returns whichever store was constructed last, even after it has been closed; it is null
		// until one has been built.
		return instance;
	}

	/**
	 * Time the monitor was activated, in milliseconds.
	 */
	private long activationTime;

	/**
	 * The most recently created store.
	 */
	private static MonitorStore instance;

	/**
	 * Default name to use for the store.
	 */
	public static final String DEFAULT_STORE_NAME = "Monitor.xml";

	/**
	 * The state location file
	 */
	private File stateFile;

	/**
	 * Alive?
	 */
	private boolean alive;

	/**
	 * Is there info to save?
	 */
	private boolean dirty;

	/**
	 * Create the MonitorStore for the provide state location.
	 * 
	 * @param context the bundle context whose state location holds the store
	 */
	public MonitorStore(BundleContext context) {
		logger.setLevel(LogFactory.getJavaLogLevel());

		// set up our start time
		activationTime = System.currentTimeMillis();
		alive = true;

		// Every new store replaces the static instance, so instance() always tracks the most
		// recent construction.
		instance = this;
		Bundle bundle = context.getBundle();
		IPath path = Platform.getStateLocation(bundle);
		File fullStateLocation = path.toFile();
		this.stateFile = new File(fullStateLocation, DEFAULT_STORE_NAME);
	}
	/**
	 * Close.
	 */
	public synchronized void close() {
		alive = false;
		if (dirty)
			save();
	}

	/**
	 * Return the monitor properties for the provide path.
	 * 
	 * @param path 
	 * @return Dictionary
	 */
	public synchronized Dictionary getProperties(String path) {
		if (logger.isLoggable(Level.FINE)) {
			String text = NLS.bind(Messages.monservice_store_get_props, path);
			logger.log(Level.FINE, text);
		}

		// Returns the stored table itself. Edits to it show up in the next save but do not start
		// one. An unknown path gets a fresh empty table, and that table is not added to the map.
		Hashtable d = (Hashtable) propertiesMap.get(path);
		if (d == null) {
			return new Hashtable();
		} else {
			return d;
		}
	}

	/**
	 * Set the monitor properties for the provide path to the provide value.
	 * 
	 * @param path 
	 * @param properties 
	 */
	public synchronized void setProperties(String path, Dictionary properties) {
		if (logger.isLoggable(Level.FINE)) {
			String text = NLS.bind(Messages.monservice_store_set_props, path);
			logger.log(Level.FINE, text);
		}

		// note: SimpleDictionary will
		// copy the contents of the properties
		propertiesMap.put(path, new SimpleDictionary(properties));

		// Save any change we see.
		save();
	}

	/**
	 * load snapshot
	 */
	public synchronized void load() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, Messages.monservice_snapshot_loading);

		// Once the store is closed, load leaves the map and the file untouched.
		if (!alive)
			return;

		// First time, save a inital snapshot
		if (stateFile.exists()) {
			try {
				recoverSnapshot(XMLMemento.createReadRoot(stateFile));
				// Cleared only when recovery completes. If parsing fails part way, the entries
				// recovered so far stay in the map.
				dirty = false;
			} catch (Exception e) {
				// display warning
				String text = NLS.bind(Messages.monservice_snapshot_store_load_error, stateFile, e);
				logger.log(Level.WARNING, text);
				AuditLogManager.log("da_monservice_snapshot_store_load_error", new Object[] { stateFile, e });
			}
		} else {
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, Messages.monservice_snapshot_inital);
			// No file yet: writes one at once, holding the activation time and any properties set
			// so far.
			save();
		}

	}

	/**
	 * Save the snapshot.
	 */
	public synchronized void save() {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, Messages.monservice_snapshot_saving);

		// After close, nothing more is written.
		if (!alive)
			return;

		try {
			XMLMemento memento = XMLMemento.createWriteRoot(ROOT_TAG);
			takeSnapshot(memento);
			memento.write(stateFile, HEADER, true);
			// Cleared only after a successful write. Only IOException is caught; any other
			// exception reaches the caller.
			dirty = false;
		} catch (IOException e) {
			// warning
			String text = NLS.bind(Messages.monservice_snapshot_store_save_error, stateFile, e);
			logger.log(Level.WARNING, text);
			AuditLogManager.log("da_monservice_snapshot_store_save_error", new Object[] { stateFile, e });
		}
	}

	/**
	 * Recover a snapshot from the memento.
	 * 
	 * @param memento 
	 */
	protected void recoverSnapshot(IMemento memento) {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, Messages.monservice_snapshot_recovering);

		// activation time
		IMemento m = memento.getChild(ACTIVATION_TIME_TAG);
		if (m != null)
			activationTime = m.getLong(VALUE_ATTR, -1);

		IMemento[] children = memento.getChildren(PROPERTIES_TAG);
		for (int i = 0; i < children.length; i++) {
			IMemento child = children[i];
			String path = child.getString(PATH_ATTR);

			if (logger.isLoggable(Level.FINE)) {
				String text = NLS.bind(Messages.monservice_snapshot_recover, path);
				logger.log(Level.FINE, text);
			}

			// Entries with a missing or blank path are skipped with a warning. A later entry with
			// the same path overwrites an earlier one.
			if (path == null || "".equals(path.trim())) {
				logger.log(Level.WARNING, Messages.monservice_snapshot_recover_bad_path);
				continue;
			}

			Hashtable p = new Hashtable();
			MementoHelper.recover(child, p);
			// Recovered entries are merged into the current map; paths not in the file are kept.
			propertiesMap.put(path, p);
		}
	}

	/**
	 * take a snapshot.
	 * 
	 * @param memento 
	 */
	protected void takeSnapshot(IMemento memento) {
		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, Messages.monservice_snapshot_taking);

		// Activation time
		IMemento m = memento.createChild(ACTIVATION_TIME_TAG);
		m.setLong(VALUE_ATTR, activationTime);
		// Units are written for readers of the file only; recoverSnapshot never reads them.
		m.setString(UNITS_ATTR, MSEC_UNITS);

		// Sorting gives the file a stable entry order between saves. It requires every key to be a
		// String.
		List paths = new ArrayList(propertiesMap.keySet());
		Collections.sort(paths);

		for (Iterator i = paths.iterator(); i.hasNext();) {
			String path = (String) i.next();
			Hashtable p = (Hashtable) propertiesMap.get(path);

			if (logger.isLoggable(Level.FINE)) {
				String text = NLS.bind(Messages.monservice_snapshot_take, path);
				logger.log(Level.FINE, text);
			}

			IMemento a = memento.createChild(PROPERTIES_TAG);
			a.setString(PATH_ATTR, path);
			MementoHelper.snapshot(a, p);
		}

	}

	private Map propertiesMap = new HashMap();
	private static final String ROOT_TAG = "monitorStore";
	private static final String PROPERTIES_TAG = "service";
	private static final String ACTIVATION_TIME_TAG = "activationTime";
	private static final String PATH_ATTR = "path";
	private static final String VALUE_ATTR = "value";
	private static final String UNITS_ATTR = "units";
	private static final String MSEC_UNITS = "msec";
	private static final String HEADER = "IBM ESA Monitor Store - Please don't modify";
	static final long serialVersionUID = 10000L;
	/** Logger */
	public static final Logger logger = Logger.getLogger(MonitorStore.class
			.getName());
}
