/*
 * A test provider that acts as both an inventory provider and a symptom provider. startService,
 * stopService, collectInventory, enableSymptoms and disableSymptoms each append a text entry to
 * one list, so a test can check what the monitor asked for and in what order. Appends and
 * snapshots lock on the instance, and the fields are volatile, so a test thread can set failure or
 * read reporter while monitor threads call in.
 */
package com.ibm.esa.monitor;

import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.monitor.provider.IInventoryProvider;
import com.ibm.esa.monitor.provider.ISymptomProvider;
import com.ibm.esa.symptom.ISymptomReporter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.ServiceReference;

/**
 * An inventory and symptom provider of another bundle, that records what the
 * monitor asks of it.
 */
public class TestProvider implements IInventoryProvider, ISymptomProvider {

    /**
     * Only record appends to this list, under the instance lock, and calls() copies it under that
     * same lock.
     */
    public final List<String> calls = new ArrayList<String>();
    public volatile ISymptomReporter reporter;
    /**
     * When this is set, collectInventory throws it after recording the call, so the failed
     * collection still shows in the list.
     */
    public volatile Exception failure;

    synchronized void record(String call) {
        calls.add(call);
    }

    public synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    public void startService(ServiceReference system, IMonitoringService service, Hashtable session) {
        record("start " + system.getProperty("system.id"));
    }

    public void stopService(ServiceReference system, IMonitoringService service, Hashtable session) {
        record("stop " + system.getProperty("system.id"));
    }

    public Object getLastCollected() {
        return null;
    }

    public Inventory collectInventory(ServiceReference system, IInventoryMonitoringService service, Hashtable args)
        throws Exception {
        // For system.id sys1 and collectionKind 2 the entry is "collect sys1 2"; a missing key
        // shows as null.
        record("collect " + system.getProperty("system.id") + " " + args.get("inventory.collectionKind"));
        if (failure != null) {
            throw failure;
        }
        return new Inventory((String) system.getProperty("system.id"), "TestProvider");
    }

    public void enableSymptoms(ISymptomReporter reporter) {
        // The reporter is set before the call is recorded, so a test that sees "enable" through
        // calls() also sees this reporter.
        this.reporter = reporter;
        record("enable");
    }

    public void disableSymptoms() {
        reporter = null;
        record("disable");
    }
}
